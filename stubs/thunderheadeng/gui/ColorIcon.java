// Replacement for the maker's library class thunderheadeng.gui.ColorIcon (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** An icon of a color swatch with a thin outline, inside a margin. */
public class ColorIcon implements Icon
{
    private final Color d_color;
    private final int d_width, d_height, d_margin;

    /**
     * @param width  swatch width
     * @param height swatch height
     * @param margin empty space around the swatch
     */
    public ColorIcon(Color color, int width, int height, int margin)
    {
        d_color = color;
        d_width = width;
        d_height = height;
        d_margin = margin;
    }

    public ColorIcon(Color color, int width, int height)
    {
        this(color, width, height, 0);
    }

    public Color getColor()
    {
        return d_color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        if (d_color == null)
            return;
        int px = x + d_margin, py = y + d_margin;
        g.setColor(d_color);
        g.fillRect(px, py, d_width, d_height);
        if (d_color.getAlpha() > 0) {
            g.setColor(d_color.darker());
            g.drawRect(px, py, d_width - 1, d_height - 1);
        }
    }

    @Override
    public int getIconWidth()
    {
        return d_width + 2 * d_margin;
    }

    @Override
    public int getIconHeight()
    {
        return d_height + 2 * d_margin;
    }
}
