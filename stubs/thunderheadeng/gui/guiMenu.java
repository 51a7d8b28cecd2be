// Replacement for the maker's library class thunderheadeng.gui.guiMenu (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.JMenu;

/** A menu whose title may mark its mnemonic with '&amp;' ("&amp;File"). */
public class guiMenu extends JMenu
{
    private static final long serialVersionUID = 1L;

    public guiMenu(String title)
    {
        super();
        setTitle(title);
    }

    /** Sets the title; a '&amp;' before a letter makes it the mnemonic. */
    public void setTitle(String title)
    {
        int[] mnemonic = new int[1];
        setText(guiAction.stripMnemonic(title, mnemonic));
        if (mnemonic[0] != 0) {
            setMnemonic(mnemonic[0]);
            int ix = title.indexOf('&');
            if (ix >= 0 && ix < getText().length())
                setDisplayedMnemonicIndex(ix);
        }
    }
}
