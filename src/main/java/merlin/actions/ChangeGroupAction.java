package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Moves the selected objects into another group of the same kind (e.g. rooms into another floor or
 * group of rooms).
 */
public class ChangeGroupAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(),
        Intl.intl("Change Group...,-,Moves the selected objects into another group."));

    public ChangeGroupAction() {
        SelectionObserver.add(this, ICompElement.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // getRoot returns null unless every selected object can be moved and all share one root
        // group, so the action is disabled otherwise.
        setEnabled(md != null && getRoot(md, getObjs(md)) != null);
    }

    /** @return the selected objects that can be moved */
    private static Set<ICompElement> getObjs(MerlinData md) {
        Set<ICompElement> objs = new LinkedIdentityHashSet<>();
        for (ICompElement obj : md.selection.getSelected(ICompElement.class)) {
            // Only non-root objects whose parent is a Composite can be moved; anything else is
            // left out of the set.
            if (MerlinUtil.isNonRoot(obj) && md.hierarchy.getParent(obj) instanceof Composite)
                objs.add(obj);
        }
        return objs;
    }

    /** @return the root group all the objects belong in, or null if none or not the same */
    private static Composite<?> getRoot(MerlinData md, Collection<ICompElement> objs) {
        // If getObjs dropped any selected object, the sizes differ and null is returned, so a move
        // never applies to only part of the selection.
        if (objs.isEmpty() || objs.size() != md.selection.getSelectionCount())
            return null;
        Composite<?> root = null;
        for (ICompElement obj : objs) {
            Composite<?> r = EntryPointFactory.get(obj).getRootComposite(md);
            // Compared by identity: every object must resolve to the very same root.
            if (r == null || (root != null && r != root))
                return null;
            root = r;
        }
        return root;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Set<ICompElement> objs = getObjs(md);
        Composite<?> root = getRoot(md, objs);
        if (root == null)
            return;
        // the groups the objects can go into: the root and its groups, but none of the objects
        List<Composite<?>> groups = new ArrayList<>();
        groups.add(root);
        for (Composite<?> group : root.getDeepNodes()) {
            boolean inMoved = false;
            // Walks up from the group through its ancestors. A group that is one of the moved
            // objects, or lies inside one, is left out, so nothing is moved into itself or its own
            // descendants.
            for (Object p = group; p != null && !inMoved; p = md.hierarchy.getParent(p))
                inMoved = objs.contains(p);
            // The root was already added first; any other group must also accept groups.
            if (group != root && !inMoved && group.canAddGroup())
                groups.add(group);
        }
        String[] names = new String[groups.size()];
        for (int m = 0; m < names.length; ++m)
            names[m] = MerlinUtil.getNameWithBreadcrumbs(md, groups.get(m));
        JComboBox<String> combo = new JComboBox<>(names);
        int sel = JOptionPane.showConfirmDialog(app.getActiveFrame(),
            new Object[] { Intl.intl("Move the selected objects to:"), combo }, Intl.intl("Change Group"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancelling, or having no entry selected, leaves the model unchanged.
        if (sel != JOptionPane.OK_OPTION || combo.getSelectedIndex() < 0)
            return;
        @SuppressWarnings("unchecked")
        Composite<ICompElement> dest = (Composite<ICompElement>) groups.get(combo.getSelectedIndex());
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Change Group"));
            // Passing the member count appends the objects at the end of dest.
            move(md, objs, dest, dest.getMembers().size());
            Undo.end(md);
        }
    }

    /**
     * Moves the objects from their groups into dest at ix (in their order), recording the move for
     * undo (within an undo step). Objects already in dest are moved to ix too.
     */
    public static void move(MerlinData md, Collection<? extends ICompElement> objs, Composite<ICompElement> dest, int ix) {
        List<ICompElement> moved = new ArrayList<>(objs.size());
        int insertIx = ix;
        for (ICompElement obj : objs) {
            Object parent = md.hierarchy.getParent(obj);
            // Objects without a Composite parent are skipped and get no undo entry.
            if (!(parent instanceof Composite<?> oldGroup))
                continue;
            // Example: dest holds A,B,C,D and ix is 3 (before D). Removing B from index 1 drops
            // insertIx to 2, giving A,C,B,D. Indices are taken after earlier removals, so the
            // running insertIx stays consistent.
            int oldIx = oldGroup.indexOf(obj);
            // moving an object from before the insertion point shifts the point back
            if (oldGroup == dest && oldIx >= 0 && oldIx < insertIx)
                --insertIx;
            // recorded right before the removal, so undo puts it back at its index
            Undo.insertUndoEntry_insert(md, obj);
            oldGroup.remove(obj);
            moved.add(obj);
        }
        if (moved.isEmpty())
            return;
        // One entry covers the whole batch. It is recorded before the insertion, as each removal
        // was recorded before its change.
        Undo.insertUndoEntry_delete(md, dest, moved);
        // Clamped to 0..size, so an ix past the members left after the removals, or a negative
        // one, still gives a valid index.
        dest.insert(moved, Math.max(0, Math.min(insertIx, dest.getMembers().size())));
    }
}
