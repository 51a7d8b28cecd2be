// Replacement for the maker's library class thunderheadeng.gui.HTMLLabel (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * A read-only label showing HTML, wrapped at a preferred width. Links open in the web browser when
 * {@link #setOpenLinksAsWebpages(boolean)} is on; hyperlink listeners see them in any case.
 */
public class HTMLLabel extends JEditorPane
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(HTMLLabel.class.getName());

    private int d_preferredWidth;
    private boolean d_wrap = true;
    private boolean d_openLinks = true;

    /** @param preferredWidth width (pixels) the text wraps at, -1 for none */
    public HTMLLabel(String html, int preferredWidth)
    {
        super("text/html", "");
        d_preferredWidth = preferredWidth;
        setEditable(false);
        setOpaque(false);
        setBorder(null);
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font"));
        setText(html);
        addHyperlinkListener(e -> {
            if (d_openLinks && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                openLink(e);
        });
    }

    @Override
    public void setText(String html)
    {
        String t = html == null ? "" : html;
        if (!t.regionMatches(true, 0, "<html>", 0, 6))
            t = "<html>" + t + "</html>";
        super.setText(t);
    }

    private static void openLink(HyperlinkEvent e)
    {
        try {
            URI uri = e.getURL() != null ? e.getURL().toURI() : new URI(e.getDescription());
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(uri);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot open link " + e.getDescription(), ex);
        }
    }

    public void setPreferredWidth(int width)
    {
        d_preferredWidth = width;
        revalidate();
    }

    public void setWrapEnabled(boolean wrap)
    {
        d_wrap = wrap;
        revalidate();
    }

    public void setOpenLinksAsWebpages(boolean open)
    {
        d_openLinks = open;
    }

    /** With wrapping on, the label follows the width of its container. */
    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        return d_wrap;
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (isPreferredSizeSet() || d_preferredWidth <= 0 || !d_wrap)
            return super.getPreferredSize();
        // height of the text wrapped at the preferred width
        int w = Math.max(d_preferredWidth, getWidth() > 0 ? getWidth() : 0);
        setSize(w, Short.MAX_VALUE);
        Dimension d = super.getPreferredSize();
        return new Dimension(d_preferredWidth, d.height);
    }
}
