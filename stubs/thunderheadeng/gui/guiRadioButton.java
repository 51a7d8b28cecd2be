// Replacement for the maker's library class thunderheadeng.gui.guiRadioButton (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.JRadioButton;

/** The toolkit's radio button; it counts as modified once its selection changes. */
public class guiRadioButton extends JRadioButton implements Modifiable
{
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;

    public guiRadioButton(String text)
    {
        this(text, false);
    }

    public guiRadioButton(String text, boolean selected)
    {
        super(text, selected);
    }

    /** The box counts as modified before the listeners hear of the change. */
    @Override
    protected void fireItemStateChanged(java.awt.event.ItemEvent e)
    {
        d_modified = true;
        super.fireItemStateChanged(e);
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
}
