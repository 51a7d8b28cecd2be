// Replacement for the maker's library interface thunderheadeng.gui.ContextMenuModel (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** Supplies the context menu to show for a mouse event; see {@link ContextMenuListener}. */
public interface ContextMenuModel
{
    /** @return the menu to show, or null for none */
    JPopupMenu getContextMenu(MouseEvent e);
}
