package merlin.gui;

import java.awt.Window;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;

/**
 * Asks for the name of a new object and, when the box is checked, an object of the same kind in
 * the model to copy.
 */
public class NewDlg<T extends IMerlinObj> extends guiDialog implements INewDlg<T>
{
    private static final long serialVersionUID = 1L;

    private final JTextField d_nameFld;
    private final guiCheckBox d_baseObjCheckBox;
    private final MerlinComboBox<T> d_baseCB;

    /**
     * @param owner parent window of this modal dialog
     * @param md the model holding the objects offered as a base
     * @param title dialog title
     * @param suggestedName the name first shown
     * @param clazz type of the objects offered as a base
     */
    public NewDlg(Window owner, MerlinData md, String title, String suggestedName, Class<T> clazz)
    {
        super(owner, title, OK | CANCEL);

        d_nameFld = new JTextField(suggestedName, 20);
        d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
        d_baseCB = new MerlinComboBox<T>(md, clazz);
        // The combo box follows the state of the "Based On" box through this link.
        LinkStatus.link(d_baseObjCheckBox, d_baseCB);

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
        gb.addRow(d_baseObjCheckBox, d_baseCB, 1.0);
        gb.finalizeRows();

        // copying needs something to copy
        d_baseObjCheckBox.setSelected(false);
        // Both are set after the link, so the combo box starts in line with an unchecked box. The
        // box stays disabled when the model has no object of the class.
        d_baseObjCheckBox.setEnabled(d_baseCB.getItemCount() > 0);
        // Typing replaces the suggested name instead of adding to it.
        d_nameFld.selectAll();
    }

    @Override
    public String getName()
    {
        // The name is trimmed and may be empty; this dialog does not refuse an empty name.
        return d_nameFld.getText().trim();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getBaseObject()
    {
        // Null when the box is not checked, whatever the combo box shows.
        return d_baseObjCheckBox.isSelected() ? (T) d_baseCB.getSelectedItem() : null;
    }
}
