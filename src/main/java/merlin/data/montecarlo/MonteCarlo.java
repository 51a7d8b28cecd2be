/*
 * Holds a model's Monte Carlo variation settings: how many variations to run, which occupant
 * aspects to randomize, per-group overrides, the profile rule and distribution, room and position
 * rules, and the seed. Each setting is a static DisplayProp registered in the shared PROPS
 * definitions. Each instance keeps its values in one PropertySet, which get and set read and
 * write, and set raises change events. Dependency handlers in the static blocks keep the profile
 * distribution and the occupant filters in step when a referenced profile or occupant group is
 * replaced or deleted. Cloning copies the property set, so getRestoreObj snapshots can later be
 * swapped back in by restoreFrom or reset.
 */
package merlin.data.montecarlo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.CompositeProp;
import merlin.data.property.CompositeProps;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;

public class MonteCarlo extends AMerlinObj implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData> {
    private static final long serialVersionUID = 1L;
    /**
     * Starts with no entries. Props built with attrStoreIn(PROPS) add themselves here, while those
     * finished with attrToProp are added in the static block below.
     */
    public static final PropertyDefs<MonteCarlo> PROPS = new PropertyDefs<>(MonteCarlo.class, Collections.emptyList());

    /**
     * Defaults to 1, which by its own description means no randomization is performed.
     */
    public static final DisplayProp<Integer> VARIATION_COUNT = DisplayProps.build("MonteCarlo.VARIATION_COUNT", 1,
            Intl.intl("Variation Count"),
            Intl.intl("""
                    The number of variations to generate.
                    If this is 1, no randomization will be performed."""))
            .attrMarkScenarioSupported().attrStoreIn(PROPS);

    /**
     * Defaults to true and, by its description, acts only as the default that OCC_FILTERS entries
     * can override per occupant group.
     */
    public static final DisplayProp<Boolean> RANDOMIZE_POSITIONS = DisplayProps.build("MonteCarlo.RANDOMIZE_POSITIONS", true,
            Intl.intl("Randomize Positions"),
            Intl.intl("""
                    Whether to randomize occupant positions by default.
                    This may be overridden by Occupant Filters."""))
            .attrMarkScenarioSupported().attrStoreIn(PROPS);

    public static final DisplayProp<Boolean> RANDOMIZE_PROPERTIES = DisplayProps.build("MonteCarlo.RANDOMIZE_PROPERTIES", true,
            Intl.intl("Randomize Profile Properties"),
            Intl.intl("""
                    Whether to randomize occupant properties by default.
                    This may be overridden by Occupant Filters."""))
            .attrMarkScenarioSupported().attrStoreIn(PROPS);

    public static final DisplayProp<Boolean> RANDOMIZE_PROFILES = DisplayProps.build("MonteCarlo.RANDOMIZE_PROFILES", true,
            Intl.intl("Randomize Profiles"),
            Intl.intl("""
                    Whether to randomize occupant profiles by default.
                    This may be overridden by Occupant Filters."""))
            .attrMarkScenarioSupported().attrStoreIn(PROPS);

    /**
     * Finished with attrToProp instead of attrStoreIn, so it only reaches PROPS through the static
     * block. Its default is SHUFFLE_EXISTING.
     */
    public static final DisplayProp<VariationProfileRule> PROFILE_RULE = DisplayProps.build("MonteCarlo.PROFILE_RULE",
                    VariationProfileRule.class, VariationProfileRule.SHUFFLE_EXISTING,
                    Intl.intl("Profile Rule"), "")
            .attrMarkScenarioSupported().attrFormatValue(VariationProfileRule::getName).attrToProp();

    /**
     * The declared default is null, but the constructor always replaces it with an InfiniteUrn
     * holding the no-change profile. The value is displayed by formatting the urn with each
     * profile's name.
     */
    public static final DisplayProp<IUrn<OccProfile>> PROFILE_DIST = DisplayProps.<IUrn<OccProfile>>buildGeneric("MonteCarlo.PROFILE_DIST",
                    IUrn.class, null,
                    Intl.intl("Profile Distribution"), Intl.intl("The distribution of profiles for occupants whose profiles are randomized."))
            .attrMarkScenarioSupported()
            .attrFormatValue(dist -> dist.format2(OccProfile::getName))
            .attrToProp();

    /**
     * Groups PROFILE_RULE and PROFILE_DIST under one display entry. Like those two, it must be
     * added to PROPS explicitly.
     */
    public static final CompositeProp TARGET_PROFILES = CompositeProps.build(Intl.intl("Target Profiles"), "",
            PROFILE_RULE, PROFILE_DIST)
            .attrMarkScenarioSupported().attrToProp();

    /**
     * Defaults to an empty list, which is shown as "None". Otherwise each filter's toString is
     * shown, joined with "; ".
     */
    public static final DisplayProp<List<VariationOccFilter>> OCC_FILTERS = DisplayProps.<List<VariationOccFilter>>buildGeneric(
                    "MonteCarlo.OCC_FILTERS", List.class, DisplayProps.emptyList(VariationOccFilter.class),
                    Intl.intl("Occupant Filters"),
                    Intl.intl("Filters that can be used to disable or enable randomization for specific groups of occupants."))
            .attrMarkScenarioSupported().attrFormatValue(v -> v.isEmpty() ? Intl.intl("None") : v.stream().map(Record::toString).collect(Collectors.joining("; ")))
            .attrStoreIn(PROPS);

    public static final DisplayProp<VariationRoomRule> ROOM_RULE = DisplayProps.build("MonteCarlo.ROOM_RULE",
                    VariationRoomRule.class, VariationRoomRule.SAME,
                    Intl.intl("Room Rule"),
                    Intl.intl("Specifies which rooms occupants may be repositioned to."))
            .attrMarkScenarioSupported().attrFormatValue(VariationRoomRule::getName)
            .attrStoreIn(PROPS);

    public static final DisplayProp<VariationPositionDistribution> POSITION_DISTRIBUTION = DisplayProps.build("MonteCarlo.POSITION_DISTRIBUTION",
                    VariationPositionDistribution.class, VariationPositionDistribution.RANDOM,
                    Intl.intl("Position Distribution"),
                    Intl.intl("Specifies how occupant positions are chosen."))
            .attrMarkScenarioSupported().attrFormatValue(VariationPositionDistribution::getName)
            .attrStoreIn(PROPS);

    public static final DisplayProp<Long> RANDOMIZATION_SEED = DisplayProps.build("MonteCarlo.RANDOMIZATION_SEED",
            0L, Intl.intl("Randomization Seed"), Intl.intl("Initial seed for randomization."))
            .attrMarkScenarioSupported()
            .attrStoreIn(PROPS);

    static {
        // Without these adds, the three attrToProp-built props would be missing from PROPS, and so
        // from getPropTypes and from dependency snapshots.
        PROPS.add(PROFILE_RULE);
        PROPS.add(PROFILE_DIST);
        PROPS.add(TARGET_PROFILES);
    }

    static {
        // Every profile in the urn is a weak dependency. On replacement, replaceUrnValue swaps the
        // old profile for the new one inside the urn.
        PROPS.registerDependency(PROFILE_DIST, Dependencies.newDependency(PROFILE_DIST, DLink.WEAK,
                OccProfile.class,
                (md, src, urn) -> urn.stream(),
                Predicates.alwaysTrue(),
                (md, src, urn, old, repl) -> {
                    // A deleted profile is not dropped from the urn. Its place is given to the
                    // model's no-change profile instead.
                    if (repl == null) {
                        repl = md.profiles.NO_CHANGE;
                    }
                    return Dependencies.replaceUrnValue(urn, old, repl);
                }));
    }
    static {
        // Each filter contributes its group as a weak dependency on an EgressAgentComp.
        PROPS.registerDependency(OCC_FILTERS, Dependencies.newDependency(OCC_FILTERS, DLink.WEAK,
                EgressAgentComp.class,
                (md, src, value) -> value.stream().flatMap(f -> Set.of(f.group()).stream()),
                Predicates.alwaysTrue(),
                (md, src, value, old, repl) -> {
                    // Works on a copy and returns it as the new value, so the list currently
                    // stored in the property is left unmodified.
                    List<VariationOccFilter> filterData = new ArrayList<>(value);
                    ArrayList<VariationOccFilter> toRemove = new ArrayList<>();
                    for (int i = 0; i < filterData.size(); i++) {
                        // Groups are matched by reference, not by equals.
                        if (filterData.get(i).group() == old) {
                            // Removals are collected and applied after the loop, so the indices
                            // stay valid while iterating.
                            if (repl == null) {
                                toRemove.add(filterData.get(i));
                            } else {
                                // Records are immutable, so a new filter is built that points at
                                // the replacement group and keeps the three flags.
                                filterData.set(i, new VariationOccFilter(repl,
                                        filterData.get(i).randomizePositions(),
                                        filterData.get(i).randomizeProperties(),
                                        filterData.get(i).randomizeProfiles()));
                            }
                        }
                    }
                    filterData.removeAll(toRemove);
                    return filterData;
                }));
    }

    /**
     * Per-instance values. They are written only through set, which stores through
     * setIfNotDefault.
     */
    private PropertySet d_props = new PropertySet();

    /**
     * The no-change profile is required so the distribution starts as an InfiniteUrn containing
     * only that profile.
     */
    public MonteCarlo(OccProfile noChangeProfile) {
        set(PROFILE_DIST, new InfiniteUrn<>(noChangeProfile));
    }

    @Override
    public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
        return PROPS;
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return PROPS.props();
    }

    public <T> T get(IPropertySet.Prop<T> prop) {
        return d_props.get(prop);
    }
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        // Assigning the current value does nothing. Only a real change stores the value and fires
        // changedEvt for that prop.
        if (!Objects.equals(d_props.get(prop), value)) {
            d_props.setIfNotDefault(prop, value);
            changedEvt(prop);
        }
    }

    @Override
    public Object getProperty(Object property) {
        // Only IPropertySet.Prop keys are handled. Any other key gets NOT_SUPPORTED.
        if (property instanceof IPropertySet.Prop<?> supportedProp) {
            return get(supportedProp);
        }
        return NOT_SUPPORTED;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object property, T value) {
        // Keys that are not a Prop are ignored. The cast is unchecked, so the value's type is not
        // verified here.
        if (property instanceof IPropertySet.Prop<?> supportedProp) {
            set((IPropertySet.Prop<T>) supportedProp, value);
        }
    }

    @Override
    public String getName() {
        return Intl.intl("Monte Carlo");
    }

    /**
     * The name is fixed, so this is a no-op, consistent with isSetNameSupported returning false.
     */
    @Override
    public void setName(String name) {}

    @Override
    public boolean isSetNameSupported() {
        return false;
    }

    @Override
    public MonteCarlo clone() {
        // super.clone is followed by cloning the property set, so later sets on the clone do not
        // write into the original's set.
        MonteCarlo clone = (MonteCarlo) super.clone();
        clone.d_props = d_props.clone();
        return clone;
    }

    @Override
    public Object getRestoreObj() {
        // The snapshot is an independent clone that restoreFrom can take back later.
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        // Objects that are not a MonteCarlo are ignored.
        if (obj instanceof MonteCarlo oldMonteCarlo) {
            pauseUpdates();
            // Adopts the snapshot's property set by reference rather than copying it, so later
            // changes made through this object also appear in that snapshot. One general
            // changedEvt is raised between pauseUpdates and resumeUpdates.
            d_props = oldMonteCarlo.d_props;
            changedEvt();
            resumeUpdates();
        }
    }

    public void takeDepSnapshot(DepList<MerlinData> deps) {
        // PROPS records the dependencies of every registered prop for this instance.
        PROPS.takeDepSnapshot(this, deps);
    }

    /**
     * Restore the MonteCarlo to be "as if it had just been constructed".
     * Specified {@link OccProfile} will be the only profile in the profile distribution.
     * @param noChangeProfile New profile for the "No Change" profile
     */
    public void reset(OccProfile noChangeProfile) {
        // Resets in place by restoring from a freshly built instance, so listeners get a change
        // event and the object identity is kept.
        restoreFrom(new MonteCarlo(noChangeProfile));
    }
}
