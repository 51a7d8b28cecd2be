package merlin.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;

/**
 * Asks for the name of a new group and the group to put it in, chosen from the tree of groups
 * under the given roots.
 */
@SuppressWarnings("rawtypes")
public class NewGroupDlg<T extends Composite> extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final JTextField d_nameFld;
    private final NodeComboBox<T> d_parentCB;
    /** The name last suggested, replaced when another parent is chosen unless the user typed one. */
    private String d_suggestedName;

    /**
     * @param owner parent window
     * @param md the model
     * @param roots the groups whose trees are offered as parents
     * @param defRoot the parent chosen first
     * @param clazz the type of the groups offered
     * @param filter the groups offered as parents
     * @param title the kind of group made, shown as the title
     */
    public NewGroupDlg(Window owner, MerlinData md, Collection<? extends T> roots, Composite<?> defRoot,
                       Class<T> clazz, Predicate<? super T> filter, String title)
    {
        super(owner, String.format(Intl.intl("New %s"), title), OK | CANCEL);
        // The roots are copied now, so every rebuild of the list uses the roots given here.
        List<T> rootList = new ArrayList<>(roots);
        NodeComboModel<T> model = new NodeComboModel<>(md, clazz, new NodeComboModel.RootFinder<T>() {
            @Override
            public Collection<? extends T> getRoots(MerlinData data)
            {
                return rootList;
            }

            @Override
            public boolean includeRoot()
            {
                // The roots are listed so that a new group can go directly in a root.
                return true;
            }

            @Override
            public Predicate<? super T> getFilter(MerlinData data)
            {
                return filter;
            }
        });
        d_parentCB = new NodeComboBox<>(model);
        // defRoot is chosen only when it is of the class and is listed.
        if (clazz.isInstance(defRoot))
            d_parentCB.setSelectedNode(clazz.cast(defRoot));
        // Otherwise the first listed group is chosen, so the dialog does not open without a parent
        // when one exists.
        if (d_parentCB.getSelectedNode() == null && model.getSize() > 0)
            d_parentCB.setSelectedIndex(0);

        // The suggestion is taken after the parent is chosen, since it depends on the parent.
        d_suggestedName = suggestName();
        d_nameFld = new JTextField(d_suggestedName, 20);
        // The listener is added after the name field exists because it reads that field. No change
        // of parent fires it before this point.
        d_parentCB.addActionListener(e -> {
            String name = suggestName();
            // A name the user typed is kept; only an untouched suggestion is replaced.
            if (d_nameFld.getText().equals(d_suggestedName))
                d_nameFld.setText(name);
            // The newest suggestion is remembered either way, so a later change of parent compares
            // against it.
            d_suggestedName = name;
        });

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
        gb.addRow(Intl.intl("Parent:"), d_parentCB, 1.0);
        gb.finalizeRows();
        d_nameFld.selectAll();
    }

    private String suggestName()
    {
        T parent = d_parentCB.getSelectedNode();
        // Without a parent a generic name is suggested.
        return parent != null ? parent.getNewGroupName() : Intl.intl("Group");
    }

    /** The group the new group goes in. */
    public T getParentGroup()
    {
        return d_parentCB.getSelectedNode();
    }

    /** The name entered for the new group. */
    public String getNewGroupName()
    {
        return d_nameFld.getText().trim();
    }

    /** Also requires a parent and a name. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        // The name is trimmed, so a name of only spaces is refused.
        if (getParentGroup() == null || getNewGroupName().isEmpty()) {
            if (showWarn)
                showInvalidEntryMessage(this, Intl.intl("Enter a name and choose the group to add the new group to."));
            return false;
        }
        return true;
    }
}
