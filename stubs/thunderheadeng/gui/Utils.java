// Replacement for the maker's library class thunderheadeng.gui.Utils (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

/** Small Swing helpers. */
public class Utils
{
    private Utils() {}

    /** Makes the buttons of the tool bar (also those in panels on it) not take the keyboard focus. */
    public static void noToolBarFocus(JToolBar toolbar)
    {
        noFocus(toolbar);
        toolbar.addContainerListener(new java.awt.event.ContainerAdapter() {
            @Override
            public void componentAdded(java.awt.event.ContainerEvent e)
            {
                if (e.getChild() instanceof Container)
                    noFocus((Container) e.getChild());
            }
        });
    }

    private static void noFocus(Container cont)
    {
        if (cont instanceof AbstractButton)
            cont.setFocusable(false);
        for (Component c : cont.getComponents()) {
            if (c instanceof AbstractButton)
                c.setFocusable(false);
            else if (c instanceof Container)
                noFocus((Container) c);
        }
    }
}
