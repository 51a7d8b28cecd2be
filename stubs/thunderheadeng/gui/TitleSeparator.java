// Replacement for the maker's library class thunderheadeng.gui.TitleSeparator (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A section title: the title followed by a separator line over the rest of the width. */
public class TitleSeparator extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final JComponent d_title;

    public TitleSeparator(String title)
    {
        this(makeTitle(title));
    }

    /** A separator whose title is the given component (e.g. a label with a tooltip). */
    public TitleSeparator(JComponent title)
    {
        super(new GridBagLayout());
        d_title = title;
        setOpaque(false);
        add(title, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
        add(new JSeparator(JSeparator.HORIZONTAL),
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    private static JLabel makeTitle(String title)
    {
        JLabel lbl = new guiLabel(title);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        return lbl;
    }
}
