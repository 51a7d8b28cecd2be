package inferno.data2;

import merlin.Intl;

/**
 * Tags the simulator itself gives occupants. Each KB holds one {@link Tag} for each of them (see
 * {@code KB.getPredefTag}); the completion tags mark occupants that have finished.
 */
public enum PredefTag {
    /** Given when the occupant leaves the model through an exit door. */
    EXITED("exited", Intl.intl("The occupant left the model through an exit."), true),
    /** Given when the occupant is removed by its behavior. */
    REMOVED("removed", Intl.intl("The occupant was removed from the simulation by its behavior."), true),
    /** Given when the occupant has reached a refuge area and waits there until the end. */
    REPORT_REFUGE_REACHED("refuge_reached", Intl.intl("The occupant reached a refuge area."), true),
    /** Given when the occupant waits until the end of the simulation. */
    REPORT_WAITING_UNTIL_END("waiting_until_end", Intl.intl("The occupant waits until the end of the simulation."), true);

    /**
     * Identifier of the tag, not the constant's name: REPORT_REFUGE_REACHED is named
     * "refuge_reached".
     */
    public final String name;
    public final String desc;
    /** Whether an occupant with this tag counts as completed in the results. */
    public final boolean completion;

    private PredefTag(String name, String desc, boolean completion) {
        this.name = name;
        this.desc = desc;
        this.completion = completion;
    }
}
