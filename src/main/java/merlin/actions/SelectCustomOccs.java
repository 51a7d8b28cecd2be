package merlin.actions;

import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Narrows the selection to the occupants with customized properties (values set on the occupant
 * itself instead of inherited from its profile).
 */
public class SelectCustomOccs extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectCustomOccs(),
        Intl.intl("Select Customized Occupants,-,Selects the occupants whose properties differ from their profiles."));

    public SelectCustomOccs() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !md.selection.isDeepEmpty(EgressAgent.class));
    }

    /** @return whether the occupant has values of its own */
    public static boolean isCustomized(EgressAgent agent) {
        return agent.getProfile() != null && agent.getProfile().getNumLocal() > 0;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Set<EgressAgent> custom = new LinkedIdentityHashSet<>(md.selection.flatten(EgressAgent.class, SelectCustomOccs::isCustomized));
        if (custom.isEmpty()) {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("None of the selected occupants are customized."),
                                          Intl.intl("Select Customized Occupants"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select Customized Occupants"));
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(custom);
            Undo.end(md);
        }
    }
}
