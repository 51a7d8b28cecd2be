package common.data;

import static merlin.Intl.intl;

/**
 * How far an assistant's help reaches during one action. Each constant carries a localized display
 * name and a tooltip description.
 */
public enum ClientAwareness {
    GLOBAL(
        intl("Global"),
        intl("The assistant will assist all clients.")
    ),
    LINE_OF_SIGHT(
        intl("Line of Sight"),
        intl("The assistant will only assist clients\nthey have had line-of-sight to during this action.")
    ),
    STARTING_ROOM(
        intl("Starting Room"),
        intl("The assistant will only assist clients\nin the room where they started this action.")
    ),
    CURRENT_ROOM(
        intl("Current Room"),
        intl("The assistant will only assist clients\nwho have been in the same room as the assistant during this action.")
    ),
    ROOMS(
        intl("Specified Rooms"),
        intl("The assistant will only assist clients\nin the specified rooms.")
    );
    
    /**
     * This shadows the enum's built-in name(), so it holds the localized label, not the constant
     * identifier.
     */
    public final String name;
    public final String desc;
    ClientAwareness(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }
}
