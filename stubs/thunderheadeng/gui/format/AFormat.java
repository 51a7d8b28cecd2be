// Replacement for the maker's library class thunderheadeng.gui.format.AFormat (not served by any registry), written from its callers.
package thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * A java.text.Format of values of one type: subclasses only say how a value is parsed from text
 * ({@link #parse}) and written as text ({@link #toString(Object)}).
 */
public abstract class AFormat<T> extends Format
{
    private static final long serialVersionUID = 1L;

    /** The value the text stands for. */
    protected abstract T parse(String text) throws ParseException;

    /** The text of the value. */
    protected abstract String toString(T val);

    /** The value the text stands for (public entry to {@link #parse}). */
    public T parseValue(String text) throws ParseException
    {
        return parse(text);
    }

    /** The text of the value (public entry to {@link #toString(Object)}). */
    public String formatValue(T val)
    {
        return toString(val);
    }

    @SuppressWarnings("unchecked")
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
        String s = toString((T) obj);
        if (s != null)
            toAppendTo.append(s);
        return toAppendTo;
    }

    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
        int start = pos.getIndex();
        try {
            T val = parse(source.substring(start));
            pos.setIndex(Math.max(source.length(), start + 1));
            return val;
        } catch (ParseException e) {
            pos.setErrorIndex(start + Math.max(0, e.getErrorOffset()));
            return null;
        }
    }
}
