// Replacement for the maker's library class thunderheadeng.gui.guiSeparator (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.JSeparator;

/** A horizontal separator line between groups of rows. */
public class guiSeparator extends JSeparator
{
    private static final long serialVersionUID = 1L;

    public guiSeparator()
    {
        super(HORIZONTAL);
    }
}
