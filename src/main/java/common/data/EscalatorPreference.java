package common.data;

import static merlin.Intl.intl;

/**
 * How occupants use escalators and moving walkways. Saved in models by constant name.
 */
public enum EscalatorPreference {
    /** Occupants stand and ride, anywhere across the width. */
    STAND_ANYWHERE(
        intl("Stand Anywhere"),
        intl("Occupants stand while riding and may stand anywhere across the width.")
    ),
    /** Occupants keep walking, adding their own speed to the moving floor's. */
    WALK(
        intl("Walk"),
        intl("Occupants walk while riding, adding their speed to that of the escalator or walkway.")
    );

    /**
     * The localized label; it shadows the enum's built-in name().
     */
    public final String name;
    public final String desc;

    /**
     * Models store name(), not the translated name field. Renaming a constant breaks reading saved
     * models; the labels can change freely.
     */
    EscalatorPreference(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }
}
