package merlin.mv.gui.behaviors;

import merlin.builders.WaitUntilActionBuilder;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

/**
 * Dialog that allows the user to create a new action that performs a
 * {@link merlin.data.egress.scripting.WaitUntil} command
 */
public class NewWaitUntilPnl extends ANewBehaviorActionPnl<WaitUntilActionBuilder> {
    /** serialization version **/
    private static final long serialVersionUID = 1L;

    private final WaitUntilSrcPnl d_waitEditor;

    /**
     * Creates a dialog(/) that allows the user to create a new action that
     * performs a {@link merlin.data.egress.scripting.WaitUntil} command
     */
    public NewWaitUntilPnl() {
        // Edits are reported under the trigger-time-changed key.
        super(WaitUntilActionBuilder.TRIGGER_TIME_CHANGED);

        // The editor's dialog decides create or cancel; its button 1 gets the create label.
        d_waitEditor = new WaitUntilSrcPnl(WaitUntil.TIME_SOURCE.getDisplayName());
        d_waitEditor.setButtonLabel(1, CREATE);
        // Editor changes go through the default listener so the builder follows them.
        addDefaultListener(d_waitEditor);

        guiPanel propsPnl = new guiPanel();
        GridBagHelper gbh = new GridBagHelper(propsPnl, false);
        gbh.addRow(new Object[]{ WaitUntil.TIME_SOURCE.getNameWithColon(),
                                 d_waitEditor,
                                 1.0,
                                 0 });

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(propsPnl);
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate() {
        // A true result from editValue means acceptance and creates the action; otherwise it is
        // cancelled.
        if (d_waitEditor.editValue()) {
            create();
        } else {
            cancel();
        }
    }

    @Override
    protected void updateFromProps(WaitUntilActionBuilder props) {
        d_waitEditor.setValue(props.getWaitSrc());
    }

    @Override
    protected void updateToProps(WaitUntilActionBuilder props) {
        // The editor value is cast to IWaitUntilSrc, the type the builder's wait source requires.
        props.setWaitSrc((IWaitUntilSrc) d_waitEditor.getValue());
    }
}
