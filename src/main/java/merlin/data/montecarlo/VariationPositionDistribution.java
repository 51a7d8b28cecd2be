package merlin.data.montecarlo;

import merlin.Intl;
import merlin.util.ILabeledEnum;

/**
 * Controls how randomized occupant positions are spread over the candidate rooms.
 */
public enum VariationPositionDistribution implements ILabeledEnum {
    //VariationPositionDistribution constant                Short Label                         Long Label
    /**
     * Occupants are spread evenly, keeping apart from one another as far as the rooms allow.
     */
    UNIFORM(Intl.intl("Uniform"),
            Intl.intl("Occupants are spread evenly over the available area.")),
    /**
     * Occupants are placed independently of one another.
     */
    RANDOM(Intl.intl("Random"),
            Intl.intl("Occupants are placed at random locations in the available area."));


    private final String name;
    private final String description;

    /**
     * The labels are translated, unlike the constant's name().
     */
    VariationPositionDistribution(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String getName() {return name;}

    @Override
    public String getDescription() {return description;}
}
