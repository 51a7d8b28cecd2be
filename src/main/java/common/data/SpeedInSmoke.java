package common.data;

import static merlin.Intl.intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * How smoke slows occupants down, from the visibility the fire simulation gives at their place.
 * Shared by the model (an occupant profile's setting) and the simulator.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class SpeedInSmoke {
    // Holds constants and nested types only and is never instantiated.
    private SpeedInSmoke() {
    }

    // Curve x values are visibilities in metres. Speed curves give y in m/s; factor curves give a
    // plain number.
    private static final Unit VIS_UNIT = SI.METER;
    private static final Unit SPEED_UNIT = SI.METER.divide(SI.SECOND);

    /**
     * Walking speed (m/s) as a function of visibility (m), after the linear relation between
     * visibility and walking speed in smoke of Fridolf et al.: about 0.2 m/s when nothing can be
     * seen, rising by 0.2 m/s for each metre of visibility up to an unhindered 1.2 m/s at 5 m;
     * beyond that smoke no longer slows occupants. Points as {visibility, speed}.
     */
    public static final UnitDouble[][] CURVE_FRIDOLF = points(VIS_UNIT, SPEED_UNIT,
            0.0, 0.2,
            5.0, 1.2);

    /**
     * The {@link #CURVE_FRIDOLF} relation as a fraction of the unhindered speed (1.2 m/s), to scale
     * an occupant's own smoke-free speed. Points as {visibility, fraction}.
     */
    public static final UnitDouble[][] CURVE_FRIDOLF_ASFACTOR = points(VIS_UNIT, Unit.ONE,
            0.0, 0.2 / 1.2,
            5.0, 1.0);

    /**
     * The fraction of the smoke-free speed older versions used (Frantzich and Nilsson: speed falls
     * linearly with the extinction coefficient K, by 0.057/0.706 of the speed per 1/m of K, to at
     * least a tenth of it), with K = 3/visibility, as for light-reflecting signs.
     * Points as {visibility, fraction}.
     */
    private static final UnitDouble[][] CURVE_LEGACY_ASFACTOR = points(VIS_UNIT, Unit.ONE,
            0.0, 0.1,
            0.2691, 0.1,
            0.3, 0.1927,
            0.5, 0.5156,
            1.0, 0.7578,
            2.0, 0.8789,
            3.0, 0.9193,
            5.0, 0.9516,
            10.0, 0.9758);

    // Turns a flat list x0, y0, x1, y1, ... into {x, y} points in the given order. An odd count
    // drops the last value. For example, (0.0, 0.2, 5.0, 1.2) gives {0 m, 0.2 m/s} and {5 m, 1.2
    // m/s}.
    private static UnitDouble[][] points(Unit xUnit, Unit yUnit, double... xy) {
        UnitDouble[][] result = new UnitDouble[xy.length / 2][];
        for (int i = 0; i < result.length; ++i)
            result[i] = new UnitDouble[] { new UnitDouble(xy[2 * i], xUnit), new UnitDouble(xy[2 * i + 1], yUnit) };
        return result;
    }

    /**
     * Which rule sets the speed in smoke.
     */
    public enum Mode {
        /** Smoke does not change the occupant's speed. */
        DISABLED(intl("Disabled"), intl("Disabled")),
        /**
         * The lesser of the occupant's smoke-free maximum speed and the speed
         * {@link SpeedInSmoke#CURVE_FRIDOLF} gives for the visibility.
         */
        FRIDOLF(intl("Fridolf"), intl("Fridolf et al.")),
        /**
         * A user function of visibility ({@link Data#customFuncVis}), used where the visibility is
         * below the threshold; it gives the speed or a factor of the smoke-free speed, as
         * {@link Data#customFuncVisType} says.
         */
        CUSTOM_VISIBILITY(intl("Custom"), intl("Custom Function of Visibility"));

        /**
         * The short label shown for a profile's setting. It shadows the enum's built-in name().
         */
        public final String name;
        /**
         * The longer label of the option in the editor.
         */
        public final String alternateName;

        Mode(String name, String alternateName) {
            this.name = name;
            this.alternateName = alternateName;
        }
    }

    /**
     * How the value of a custom function is used.
     */
    public enum FuncType {
        /** The value is the speed itself. */
        AS_GIVEN(intl("as given")),
        /** The value is a factor of the occupant's smoke-free speed. */
        AS_FACTOR(intl("as factor"));

        public final String name;

        FuncType(String name) {
            this.name = name;
        }

        /**
         * Prints the label rather than the constant name wherever the value is shown as text.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A speed-in-smoke setting in plain values.
     */
    public static final class Data {
        /** The default setting of a profile. */
        public static final Data DEFAULT = new Data(Mode.FRIDOLF, new UnitDouble(5.0, VIS_UNIT), FuncType.AS_GIVEN,
                CURVE_FRIDOLF);
        /** The setting of profiles in older models that slowed occupants in smoke. */
        public static final Data LEGACY_DEFAULT = new Data(Mode.CUSTOM_VISIBILITY, new UnitDouble(10.0, VIS_UNIT),
                FuncType.AS_FACTOR, CURVE_LEGACY_ASFACTOR);
        /** Smoke does not slow occupants. */
        public static final Data DISABLED = new Data(Mode.DISABLED, DEFAULT.customFuncVisThreshold, DEFAULT.customFuncVisType,
                DEFAULT.customFuncVis);

        /**
         * Only CUSTOM_VISIBILITY reads the three custom fields. Even so, the other presets still
         * fill them, so none of them is null there.
         */
        public final Mode mode;
        /** Visibilities at or above this leave the speed unchanged (custom mode). */
        public final UnitDouble customFuncVisThreshold;
        public final FuncType customFuncVisType;
        /** The custom function's points as {visibility, value}, or null for none. */
        public final UnitDouble[][] customFuncVis;

        /**
         * The point array is kept, not copied, so the presets share the static curves. Changing a
         * preset's points changes that curve everywhere it is used. DISABLED reads DEFAULT's
         * fields, so DEFAULT must stay declared above it; otherwise those fields would read null.
         */
        public Data(Mode mode, UnitDouble customFuncVisThreshold, FuncType customFuncVisType, UnitDouble[][] customFuncVis) {
            this.mode = mode;
            this.customFuncVisThreshold = customFuncVisThreshold;
            this.customFuncVisType = customFuncVisType;
            this.customFuncVis = customFuncVis;
        }
    }
}
