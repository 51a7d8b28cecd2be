// Replacement for the maker's library class thunderheadeng.gui.guiIntField (not served by any registry), written from its callers.
package thunderheadeng.gui;

import thunderheadeng.util.IntVR;

/** A field for an integer, optionally limited to a range. */
public class guiIntField extends guiValueField<Integer>
{
    private static final long serialVersionUID = 1L;

    public guiIntField()
    {
        this(0);
    }

    public guiIntField(int value)
    {
        super(new ValueFields.IntFormat(), value);
    }

    public guiIntField(IntVR range)
    {
        this(range.min != Integer.MIN_VALUE ? range.min : 0, range);
    }

    public guiIntField(int value, IntVR range)
    {
        this(value);
        setValueRange(range);
    }

    /** The value as an int (0 if there is none). */
    public int getInt()
    {
        Object v = getValue();
        return v instanceof Integer ? (Integer) v : 0;
    }
}
