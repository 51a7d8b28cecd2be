// Replacement for the maker's library class thunderheadeng.gui.guiDoubleField (not served by any registry), written from its callers.
package thunderheadeng.gui;

import thunderheadeng.util.DoubleVR;

/** A field for a number, optionally limited to a range. */
public class guiDoubleField extends guiValueField<Double>
{
    private static final long serialVersionUID = 1L;

    public guiDoubleField()
    {
        this(0.0);
    }

    public guiDoubleField(double value)
    {
        super(new ValueFields.DoubleFormat(), value);
    }

    public guiDoubleField(DoubleVR range)
    {
        this(ValueFields.defaultIn(range), range);
    }

    public guiDoubleField(double value, DoubleVR range)
    {
        this(value);
        setValueRange(range);
    }

    /** The value as a double (NaN if there is none). */
    public double getDouble()
    {
        Object v = getValue();
        return v instanceof Double ? (Double) v : Double.NaN;
    }
}
