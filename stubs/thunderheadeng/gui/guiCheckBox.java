// Replacement for the maker's library class thunderheadeng.gui.guiCheckBox (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

/** The toolkit's check box; it counts as modified once it is toggled. */
public class guiCheckBox extends JCheckBox implements Modifiable
{
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;

    public guiCheckBox(String text)
    {
        this(text, false);
    }

    public guiCheckBox(String text, boolean selected)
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
