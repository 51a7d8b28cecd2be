// Replacement for the maker's library class thunderheadeng.gui.ContextMenuListener (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** Mouse listener that shows the context menu of a {@link ContextMenuModel} on the platform's popup trigger. */
public class ContextMenuListener extends MouseAdapter
{
    private final ContextMenuModel d_model;

    public ContextMenuListener(ContextMenuModel model)
    {
        d_model = model;
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        maybeShow(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        maybeShow(e);
    }

    private void maybeShow(MouseEvent e)
    {
        if (!e.isPopupTrigger() || e.isConsumed())
            return;
        JPopupMenu menu = d_model.getContextMenu(e);
        if (menu != null && e.getComponent() != null && e.getComponent().isShowing()) {
            Component c = e.getComponent();
            menu.show(c, e.getX(), e.getY());
            e.consume();
        }
    }
}
