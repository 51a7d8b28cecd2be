package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Gives the selected objects (e.g. occupants, occupant sources) new random seeds, so that their
 * random values are drawn anew.
 */
public class NewSeeds extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new NewSeeds(),
        Intl.intl("New Random Seeds,-,Gives the selected objects new random seeds."));

    public NewSeeds() {
        SelectionObserver.add(this, ICompElement.class);
        update(null);
    }

    private static Collection<ICompElement> getObjs(MerlinData md) {
        // Only selected objects that canRandomize accepts, taken from the flattened selection.
        return md.selection.flatten(ICompElement.class, MerlinUtil::canRandomize);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getObjs(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Collection<ICompElement> objs = getObjs(md);
        if (objs.isEmpty())
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("New Random Seeds"));
            // Old seeds of all the objects are recorded in one step, so one undo restores every
            // seed.
            Undo.insertUndoEntry_propRestore(md, objs, MerlinData.SEED);
            for (ICompElement obj : objs)
                obj.setProp(MerlinData.SEED, MerlinUtil.newSeed());
            Undo.end(md);
        }
    }
}
