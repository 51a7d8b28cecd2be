package merlin.data.montecarlo;

import java.io.Serializable;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgentComp;

/**
 * A filter for groups of occupants and their randomization settings.
 * @param group The {@link EgressAgentComp} which this filter will apply to
 * @param randomizePositions Whether occupant positions should be randomized
 * @param randomizeProperties Whether occupant properties should be randomized
 * @param randomizeProfiles Whether occupant profiles should be randomized
 */
public record VariationOccFilter(EgressAgentComp group,
                                 boolean randomizePositions,
                                 boolean randomizeProperties,
                                 boolean randomizeProfiles) implements Serializable {
    /**
     * Gives the text shown for the Occupant Filters value, joined with "; " for the whole list.
     */
    @Override
    public String toString() {
        Function<Boolean, String> formatBool = b -> b ? Intl.intl("Yes") : Intl.intl("No");
        // Uses numbered placeholders so translations can reorder the fields.
        return String.format(Intl.intl("(%1$s, Positions=%2$s, Properties=%3$s, Profiles=%4$s)"),
                group.getGroupPath(),
                formatBool.apply(randomizePositions),
                formatBool.apply(randomizeProperties),
                formatBool.apply(randomizeProfiles));
    }
}
