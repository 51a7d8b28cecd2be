/*
 * Offers a dialog for choosing which profile property a revert action resets, then creates the
 * action. The choice list comes from NewChangeProfilePropPnl's combo factory. activate() primes it
 * from props(), shows the dialog, and either cancels or stores the selection under
 * RevertProfileProp.PROFILE_PROP before calling create().
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.RevertProfilePropActionBuilder;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class NewRevertProfilePropPnl
        extends ANewBehaviorActionPnl<RevertProfilePropActionBuilder> {
    /** serialization version **/
    private static final long serialVersionUID = 1L;

    /**
     * Create an instance
     */
    public NewRevertProfilePropPnl() {
        super();

        addSection(new BehaviorPnl<>());

        addSeparator();

        addSection(new ActionCreatePnl<>());
    }

    /**
     * Factory for a combo box to hold reset-able profile props
     * @param allowMixed passed on to {@link NewChangeProfilePropPnl#createPropCombo(boolean)}
     * @return the combo
     */
    public static guiComboBox<Object> createPropCombo(boolean allowMixed) {
        // Delegates entirely, so this returns whatever NewChangeProfilePropPnl.createPropCombo
        // builds for the same allowMixed flag.
        return NewChangeProfilePropPnl.createPropCombo(allowMixed);
    }

    @Override
    public void activate() {
        guiComboBox<Object> d_propCB = createPropCombo(false);

        // layout
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this),
                                              Intl.intl("Reset Profile Property"),
                                              9);

        dlg.getButton(1).setText(CREATE);

        IProfileProp<?, ?> prop = props().get(RevertProfileProp.PROFILE_PROP);
        d_propCB.setSelectedItem(prop);

        guiPanel mainPnl = dlg.getDialogPane();
        GridBagHelper gb = new GridBagHelper(mainPnl);

        gb.addRow(new Object[]{ RevertProfileProp.PROFILE_PROP.getNameWithColon(),
                                d_propCB,
                                1.0 });

        gb.finalizeRows();

        // A return other than 1 from the dialog cancels without changing PROFILE_PROP.
        if (dlg.doModal() != 1) {
            cancel();
            return;
        }

        // Only one property is written here, so there is no pause() and resume() pair as in the
        // multi-field dialogs.
        props().set(RevertProfileProp.PROFILE_PROP,
                    (IProfileProp<?, ?>) d_propCB.getSelectedItem());
        create();
    }
}
