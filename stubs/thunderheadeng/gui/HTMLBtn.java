// Replacement for the maker's library class thunderheadeng.gui.HTMLBtn (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A button drawn as a hyperlink: its text (an HTML fragment) is shown underlined in the link color,
 * without button border. With wrapping on and a preferred width, long text wraps at that width;
 * with wrapping off it stays on one line.
 */
public class HTMLBtn extends JButton
{
    private static final long serialVersionUID = 1L;

    private String d_html = "";
    private int d_preferredWidth = -1;
    private boolean d_wrap = true;

    public HTMLBtn(String html)
    {
        super();
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setMargin(new Insets(0, 0, 0, 0));
        setHorizontalAlignment(SwingConstants.LEFT);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setText(html);
    }

    /** Sets the link text (an HTML fragment; a whole "&lt;html&gt;" text is shown as is). */
    @Override
    public void setText(String html)
    {
        d_html = html == null ? "" : html;
        super.setText(toHtml());
    }

    private String toHtml()
    {
        if (d_html == null)
            return "";
        if (d_html.regionMatches(true, 0, "<html>", 0, 6))
            return d_html;
        String body = "<a href=\"\">" + d_html + "</a>";
        if (!d_wrap)
            body = "<nobr>" + body + "</nobr>";
        else if (d_preferredWidth > 0)
            body = "<div style=\"width:" + d_preferredWidth + "px\">" + body + "</div>";
        return "<html>" + body + "</html>";
    }

    /** Width (pixels) the text wraps at and the button prefers; -1 for the text's own width. */
    public void setPreferredWidth(int width)
    {
        d_preferredWidth = width;
        super.setText(toHtml());
        revalidate();
    }

    /** Whether long text wraps over several lines. */
    public void setWrapEnabled(boolean wrap)
    {
        d_wrap = wrap;
        super.setText(toHtml());
        revalidate();
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        if (d_preferredWidth > 0 && !isPreferredSizeSet())
            d = new Dimension(d_wrap ? Math.max(d.width, d_preferredWidth) : d_preferredWidth, d.height);
        return d;
    }

    @Override
    public Dimension getMinimumSize()
    {
        Dimension d = super.getMinimumSize();
        if (!d_wrap && d_preferredWidth > 0 && !isMinimumSizeSet())
            d = new Dimension(Math.min(d.width, d_preferredWidth), d.height);
        return d;
    }
}
