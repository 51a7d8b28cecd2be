package merlin.data.montecarlo;

import merlin.Intl;
import merlin.util.ILabeledEnum;

/**
 * Controls how occupant profiles are changed from one variation to the next.
 */
public enum VariationProfileRule implements ILabeledEnum {
    //VariationProfileRule constant                         Short Label                         Long Label
    SHUFFLE_EXISTING(Intl.intl("Shuffle existing profiles"),
            Intl.intl("The profiles of the randomized occupants are exchanged among them.")),
    /**
     * Each randomized occupant draws a new profile from the variation's profile distribution.
     */
    NEW_DISTRIBUTION(Intl.intl("Use new distribution"),
            Intl.intl("The randomized occupants are given profiles drawn from a new distribution."));


    private final String name;
    private final String description;

    /**
     * The labels are translated, unlike the constant's name().
     */
    VariationProfileRule(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String getName() {return name;}

    @Override
    public String getDescription() {return description;}
}
