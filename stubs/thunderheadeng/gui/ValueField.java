// Replacement for the maker's library class thunderheadeng.gui.ValueField (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.text.DefaultFormatterFactory;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.ValueRange;

/**
 * A field for a value of type T read and written by an {@link AFormat}; an optional value range
 * limits the valid values. {@link ValueFields} makes the common kinds.
 */
public class ValueField<T> extends guiFormattedFld<T>
{
    private static final long serialVersionUID = 1L;

    private Formatter<T> d_formatter;

    public ValueField(AbstractFormatterFactory factory, T value)
    {
        super(factory, value);
    }

    public ValueField(AFormat<T> format, T value)
    {
        this(new Formatter<T>(format, false), value);
    }

    public ValueField(Formatter<T> formatter, T value)
    {
        super(new DefaultFormatterFactory(formatter), value);
        d_formatter = formatter;
    }

    /** Only values in the range are valid. */
    public void setValueRange(ValueRange<? super T> range)
    {
        if (d_formatter != null)
            d_formatter.setRange(range == null ? null : range::contains, range == null ? null : range::describe);
    }

    /** Only values in the range are valid (for fields of UnitDouble values). */
    public void setValueRange(UnitDoubleVR range)
    {
        if (d_formatter != null)
            d_formatter.setRange(range == null ? null : v -> v instanceof UnitDouble && range.checkValue((UnitDouble<?>) v),
                                 range == null ? null : range::describeRange);
    }

    /** Shows the value as texts[0] and reads any of the texts as that very value. */
    public void alias(T value, String[] texts)
    {
        aliasValue(value, texts);
    }

    /** The committed value, typed. */
    public T get()
    {
        return getTypedValue();
    }

    /** Sets the value, typed. */
    public void set(T value)
    {
        setTypedValue(value);
    }
}
