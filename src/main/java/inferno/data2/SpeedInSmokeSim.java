package inferno.data2;

import common.data.SpeedInSmoke;

import java.io.Serializable;
import java.util.function.DoubleUnaryOperator;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * How smoke slows an occupant: its speed from its smoke-free speed and the visibility (m) where it
 * is. See {@link SpeedInSmoke.Mode}.
 */
public class SpeedInSmokeSim implements Serializable {
    static final long serialVersionUID = 1L;

    /** Visibility from which the Fridolf relation no longer slows occupants, m. */
    private static final double FRIDOLF_CLEAR_VIS = 5.0;

    public final SpeedInSmoke.Mode mode;
    /** Visibilities at or above this leave the speed unchanged (custom mode), m. */
    public final double customFuncVisThreshold;
    public final SpeedInSmoke.FuncType customFuncVisType;
    /** Custom speed (m/s) or factor as a function of visibility (m), or null. */
    public final DoubleUnaryOperator customFuncVis;

    public SpeedInSmokeSim(SpeedInSmoke.Mode mode, UnitDouble customFuncVisThreshold, SpeedInSmoke.FuncType customFuncVisType,
            DoubleUnaryOperator customFuncVis) {
        // A null threshold becomes infinity, so the custom function applies at every visibility.
        this(mode, customFuncVisThreshold != null ? customFuncVisThreshold.get(SI.METER) : Double.POSITIVE_INFINITY,
                customFuncVisType, customFuncVis);
    }

    public SpeedInSmokeSim(SpeedInSmoke.Mode mode, double customFuncVisThreshold, SpeedInSmoke.FuncType customFuncVisType,
            DoubleUnaryOperator customFuncVis) {
        this.mode = mode;
        this.customFuncVisThreshold = customFuncVisThreshold;
        this.customFuncVisType = customFuncVisType;
        this.customFuncVis = customFuncVis;
    }

    /**
     * @param maxVel the occupant's smoke-free maximum speed, m/s
     * @param visibility the visibility at the occupant, m (NaN: unknown, no smoke effect)
     * @return the occupant's maximum speed in the smoke, m/s
     */
    public double getSpeed(double maxVel, double visibility) {
        if (Double.isNaN(visibility))
            return maxVel;
        // mode must not be null: a switch on a null enum throws NullPointerException.
        switch (mode) {
        case FRIDOLF:
            if (visibility >= FRIDOLF_CLEAR_VIS)
                return maxVel;
            // The speed starts at 0.2 m/s and grows by 0.2 m/s per metre of visibility, never
            // above maxVel. Example: 2 m gives 0.6 m/s, and just under 5 m gives nearly 1.2 m/s.
            // Negative visibility counts as 0.
            return Math.min(maxVel, 0.2 + 0.2 * Math.max(0, visibility));
        case CUSTOM_VISIBILITY:
            if (customFuncVis == null || visibility >= customFuncVisThreshold)
                return maxVel;
            double val = customFuncVis.applyAsDouble(visibility);
            // As a factor the result scales maxVel. Otherwise the function's value is the speed
            // itself and is not capped by maxVel.
            return customFuncVisType == SpeedInSmoke.FuncType.AS_FACTOR ? maxVel * val : val;
        case DISABLED:
        default:
            return maxVel;
        }
    }
}
