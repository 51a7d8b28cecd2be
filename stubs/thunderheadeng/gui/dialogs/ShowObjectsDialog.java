// Replacement for the maker's library class thunderheadeng.gui.dialogs.ShowObjectsDialog (not served by any registry), written from its callers.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Window;

import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.guiDialog;

/** Dialog showing a list of objects, with a Close button. */
public class ShowObjectsDialog<T> extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final AObjsList<T> d_list;

    public ShowObjectsDialog(Window owner, String title, AObjsList<T> list)
    {
        super(owner, title, CLOSE);
        d_list = list;
        getDialogPane().add(list, BorderLayout.CENTER);
        setResizable(true);
        getRootPane().setDefaultButton(getButton(CLOSE));
    }
}
