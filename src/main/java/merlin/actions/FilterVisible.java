package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Shows only the selection: hides every other object, except the groups holding selected objects
 * and what the selected objects hold, and shows the selected ones.
 */
public class FilterVisible extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new FilterVisible(),
        Intl.intl("Show &Only Selected,-,Hide all objects except the selected ones"));

    public FilterVisible() {
        SelectionObserver.add(this, ICompElement.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !md.selection.isEmpty(ICompElement.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The selected objects and everything they hold; identity sets keep distinct objects that
        // compare equal apart.
        Set<ICompElement> keep = new LinkedIdentityHashSet<>(md.selection.getDeepSelected(ICompElement.class));
        Set<Object> holders = new LinkedIdentityHashSet<>();
        for (ICompElement obj : md.selection.getSelected(ICompElement.class)) {
            // Every ancestor of each selected object, up to the root, is kept visible so the
            // selection is not hidden by its holders.
            for (Object p = md.hierarchy.getParent(obj); p != null; p = md.hierarchy.getParent(p))
                holders.add(p);
        }
        List<ICompElement> hide = new ArrayList<>();
        for (ICompElement obj : ShowAll.getAllObjs(md)) {
            if (!keep.contains(obj) && !holders.contains(obj))
                hide.add(obj);
        }
        List<ICompElement> show = new ArrayList<>(keep);
        for (Object holder : holders) {
            // Ancestors that are not ICompElement cannot be shown and are skipped.
            if (holder instanceof ICompElement elem)
                show.add(elem);
        }
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Show Only Selected"));
            // Both changes go into one undo step; the hide list excludes everything in keep and
            // holders, so the two lists never overlap.
            Show.setVisible(md, hide, false);
            Show.setVisible(md, show, true);
            Undo.end(md);
        }
    }
}
