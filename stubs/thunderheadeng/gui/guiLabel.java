// Replacement for the maker's library class thunderheadeng.gui.guiLabel (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/** The toolkit's label. */
public class guiLabel extends JLabel
{
    private static final long serialVersionUID = 1L;

    public guiLabel()
    {
        super();
    }

    public guiLabel(String text)
    {
        super(text);
    }

    public guiLabel(Icon icon)
    {
        super(icon);
    }
}
