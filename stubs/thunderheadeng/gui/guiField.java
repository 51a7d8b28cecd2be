// Replacement for the maker's library class thunderheadeng.gui.guiField (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.JFormattedTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base of the toolkit's text fields: a formatted text field that counts as modified once its text
 * changes, until {@link #setModified(boolean) setModified(false)}.
 */
public class guiField extends JFormattedTextField implements Modifiable, Validateable
{
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;

    public guiField()
    {
        super();
        init();
    }

    public guiField(AbstractFormatterFactory factory, Object value)
    {
        super(factory, value);
        init();
    }

    private void init()
    {
        setFocusLostBehavior(COMMIT);
        getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { d_modified = true; }
            @Override public void removeUpdate(DocumentEvent e)  { d_modified = true; }
            @Override public void changedUpdate(DocumentEvent e) {}
        });
        // a new document (setDocument) is watched as well
        addPropertyChangeListener("document", e -> {
            if (e.getNewValue() instanceof javax.swing.text.Document)
                ((javax.swing.text.Document) e.getNewValue()).addDocumentListener(new DocumentListener() {
                    @Override public void insertUpdate(DocumentEvent ev)  { d_modified = true; }
                    @Override public void removeUpdate(DocumentEvent ev)  { d_modified = true; }
                    @Override public void changedUpdate(DocumentEvent ev) {}
                });
        });
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }

    /** Plain text is always valid. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        return true;
    }
}
