package merlin.gui;

import org.jscience.physics.units.Unit;

import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

/**
 * Value fields whose values are shown in the units of the model's unit system: each takes the
 * unit type (see {@link UnitSystem}) whose current unit it shows values in, and follows later
 * changes of the unit system.
 */
@SuppressWarnings("rawtypes")
public final class MerlinValueFields
{
    private MerlinValueFields()
    {
    }

    /** A field of the unit type, read in its SI unit. */
    public static ValueField<UnitDouble> udFld(int unitType)
    {
        return new MerlinUDF(unitType);
    }

    /** A field of the unit type limited to the range, read in its SI unit. */
    public static ValueField<UnitDouble> udFld(UnitDoubleVR range, int unitType)
    {
        return new MerlinUDF(unitType, range);
    }

    /** A field read in the unit, with only the numbers of the range (in that unit) valid. */
    public static ValueField<UnitDouble> udFld(DoubleVR range, Unit unit, int unitType)
    {
        // The start value comes from defaultIn, so a field whose range leaves out 0 still opens
        // with an allowed number.
        return udFld(defaultIn(range), range, unit, unitType);
    }

    /** A field read in the unit starting at the value, with only the numbers of the range (in that unit) valid. */
    public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit, int unitType)
    {
        // The wrapper is only reachable through the field's client property, and it registers
        // itself with UnitUpdator as it is built.
        UnitUpdatingField fld = new UnitUpdatingField(ValueFields.udFld(value, range, unit, UnitSystem.getType(unitType, true)));
        return fld.field;
    }

    /** A field of whole numbers in the range. */
    public static ValueField<Integer> intFld(IntVR range)
    {
        return ValueFields.intFld(range);
    }

    /** A number of the range to start at: 0 when allowed, else the nearest allowed number. */
    private static double defaultIn(DoubleVR range)
    {
        // A null range allows any number, so 0 is used.
        if (range == null || range.contains(0.0))
            return 0.0;
        // With a lower bound, an open bound is avoided. For example, (2, 10] gives 6, (2, +inf)
        // gives 3, and [2, 10] gives 2.
        if (range.min != Double.NEGATIVE_INFINITY)
            return range.minInclusive ? range.min
                                      : range.max == Double.POSITIVE_INFINITY ? range.min + 1 : (range.min + range.max) / 2;
        // Only an upper bound is left here. For example, (-inf, 4] gives 4 and (-inf, 4) gives 3.
        return range.maxInclusive ? range.max : range.max - 1;
    }

    /** Shows the field's value again in the new unit when the unit system changes. */
    private static final class UnitUpdatingField implements merlin.unitsystem.UnitUpdatableComponent
    {
        final ValueField<UnitDouble> field;

        UnitUpdatingField(ValueField<UnitDouble> field)
        {
            this.field = field;
            // held by the field so it lives as long as the field
            field.putClientProperty(UnitUpdatingField.class, this);
            // This is needed for update to be called when the unit system changes.
            UnitUpdator.addComp(this);
        }

        @Override
        public void update(Unit newUnit)
        {
            // Only a guiUnitDoubleField can show another unit; any other field keeps its display
            // as it is.
            if (field instanceof thunderheadeng.gui.guiUnitDoubleField)
                ((thunderheadeng.gui.guiUnitDoubleField) field).updateDisplayUnit();
        }

        @Override
        public Unit getDisplayUnit()
        {
            return field instanceof thunderheadeng.gui.guiUnitDoubleField
                ? ((thunderheadeng.gui.guiUnitDoubleField) field).getDisplayUnit() : SIUS.unit(0);
        }
    }
}
