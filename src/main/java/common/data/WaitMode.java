package common.data;

import static merlin.Intl.intl;

/**
 * How an occupant behaves while waiting (during an initial delay or a wait action). Saved in
 * models by constant name.
 */
public enum WaitMode {
    /** The waiting occupant steps aside to let others pass. */
    AVOID(
        intl("Avoid Others"),
        intl("The occupant moves out of the way of other occupants while waiting.")
    ),
    /**
     * The waiting occupant holds its place and stays an obstacle: others must go around it.
     */
    WAIT_IN_PLACE_COLLISIONS(
        intl("Wait in Place"),
        intl("The occupant stays in place while waiting; other occupants must move around it.")
    );

    /**
     * The localized label; it shadows the enum's built-in name().
     */
    public final String name;
    public final String desc;

    /**
     * Models store name(), not this translated name field. Renaming a constant breaks reading
     * saved models, while the labels may change.
     */
    WaitMode(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }
}
