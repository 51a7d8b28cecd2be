// Replacement for the maker's library class thunderheadeng.gui.MultiLineLabel (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/** A label whose text wraps at word boundaries over as many lines as its width needs. */
public class MultiLineLabel extends JTextArea
{
    private static final long serialVersionUID = 1L;

    public MultiLineLabel(String text)
    {
        super(text);
        setEditable(false);
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setBorder(null);
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }
}
