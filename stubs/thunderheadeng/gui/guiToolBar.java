// Replacement for the maker's library class thunderheadeng.gui.guiToolBar (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.JToolBar;

/** A fixed (not floatable) tool bar with rollover buttons. */
public class guiToolBar extends JToolBar
{
    private static final long serialVersionUID = 1L;

    public guiToolBar()
    {
        this(HORIZONTAL);
    }

    public guiToolBar(int orientation)
    {
        super(orientation);
        setFloatable(false);
        setRollover(true);
    }
}
