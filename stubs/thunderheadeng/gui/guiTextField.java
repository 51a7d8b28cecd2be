// Replacement for the maker's library class thunderheadeng.gui.guiTextField (not served by any registry), written from its callers.
package thunderheadeng.gui;

/** A plain text field; its value is its text. */
public class guiTextField extends guiField
{
    private static final long serialVersionUID = 1L;

    public guiTextField()
    {
        super();
    }

    public guiTextField(String text)
    {
        super();
        setText(text);
        setModified(false);
    }

    public guiTextField(String text, int columns)
    {
        this(text);
        setColumns(columns);
    }

    /** The text of the field. */
    @Override
    public String getValue()
    {
        return getText();
    }

    /** Shows the value's text. */
    @Override
    public void setValue(Object value)
    {
        setText(value == null ? "" : value.toString());
    }
}
