package common.data;

import static merlin.Intl.intl;

import merlin.util.ILabeledEnum;

/**
 * How an elevator chooses the floors it serves. Saved in models by constant name.
 */
public enum ElevatorType implements ILabeledEnum {
    /**
     * Evacuation elevator: picks occupants up from the floors in their priority order and takes
     * them to its discharge floor.
     */
    EVAC(
        intl("Evacuation"),
        intl("Picks up occupants from the floors in priority order and takes them to the discharge floor.")
    ),
    /**
     * Normal service: sweeps up and down, stopping at the floors where occupants call it or want
     * to leave, in the order the floors are passed (floor priorities do not apply).
     */
    SCAN(
        intl("Normal"),
        intl("Travels up and down, serving calls on every floor in the order the floors are passed.")
    );

    private final String d_name;
    private final String d_desc;

    /**
     * The labels are translated once, when the enum is loaded. Models store the constant name, so
     * renaming a constant breaks reading saved models.
     */
    ElevatorType(String name, String desc) {
        d_name = name;
        d_desc = desc;
    }

    /**
     * Returns the translated label, not the constant name that models store.
     */
    @Override
    public String getName() {
        return d_name;
    }

    @Override
    public String getDescription() {
        return d_desc;
    }
}
