// Replacement for the maker's library class thunderheadeng.gui.guiAction (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Base of the toolkit's actions. A '&amp;' in the name marks the mnemonic letter ("&amp;Open").
 */
public abstract class guiAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    protected guiAction()
    {
        super();
    }

    protected guiAction(String name)
    {
        this(name, null);
    }

    protected guiAction(String name, Icon icon)
    {
        super();
        setName(name);
        if (icon != null)
            putValue(SMALL_ICON, icon);
    }

    /** Sets the name; a '&amp;' before a letter makes it the mnemonic. */
    public void setName(String name)
    {
        int[] mnemonic = new int[1];
        putValue(NAME, stripMnemonic(name, mnemonic));
        if (mnemonic[0] != 0) {
            putValue(MNEMONIC_KEY, mnemonic[0]);
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, name.indexOf('&'));
        }
    }

    public void setShortDesc(String desc)
    {
        putValue(SHORT_DESCRIPTION, desc);
    }

    public String getShortDesc()
    {
        return (String) getValue(SHORT_DESCRIPTION);
    }

    public void setIcon(Icon icon)
    {
        putValue(SMALL_ICON, icon);
    }

    public void setAccelerator(KeyStroke ks)
    {
        putValue(ACCELERATOR_KEY, ks);
    }

    /**
     * The text without its mnemonic marker ("&amp;&amp;" stays a single '&amp;'); mnemonic[0] gets
     * the key code of the marked letter (0 if none).
     */
    public static String stripMnemonic(String text, int[] mnemonic)
    {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == '&') {
                    sb.append('&');
                    i++;
                    continue;
                }
                if (mnemonic != null && mnemonic.length > 0 && mnemonic[0] == 0 && Character.isLetterOrDigit(next))
                    mnemonic[0] = java.awt.event.KeyEvent.getExtendedKeyCodeForChar(next);
                continue;
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
