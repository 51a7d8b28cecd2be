// Replacement for the maker's library class thunderheadeng.gui.guiUnitDoubleField (not served by any registry), written from its callers.
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * A field for a value with a unit. The value is shown in the display unit (fixed, or given by an
 * {@link IUnitSrc} such as the current unit system's); text may name another compatible unit.
 * Values read are given in the field's unit.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class guiUnitDoubleField extends guiValueField<UnitDouble>
{
    private static final long serialVersionUID = 1L;

    private final ValueFields.UnitDoubleFormat d_format;

    public guiUnitDoubleField(Unit unit)
    {
        this(unit, () -> unit);
    }

    public guiUnitDoubleField(Unit unit, UnitDoubleVR range)
    {
        this(unit);
        setValueRange(range);
    }

    /** @param displayUnit the unit values are shown in (e.g. the current unit system's unit of the quantity) */
    public guiUnitDoubleField(Unit unit, IUnitSrc displayUnit)
    {
        this(new ValueFields.UnitDoubleFormat(unit, displayUnit));
    }

    public guiUnitDoubleField(Unit unit, IUnitSrc displayUnit, UnitDoubleVR range)
    {
        this(unit, displayUnit);
        setValueRange(range);
    }

    /** @param range the valid numbers, in the field's unit */
    public guiUnitDoubleField(Unit unit, IUnitSrc displayUnit, DoubleVR range)
    {
        this(unit, displayUnit);
        if (range != null)
            setValueRange(ValueFields.inUnit(range, unit));
    }

    private guiUnitDoubleField(ValueFields.UnitDoubleFormat format)
    {
        super(format, null);
        d_format = format;
        setNullAllowed(false);
        setValue(new UnitDouble(0.0, format.getUnit()));
        setModified(false);
    }

    /** The unit of the values read. */
    public Unit getUnit()
    {
        return d_format.getUnit();
    }

    /** The unit values are shown in now. */
    public Unit getDisplayUnit()
    {
        return d_format.getDisplayUnit();
    }

    /** Shows the value again in the current display unit (e.g. after the unit system changed). */
    public void updateDisplayUnit()
    {
        boolean mod = isModified();
        setValue(getValue());
        setModified(mod);
    }
}
