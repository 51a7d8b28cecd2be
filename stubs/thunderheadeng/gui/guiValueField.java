// Replacement for the maker's library class thunderheadeng.gui.guiValueField (not served by any registry), written from its callers.
package thunderheadeng.gui;

import thunderheadeng.gui.format.AFormat;

/** Base of the toolkit's number fields (int, double, UnitDouble); values are right-aligned. */
public class guiValueField<T> extends ValueField<T>
{
    private static final long serialVersionUID = 1L;

    public guiValueField(AFormat<T> format, T value)
    {
        this(new Formatter<T>(format, false), value);
    }

    public guiValueField(Formatter<T> formatter, T value)
    {
        super(formatter, value);
        setHorizontalAlignment(RIGHT);
        setColumns(6);
        setModified(false);
    }
}
