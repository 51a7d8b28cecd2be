// Replacement for the maker's library class thunderheadeng.gui.framework.Deletion (not served by any registry), written from its callers.
package thunderheadeng.gui.framework;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Works out a deletion of objects of a model (domain D, objects O) through an
 * {@link IAppCallback}: objects that cannot be deleted are left out, groups left empty that
 * delete themselves go too, and the objects that refer to deleted ones are dealt with by the kind
 * of reference: a weak reference is removed, a strong one gets a replacement (chosen by the user)
 * or its object is deleted too, and objects contained in deleted ones are deleted with them when
 * so chosen. The result ({@link DelInfo}) is carried out by the callback.
 */
public class Deletion<D, O>
{
    /** Outcome of a deletion. */
    public enum DelStatus
    {
        /** The deletion is (or can be) done. */
        SUCCESS,
        /** The user cancelled. */
        CANCELLED,
        /** Nothing could be deleted. */
        FAILED
    }

    /**
     * What to delete: the objects (none inside another of them), the replacement of each deleted
     * object that is referred to by surviving objects (null: the reference is removed), and the
     * dependencies of the model.
     */
    public record DelInfo<D, O>(Set<O> delObjs, Map<O, O> replacements, DepSnapshot<D> deps)
    {
    }

    /** The model side of a deletion. */
    public interface IAppCallback<D, O>
    {
        /** Which referring objects are shown to the user. */
        Predicate<? super O> getUiDependentObjFilter();

        D getDomain();

        Class<O> getObjType();

        /** The dependencies of the whole model. */
        DepSnapshot<D> takeDependencySnapshot();

        /** The top group of the kind of the object (where replacements for it are found). */
        Object getRoot(O obj);

        O getParent(Object obj);

        Collection<? extends O> getChildren(O obj);

        String getDisplayName(O obj);

        String getCategoryName(O obj);

        boolean isGroup(Object obj);

        /** Whether the group goes away when its last member is deleted. */
        boolean isAutoDeleteGroup(O obj);

        int getNumChildren(Object obj);

        /** The objects and all objects under them. */
        Collection<? extends O> flatten(Collection<?> objs);

        /** The objects of the type among the objects and all objects under them. */
        <T> Collection<? extends T> flatten(Collection<?> objs, Class<T> type);

        boolean isDeletionUndoable(O obj);

        /** Why the object cannot be deleted, or null if it can. */
        Exception getDeletionError(Object obj);

        /** The type an object replacing obj must have. */
        <T> Class<? super T> getDomainRequiredType(T obj);

        void showObjects(Window parent, String title, Collection<? extends O> objs);

        <T extends O> guiComboBox<T> newComboBox(Class<?> type, List<T> objs, String nullName);

        <T extends O> Comparator<T> getSorter(Collection<? extends T> objs);

        /** Objects to add once the deletion is done (may ask the user; throws when cancelled). */
        Collection<? extends O> gatherAddObjs(DelInfo<D, O> delInfo) throws CancelledException;

        /** Carries out the deletion as one undoable step (restoring the selection on undo). */
        void performDelete(Collection<? extends O> restoreSel, DelInfo<D, O> delInfo,
                           Collection<? extends O> addObjs, boolean undoable);

        /** Deletes the objects and replaces the references (within the caller's undo step). */
        void delete(DelInfo<D, O> delInfo);
    }

    private final IAppCallback<D, O> d_cb;

    public Deletion(IAppCallback<D, O> callback)
    {
        d_cb = callback;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Works out the deletion with the user (errors shown, replacements chosen, deletion confirmed
     * if confirmDel) without deleting anything.
     * @return the status and, on SUCCESS, the task that deletes
     */
    public Pair<DelStatus, Runnable> startUiDelete(Application app, Collection<? extends O> explicitSelObjs,
                                                   boolean confirmDel)
    {
        Window parent = app != null ? app.getActiveFrame() : null;
        List<O> explicit = new ArrayList<>(explicitSelObjs);
        if (explicit.isEmpty())
            return new Pair<>(DelStatus.SUCCESS, () -> {});

        // objects that cannot be deleted
        List<String> errors = new ArrayList<>();
        List<O> deletable = new ArrayList<>();
        for (O o : explicit) {
            Exception err = d_cb.getDeletionError(o);
            if (err != null)
                errors.add(d_cb.getDisplayName(o) + ": " + (err.getMessage() != null ? err.getMessage() : err.toString()));
            else
                deletable.add(o);
        }
        if (!errors.isEmpty())
            message(parent, "Cannot Delete", "These objects cannot be deleted:\n" + String.join("\n", limit(errors)));
        if (deletable.isEmpty())
            return new Pair<>(DelStatus.FAILED, null);

        DelInfo<D, O> info;
        try {
            info = compute(deletable, parent, true, false, null);
        } catch (CancelledException e) {
            return new Pair<>(DelStatus.CANCELLED, null);
        }

        boolean undoable = info.delObjs().stream().allMatch(d_cb::isDeletionUndoable);
        if (confirmDel || !undoable) {
            List<String> names = new ArrayList<>();
            for (O o : info.delObjs())
                names.add(d_cb.getDisplayName(o) + " (" + d_cb.getCategoryName(o) + ")");
            String msg = (names.size() == 1 ? "Delete " + names.get(0) + "?"
                                             : "Delete these " + names.size() + " objects?\n" + String.join("\n", limit(names)))
                         + (undoable ? "" : "\n\nThis deletion cannot be undone.");
            if (!confirm(parent, "Confirm Delete", msg))
                return new Pair<>(DelStatus.CANCELLED, null);
        }

        Collection<? extends O> addObjs;
        try {
            addObjs = d_cb.gatherAddObjs(info);
        } catch (CancelledException e) {
            return new Pair<>(DelStatus.CANCELLED, null);
        }
        List<O> restoreSel = new ArrayList<>(explicit);
        DelInfo<D, O> finalInfo = info;
        boolean finalUndoable = undoable;
        return new Pair<>(DelStatus.SUCCESS, () -> d_cb.performDelete(restoreSel, finalInfo, addObjs, finalUndoable));
    }

    /** Deletes without asking: objects that cannot be deleted are skipped, strong references delete their objects too. */
    public DelStatus headlessDelete(D domain, Collection<? extends O> explicitSelObjs, boolean removeContainedObjs)
    {
        return headlessDelete(domain, explicitSelObjs, removeContainedObjs, null);
    }

    /** As {@link #headlessDelete(Object, Collection, boolean)}; the objects that could not be deleted go to failedDeletions. */
    public DelStatus headlessDelete(D domain, Collection<? extends O> explicitSelObjs, boolean removeContainedObjs,
                                    Consumer<? super O> failedDeletions)
    {
        List<O> deletable = new ArrayList<>();
        for (O o : explicitSelObjs) {
            if (d_cb.getDeletionError(o) != null) {
                if (failedDeletions != null)
                    failedDeletions.accept(o);
            } else {
                deletable.add(o);
            }
        }
        if (deletable.isEmpty())
            return explicitSelObjs.isEmpty() ? DelStatus.SUCCESS : DelStatus.FAILED;
        try {
            DelInfo<D, O> info = compute(deletable, null, false, removeContainedObjs, failedDeletions);
            d_cb.delete(info);
            return DelStatus.SUCCESS;
        } catch (CancelledException e) {
            return DelStatus.CANCELLED;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private DelInfo<D, O> compute(List<O> explicit, Window parent, boolean interactive, boolean removeContained,
                                  Consumer<? super O> failed)
        throws CancelledException
    {
        Class<O> type = d_cb.getObjType();
        Set<O> del = new LinkedIdentityHashSet<>();
        del.addAll(explicit);
        addEmptiedGroups(del);

        DepSnapshot<D> deps = d_cb.takeDependencySnapshot();
        Map<O, O> replacements = new LinkedHashMap<>();
        Boolean deleteContained = interactive ? null : removeContained;

        boolean changed = true;
        while (changed) {
            changed = false;
            Set<Object> all = flattenIdentity(del);
            Map<O, List<O>> strong = new LinkedHashMap<>();
            List<O> contained = new ArrayList<>();
            for (Object refObj : all) {
                if (!type.isInstance(refObj))
                    continue;
                O ref = type.cast(refObj);
                for (Dependency<D, ?, ?, ?> dep : deps.getDependents(ref)) {
                    Object src = dep.source;
                    if (src == null || all.contains(src) || hasAncestorIn(src, del))
                        continue;
                    DLink link = dep.link();
                    if (link == DLink.CONTAINED_BY) {
                        if (type.isInstance(src) && !contained.contains(type.cast(src)))
                            contained.add(type.cast(src));
                    } else if (link == DLink.STRONG) {
                        if (type.isInstance(src))
                            strong.computeIfAbsent(ref, k -> new ArrayList<>()).add(type.cast(src));
                    } else if (dep.supportsReplacement()) {
                        replacements.putIfAbsent(ref, null);
                    }
                }
            }

            // objects inside deleted ones
            if (!contained.isEmpty()) {
                if (deleteContained == null) {
                    List<O> shown = filterShown(contained);
                    deleteContained = shown.isEmpty() || confirm(parent, "Delete Contained Objects",
                        shown.size() + " objects lie inside the objects being deleted. Delete them too?\n"
                        + String.join("\n", limit(names(shown))));
                }
                if (deleteContained) {
                    for (O c : contained)
                        if (addIfDeletable(del, c, failed))
                            changed = true;
                }
            }

            // objects needing the deleted ones
            for (Map.Entry<O, List<O>> e : strong.entrySet()) {
                O ref = e.getKey();
                if (replacements.containsKey(ref) && replacements.get(ref) != null)
                    continue;
                O replacement = interactive ? chooseReplacement(parent, ref, e.getValue(), all) : null;
                if (replacement != null) {
                    replacements.put(ref, replacement);
                } else {
                    for (O src : e.getValue())
                        if (addIfDeletable(del, src, failed))
                            changed = true;
                }
            }
            if (changed)
                addEmptiedGroups(del);
        }

        // keep only the top-most objects: the others go with them
        Set<O> top = new LinkedIdentityHashSet<>();
        for (O o : del)
            if (!hasAncestorIn(o, del))
                top.add(o);
        Set<Object> all = flattenIdentity(top);
        replacements.keySet().removeIf(ref -> !all.contains(ref));
        return new DelInfo<>(top, replacements, deps);
    }

    private boolean addIfDeletable(Set<O> del, O obj, Consumer<? super O> failed)
    {
        if (del.contains(obj))
            return false;
        if (d_cb.getDeletionError(obj) != null) {
            if (failed != null)
                failed.accept(obj);
            return false;
        }
        del.add(obj);
        return true;
    }

    /** Adds the groups that delete themselves once all their members are deleted. */
    private void addEmptiedGroups(Set<O> del)
    {
        boolean added = true;
        while (added) {
            added = false;
            Set<Object> all = flattenIdentity(del);
            for (O o : new ArrayList<>(del)) {
                O parent = d_cb.getParent(o);
                if (parent == null || all.contains(parent) || !d_cb.isAutoDeleteGroup(parent)
                    || d_cb.getDeletionError(parent) != null)
                    continue;
                boolean allGone = true;
                for (O child : d_cb.getChildren(parent))
                    if (!all.contains(child)) {
                        allGone = false;
                        break;
                    }
                if (allGone) {
                    del.add(parent);
                    added = true;
                }
            }
        }
    }

    private Set<Object> flattenIdentity(Collection<? extends O> objs)
    {
        Set<Object> all = Collections.newSetFromMap(new IdentityHashMap<>());
        all.addAll(objs);
        all.addAll(d_cb.flatten(objs));
        return all;
    }

    private boolean hasAncestorIn(Object obj, Set<O> set)
    {
        for (Object p = d_cb.getParent(obj); p != null; p = d_cb.getParent(p))
            if (set.contains(p))
                return true;
        return false;
    }

    private List<O> filterShown(List<O> objs)
    {
        Predicate<? super O> f = d_cb.getUiDependentObjFilter();
        List<O> result = new ArrayList<>();
        for (O o : objs)
            if (f == null || f.test(o))
                result.add(o);
        return result;
    }

    private List<String> names(Collection<? extends O> objs)
    {
        List<String> result = new ArrayList<>();
        for (O o : objs)
            result.add(d_cb.getDisplayName(o));
        return result;
    }

    /**
     * Asks for an object to replace ref in the objects needing it.
     * @return the replacement, or null to delete those objects too
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private O chooseReplacement(Window parent, O ref, List<O> dependents, Set<Object> deleted) throws CancelledException
    {
        if (GraphicsEnvironment.isHeadless())
            return null;
        Class<?> reqType = d_cb.getDomainRequiredType(ref);
        Object root = d_cb.getRoot(ref);
        List<O> candidates = new ArrayList<>();
        if (root != null)
            for (Object c : d_cb.flatten(Collections.singletonList(root), reqType))
                if (c != ref && !deleted.contains(c) && d_cb.getObjType().isInstance(c) && !d_cb.isGroup(c))
                    candidates.add(d_cb.getObjType().cast(c));
        Comparator sorter = d_cb.getSorter(candidates);
        if (sorter != null)
            candidates.sort(sorter);

        String nullName = "<delete the referring objects>";
        guiComboBox<O> combo = d_cb.newComboBox(reqType, candidates, nullName);
        combo.setSelectedItem(candidates.isEmpty() ? null : candidates.get(0));
        List<O> shown = filterShown(dependents);
        guiDialog dlg = new guiDialog(parent, "Replace " + d_cb.getCategoryName(ref), guiDialog.OK | guiDialog.CANCEL);
        JButton show = new JButton("Show Objects...");
        show.setEnabled(!shown.isEmpty());
        show.addActionListener(e -> d_cb.showObjects(dlg, "Objects Referring to " + d_cb.getDisplayName(ref), shown));
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(new MultiLineLabel(dependents.size() + " objects need \"" + d_cb.getDisplayName(ref) + "\", which is being deleted.\n"
            + "Choose an object to use instead, or delete them too."), new double[] { 1.0, 0.0 }, GridBagHelper.REMAINING);
        gb.addRow("Replace with:", combo, 1.0, GridBagHelper.REMAINING);
        gb.addRow(show, GridBagHelper.REMAINING);
        gb.finalizeRows();
        if (dlg.doModal() != guiDialog.OK)
            throw new CancelledException();
        Object sel = combo.getSelectedItem();
        return d_cb.getObjType().isInstance(sel) ? d_cb.getObjType().cast(sel) : null;
    }

    private static List<String> limit(List<String> lines)
    {
        if (lines.size() <= 15)
            return lines;
        List<String> l = new ArrayList<>(lines.subList(0, 15));
        l.add("... and " + (lines.size() - 15) + " more");
        return l;
    }

    private static void message(Window parent, String title, String msg)
    {
        if (GraphicsEnvironment.isHeadless())
            System.err.println(title + ": " + msg);
        else
            JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.WARNING_MESSAGE);
    }

    private static boolean confirm(Window parent, String title, String msg)
    {
        if (GraphicsEnvironment.isHeadless())
            return true;
        return JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }
}
