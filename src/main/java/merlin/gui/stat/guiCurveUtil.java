package merlin.gui.stat;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.gui.guiUtil;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

/** Text of distributed values with units, in the units of the model's unit system. */
@SuppressWarnings("rawtypes")
public final class guiCurveUtil
{
    private guiCurveUtil()
    {
    }

    /** The value in the unit system's unit of the same kind as its own unit, e.g. "Uniform: 2.6 - 3.9 ft/s". */
    public static String format(IDistributedVal<UnitDouble> val)
    {
        // -1 takes the unit type from the value's own unit.
        return format(val, -1);
    }

    /** The value in the unit system's unit of the unit type (-1: of the kind of the value's own unit). */
    @SuppressWarnings("unchecked")
    public static String format(IDistributedVal<UnitDouble> val, int unitType)
    {
        // Null stands for objects whose values differ.
        if (val == null)
            return Intl.intl("[mixed]");
        if (val instanceof ICurve)
            return ((ICurve) val).format(u -> displayUnit((Unit) u, unitType));
        if (val instanceof IUrn)
            return ((IUrn<UnitDouble>) val).format2(v -> v == null ? "" : guiUtil.format(v, unitType));
        // Other kinds of distributed value show their own string.
        return String.valueOf(val);
    }

    /** The unit system's unit to show a value of the unit in. */
    static Unit displayUnit(Unit unit, int unitType)
    {
        int type = unitType >= 0 ? unitType : UnitSystem.getType(unit);
        // A unit the unit system does not know is shown as it is.
        if (type < 0)
            return unit;
        Unit display = UnitSystem.getDisplaySystem().getUnit(type);
        // The display unit replaces only a compatible or missing unit, never a unit of another
        // kind.
        return unit == null || display.isCompatible(unit) ? display : unit;
    }
}
