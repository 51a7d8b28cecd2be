package merlin.gui;

import org.jscience.physics.units.Unit;

import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * A field for a value with a unit shown in the units of the model's unit system (see
 * {@link UnitSystem} for the unit types): values are read in the SI unit of the unit type (or in
 * the unit given), and shown again in the new unit when the unit system changes.
 */
@SuppressWarnings("rawtypes")
public class MerlinUDF extends guiUnitDoubleField implements UnitUpdatableComponent
{
    private static final long serialVersionUID = 1L;

    /** A field of the unit type, in its SI unit. */
    public MerlinUDF(int unitType)
    {
        super(SIUS.unit(unitType), UnitSystem.getType(unitType, true));
        // Registered so the field is shown again when the unit system changes.
        UnitUpdator.addComp(this);
    }

    /** @param range the valid values, as numbers in the SI unit of the unit type */
    public MerlinUDF(int unitType, DoubleVR range)
    {
        super(SIUS.unit(unitType), UnitSystem.getType(unitType, true), range);
        initValue(range);
        UnitUpdator.addComp(this);
    }

    public MerlinUDF(int unitType, UnitDoubleVR range)
    {
        super(SIUS.unit(unitType), UnitSystem.getType(unitType, true), range);
        initValue(range);
        UnitUpdator.addComp(this);
    }

    /** A field of values in the unit, shown in the unit system's unit of the same kind. */
    public MerlinUDF(Unit unit)
    {
        super(unit, displayUnit(unit));
        UnitUpdator.addComp(this);
    }

    public MerlinUDF(Unit unit, UnitDoubleVR range)
    {
        super(unit, displayUnit(unit), range);
        initValue(range);
        UnitUpdator.addComp(this);
    }

    /** @param range the valid values, as numbers in the unit */
    @SuppressWarnings("unchecked")
    public MerlinUDF(double value, DoubleVR range, Unit unit)
    {
        super(unit, displayUnit(unit), range);
        setValue(new UnitDouble(value, unit));
        setModified(false);
        UnitUpdator.addComp(this);
    }

    /** The display unit of the unit's type in the current unit system, or the unit itself when it has no type. */
    private static IUnitSrc displayUnit(Unit unit)
    {
        int type = UnitSystem.getType(unit);
        // A negative type means the unit has none. The unit itself is then shown, whatever the
        // unit system.
        return type >= 0 ? UnitSystem.getType(type, true) : () -> unit;
    }

    /** Starts at a valid value when 0 is out of the range. */
    @SuppressWarnings("unchecked")
    private void initValue(DoubleVR range)
    {
        if (range != null && !range.contains(0.0)) {
            // Examples: [2, 10] starts at 2, (-inf, -3] starts at -3, and (0, 5] starts at 1.
            double v = range.min != Double.NEGATIVE_INFINITY ? (range.minInclusive ? range.min : range.min + 1) : range.max;
            setValue(new UnitDouble(v, getUnit()));
            // The starting value is not an edit, so the field is not left modified.
            setModified(false);
        }
    }

    @SuppressWarnings("unchecked")
    private void initValue(UnitDoubleVR range)
    {
        // Only when there is a minimum and the current value fails the range. The minimum is
        // converted to the field's unit.
        if (range != null && range.getMin() != null && !range.checkValue((UnitDouble) getValue())) {
            setValue(range.getMin().convert(getUnit()));
            setModified(false);
        }
    }

    @Override
    public void update(Unit newUnit)
    {
        updateDisplayUnit();
    }
}
