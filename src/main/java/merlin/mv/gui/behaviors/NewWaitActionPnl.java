package merlin.mv.gui.behaviors;

import merlin.builders.WaitActionBuilder;
import merlin.data.egress.scripting.Wait;
import merlin.gui.stat.CompactDistributedValPnl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Dialog that allows the user to create a new action that performs a
 * {@link merlin.data.egress.scripting.Wait} command
 */
public class NewWaitActionPnl
        extends ANewBehaviorActionPnl<WaitActionBuilder> {
    /** serialization version **/
    private static final long serialVersionUID = 1L;

    private final CompactDistributedValPnl d_delayEditor;

    /**
     * Creates a dialog(/) that allows the user to create a new action that
     * performs a {@link merlin.data.egress.scripting.Wait} command
     */
    public NewWaitActionPnl() {
        // Edits are reported under the wait-time-changed key.
        super(WaitActionBuilder.WAIT_TIME_CHANGED);

        // The editor's own dialog decides create or cancel; its button 1 is relabelled to match.
        d_delayEditor = new CompactDistributedValPnl(Wait.TIME.getNameWithColon(),
                                                     1);
        d_delayEditor.setButtonLabel(1, CREATE);
        // Editor changes are routed through the default listener so the builder is updated.
        addDefaultListener(d_delayEditor);

        guiPanel propsPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(propsPnl, false);
        gb.addRow(new Object[]{ Wait.TIME.getNameWithColon(), d_delayEditor, 1.0, 0 });

        // layout
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(propsPnl);
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate() {
        // A true result from editValue means the user accepted; anything else cancels the action.
        if (d_delayEditor.editValue()) {
            create();
        } else {
            cancel();
        }
    }

    @Override
    protected void updateFromProps(WaitActionBuilder props) {
        d_delayEditor.setValue(props.getWaitTime());
    }

    @Override
    protected void updateToProps(WaitActionBuilder props) {
        // The editor value is cast to IDistributedVal, the type the wait time requires.
        props.setWaitTime((IDistributedVal) d_delayEditor.getValue());
    }
}
