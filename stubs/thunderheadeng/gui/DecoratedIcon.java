// Replacement for the maker's library class thunderheadeng.gui.DecoratedIcon (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** An icon with a small decoration icon drawn over one of its corners. */
public class DecoratedIcon implements Icon
{
    /** Corner positions of the decoration. */
    public static final int TOP_LEFT = 0, TOP_RIGHT = 1, BOTTOM_LEFT = 2, BOTTOM_RIGHT = 3;

    private final Icon d_base;
    private final Icon d_decorator;
    private final int d_position;

    /** @param position corner of the decoration: {@link #TOP_LEFT} 0 .. {@link #BOTTOM_RIGHT} 3 */
    public DecoratedIcon(Icon base, Icon decorator, int position)
    {
        d_base = base;
        d_decorator = decorator;
        d_position = position;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        if (d_base != null)
            d_base.paintIcon(c, g, x, y);
        if (d_decorator == null)
            return;
        int dx = (d_position == TOP_RIGHT || d_position == BOTTOM_RIGHT) ? getIconWidth() - d_decorator.getIconWidth() : 0;
        int dy = (d_position == BOTTOM_LEFT || d_position == BOTTOM_RIGHT) ? getIconHeight() - d_decorator.getIconHeight() : 0;
        d_decorator.paintIcon(c, g, x + dx, y + dy);
    }

    @Override
    public int getIconWidth()
    {
        int w = d_base != null ? d_base.getIconWidth() : 0;
        return d_decorator != null ? Math.max(w, d_decorator.getIconWidth()) : w;
    }

    @Override
    public int getIconHeight()
    {
        int h = d_base != null ? d_base.getIconHeight() : 0;
        return d_decorator != null ? Math.max(h, d_decorator.getIconHeight()) : h;
    }
}
