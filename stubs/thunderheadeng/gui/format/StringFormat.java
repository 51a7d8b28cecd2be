// Replacement for the maker's library class thunderheadeng.gui.format.StringFormat (not served by any registry), written from its callers.
package thunderheadeng.gui.format;

/** Format of plain text values: the text is the value. */
public class StringFormat extends AFormat<String>
{
    private static final long serialVersionUID = 1L;

    @Override
    protected String parse(String text)
    {
        return text;
    }

    @Override
    protected String toString(String val)
    {
        return val == null ? "" : val;
    }
}
