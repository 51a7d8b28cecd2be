package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Shows the selected objects (and the groups holding them, so that they can be seen).
 */
public class Show extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.intl("&Show,-,Show selected objects"));

    public Show() {
        SelectionObserver.add(this, ICompElement.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getChanging(md, getObjs(md), true).isEmpty());
    }

    /** @return the selected objects with all they hold and all groups holding them */
    private static Set<ICompElement> getObjs(MerlinData md) {
        Set<ICompElement> objs = new LinkedIdentityHashSet<>(md.selection.getDeepSelected(ICompElement.class));
        for (ICompElement obj : md.selection.getSelected(ICompElement.class)) {
            for (Object p = md.hierarchy.getParent(obj); p instanceof ICompElement parent; p = md.hierarchy.getParent(p))
                objs.add(parent);
        }
        return objs;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Show"));
            setVisible(md, getObjs(md), true);
            Undo.end(md);
        }
    }

    /** @return the objects with a visibility flag that differs from visible */
    public static List<ICompElement> getChanging(MerlinData md, Collection<? extends ICompElement> objs, boolean visible) {
        List<ICompElement> changing = new ArrayList<>();
        for (ICompElement obj : objs) {
            Object val = obj.getProperty(MerlinData.VISIBILITY);
            if (val instanceof Boolean && (Boolean) val != visible)
                changing.add(obj);
        }
        return changing;
    }

    /**
     * Shows or hides the objects, recording the change for undo (within an undo step).
     *
     * @return whether any object changed
     */
    public static boolean setVisible(MerlinData md, Collection<? extends ICompElement> objs, boolean visible) {
        List<ICompElement> changing = getChanging(md, objs, visible);
        if (changing.isEmpty())
            return false;
        Undo.insertUndoEntry_propRestore(md, changing, MerlinData.VISIBILITY);
        for (ICompElement obj : changing) {
            EntryPoint<ICompElement> ep = EntryPointFactory.get(obj);
            ep.setVisible(md, obj, visible);
        }
        return true;
    }
}
