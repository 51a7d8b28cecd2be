package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Hides the selected objects (and all they hold).
 */
public class Hide extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("&Hide,H,Hide selected objects"));

    public Hide() {
        SelectionObserver.add(this, ICompElement.class);
        update(null);
    }

    private static Set<ICompElement> getObjs(MerlinData md) {
        // The selected objects and everything they hold.
        return md.selection.getDeepSelected(ICompElement.class);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // Enabled only if at least one of those objects is still visible and would actually
        // change.
        setEnabled(md != null && !Show.getChanging(md, getObjs(md), false).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Hide"));
            Show.setVisible(md, getObjs(md), false);
            Undo.end(md);
        }
    }
}
