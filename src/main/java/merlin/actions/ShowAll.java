package merlin.actions;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Shows every hidden object of the model.
 */
public class ShowAll extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new ShowAll(), Intl.intl("Show &All,-,Show all objects"));

    /** @return every object of the model that can be shown or hidden */
    public static Set<ICompElement> getAllObjs(MerlinData md) {
        Set<ICompElement> objs = new LinkedIdentityHashSet<>();
        for (IMerlinObj child : md.getChildren()) {
            if (child instanceof ICompElement elem)
                objs.add(elem);
            if (child instanceof Composite<?> comp)
                objs.addAll(comp.getDeepMembers(ICompElement.class));
        }
        return objs;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Show All"));
            List<ICompElement> hidden = Show.getChanging(md, getAllObjs(md), true);
            Show.setVisible(md, hidden, true);
            Undo.end(md);
        }
    }
}
