package merlin.actions;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The undo and redo history of the model.
 * <p>
 * An edit is recorded between {@link #begin(String)} and {@link #end(MerlinData)} (which may nest:
 * the outermost pair makes one undo step, named by the outermost begin). Before changing the model
 * an edit inserts entries that undo its change: {@link UndoOp}s, either its own
 * ({@link #insertEntry}) or ready-made ones ({@code insertUndoEntry_*}: put back a snapshot, a
 * property value, the selection; remove added objects; put back deleted ones). Undoing a step
 * performs its entries from the last to the first; each entry returns the entry that redoes it.
 * <p>
 * All of it runs on the event dispatch thread. Each change of the history is reported as a change
 * of the model's {@link UndoStatus}, which does not mark the model as modified.
 */
public class Undo {
    private static final Logger LOGGER = Logger.getLogger(Undo.class.getName());

    /** One entry of an undo step. */
    public interface UndoOp {
        /**
         * Performs the entry.
         *
         * @return the entry that reverses what was just done
         */
        UndoOp perform();

        /**
         * @return whether the entry changes the model itself (false for e.g. a selection change,
         *         which the major undo passes over)
         */
        boolean isMajor();
    }

    /** The object whose changes report a change of the undo history of a model. */
    public static final class UndoStatus {
        /**
         * It holds no state of its own. Listeners observe this object, and the names are read from
         * the history each time.
         */
        private final History d_history;

        private UndoStatus(History history) {
            d_history = history;
        }

        /** @return the names of the steps that can be undone, the next one first */
        public List<String> getUndoNames() {
            return names(d_history.undo);
        }

        /** @return the names of the steps that can be redone, the next one first */
        public List<String> getRedoNames() {
            return names(d_history.redo);
        }

        private static List<String> names(BoundedStack<Step> steps) {
            List<String> names = new ArrayList<>(steps.size());
            for (Step step : steps)
                names.add(step.name);
            return names;
        }
    }

    // ---- the history -----------------------------------------------------------------------------

    /** One undo (or redo) step: the entries of one edit, performed from the last to the first. */
    private static final class Step {
        final String name;
        final List<UndoOp> ops = new ArrayList<>();
        boolean breakChain = false;

        Step(String name) {
            // A step begun without a name is named "", never null.
            this.name = name != null ? name : "";
        }

        boolean isMajor() {
            for (UndoOp op : ops) {
                if (op.isMajor())
                    return true;
            }
            return false;
        }

        Step perform() {
            Step reverse = new Step(name);
            // The reverse step lists the reverses in the order they were performed. Undoing
            // entries a, b runs b then a and gives [b', a']; performing that from last to first
            // runs a' then b', which redoes in the original order.
            for (int m = ops.size() - 1; m >= 0; --m) {
                UndoOp rev = ops.get(m).perform();
                // An entry that returns no reverse is dropped from the reverse step.
                if (rev != null)
                    reverse.ops.add(rev);
            }
            return reverse;
        }
    }

    private static final class History {
        /**
         * A new history takes the size in force when it is made; setMaxSize changes existing ones.
         */
        final BoundedStack<Step> undo = new BoundedStack<>(s_maxSize);
        final BoundedStack<Step> redo = new BoundedStack<>(s_maxSize);
        final UndoStatus status = new UndoStatus(this);
    }

    /** the histories of the models (there is usually one) */
    private static final Map<MerlinData, History> s_histories = Collections.synchronizedMap(new WeakHashMap<>());
    /** the most steps kept */
    private static int s_maxSize = 50;
    /** the step being recorded, while s_depth > 0 */
    private static Step s_current;
    /** how many begins are open */
    private static int s_depth = 0;
    /** whether an undo or redo is being performed (entries inserted meanwhile are ignored) */
    private static boolean s_performing = false;

    private static History history(MerlinData md) {
        return s_histories.computeIfAbsent(md, m -> new History());
    }

    /** @return the undo status of the model, whose changes report changes of its history */
    public static UndoStatus getStatus(MerlinData md) {
        return history(md).status;
    }

    private static void fireStatus(MerlinData md) {
        if (md != null)
            md.getEvents().changed(history(md).status);
    }

    /** Sets how many steps are kept; older ones are dropped. */
    public static void setMaxSize(int maxSize) {
        // At least one step is always kept; 0 or a negative size becomes 1.
        s_maxSize = Math.max(1, maxSize);
        synchronized (s_histories) {
            for (History h : s_histories.values()) {
                h.undo.setMaxSize(s_maxSize);
                h.redo.setMaxSize(s_maxSize);
            }
        }
    }

    /** Forgets the model's history, as for a new or newly opened model. */
    public static void clear(MerlinData md) {
        History h = history(md);
        h.undo.clear();
        h.redo.clear();
        fireStatus(md);
    }

    public static boolean canUndo(MerlinData md) {
        // A null model has nothing to undo.
        return md != null && !history(md).undo.isEmpty();
    }

    public static boolean canRedo(MerlinData md) {
        return md != null && !history(md).redo.isEmpty();
    }

    // ---- recording ------------------------------------------------------------------------------

    /** Starts recording an undo step (or, when one is being recorded, a part of it). */
    public static void begin(String name) {
        // Only the outermost begin names the step; the names of nested begins are ignored.
        if (s_depth == 0)
            s_current = new Step(name);
        ++s_depth;
    }

    /** Ends what the matching {@link #begin(String)} started, keeping it. */
    public static void end(MerlinData md) {
        end(md, true);
    }

    /**
     * Ends what the matching {@link #begin(String)} started. When the outermost begin ends, the
     * step becomes the last one that can be undone (and the redo steps are dropped) if it is kept
     * and holds entries.
     *
     * @param commit false if the edit changed nothing after all: its step is dropped
     */
    public static void end(MerlinData md, boolean commit) {
        if (s_depth <= 0) {
            LOGGER.log(Level.WARNING, "Undo.end without Undo.begin", new IllegalStateException());
            return;
        }
        // A nested end only lowers the depth; its commit argument is ignored. Only the outermost
        // end decides whether the step is kept.
        if (--s_depth > 0)
            return;
        Step step = s_current;
        s_current = null;
        if (!commit || md == null || step == null)
            return;
        History h = history(md);
        // A step marked to break the chain is not pushed even if it holds entries, and all earlier
        // history is dropped.
        if (step.breakChain) {
            h.undo.clear();
            h.redo.clear();
        } else if (!step.ops.isEmpty()) {
            h.undo.push(step);
            h.redo.clear();
        } else {
            // An empty step is not pushed, the redo steps are kept, and no status change is fired.
            return;
        }
        fireStatus(md);
    }

    /** Drops the entries recorded so far by the step being recorded (its changes were reverted). */
    public static void clearCurrentOp() {
        if (s_current != null) {
            s_current.ops.clear();
            // The break mark is dropped with the entries.
            s_current.breakChain = false;
        }
    }

    /** @return how many begins are open */
    static int getDepth() {
        return s_depth;
    }

    /** Ends the begins opened after there were depth of them (left open by a failed edit). */
    static void closeTo(int depth, MerlinData md) {
        if (s_depth > depth)
            LOGGER.warning(String.format("Closing %d undo step(s) left open", s_depth - depth));
        // Each open begin is ended with commit, so the entries recorded by a failed edit are kept
        // as one step.
        while (s_depth > depth)
            end(md);
    }

    /**
     * Records an entry that undoes a change made next (or just made). Outside of begin/end the
     * entry becomes a step of its own.
     */
    public static void insertEntry(MerlinData md, UndoOp op) {
        // Entries are ignored while undoing or redoing, because the changes made then would
        // otherwise record themselves. The reverses come from perform's return values instead.
        if (s_performing || op == null)
            return;
        // Outside begin/end, each entry becomes a step of its own named "Edit", and the redo steps
        // are dropped.
        if (s_depth == 0) {
            begin(Intl.intl("Edit"));
            s_current.ops.add(op);
            end(md);
            return;
        }
        s_current.ops.add(op);
    }

    /**
     * Marks the step being recorded as one that cannot be undone: when it ends, the history
     * before it is dropped.
     */
    public static void insertEntry_breakChain(MerlinData md) {
        if (s_performing)
            return;
        // Outside a step there is nothing to mark, so the history is cleared at once.
        if (s_depth == 0) {
            clear(md);
            return;
        }
        s_current.breakChain = true;
    }

    /** Records the state of the object, to be put back on undo. */
    public static void insertUndoEntry_restore(MerlinData md, IRestorable obj) {
        insertUndoEntry_restore(md, Collections.singletonList(obj));
    }

    /** Records the state of the objects, to be put back on undo. */
    public static void insertUndoEntry_restore(MerlinData md, Collection<? extends IRestorable> objs) {
        // An empty collection records nothing.
        if (objs.isEmpty())
            return;
        insertEntry(md, new RestoreOp(objs));
    }

    /** Records the value of the property of the object, to be put back on undo. */
    public static void insertUndoEntry_propRestore(MerlinData md, ICompElement obj, Object prop) {
        insertUndoEntry_propRestore(md, Collections.singletonList(obj), prop);
    }

    /** Records the values of the property of the objects, to be put back on undo. */
    public static void insertUndoEntry_propRestore(MerlinData md, Collection<? extends ICompElement> objs, Object prop) {
        if (objs.isEmpty())
            return;
        insertEntry(md, new PropRestoreOp(objs, prop));
    }

    /** Records the selection, to be put back on undo. */
    public static void insertUndoEntry_restoreSelection(MerlinData md) {
        // A selection entry is not major: undoMajor passes over it.
        insertEntry(md, new SelectionOp(md, md.selection.getSelected(Object.class)));
    }

    /** Records that the object is about to be added to the parent: undo removes it. */
    public static void insertUndoEntry_delete(MerlinData md, Composite<?> parent, IMerlinObj obj) {
        // Unlike the collection form, this records an entry even when there is nothing to remove
        // later.
        insertEntry(md, new RemoveOp(parent, elements(Collections.singletonList(obj))));
    }

    /** Records that the objects are about to be added to the parent: undo removes them. */
    public static void insertUndoEntry_delete(MerlinData md, Composite<?> parent, Collection<? extends IMerlinObj> objs) {
        if (objs.isEmpty())
            return;
        insertEntry(md, new RemoveOp(parent, elements(objs)));
    }

    /** @return the objects as members of a group (which all objects put in groups are) */
    private static List<ICompElement> elements(Collection<? extends IMerlinObj> objs) {
        List<ICompElement> elems = new ArrayList<>(objs.size());
        for (IMerlinObj obj : objs)
            elems.add((ICompElement) obj);
        return elems;
    }

    /**
     * Records that the object is about to be inserted in the parent at ix: undo removes it, redo
     * inserts it at ix again.
     */
    public static void insertUndoEntry_deletePreserveIx(MerlinData md, Composite<?> parent, IMerlinObj obj, int ix) {
        insertEntry(md, new RemoveOp(parent, elements(Collections.singletonList(obj)), ix));
    }

    /**
     * Records that the object is about to be removed from its parent: undo inserts it again where it
     * is now.
     */
    public static void insertUndoEntry_insert(MerlinData md, IMerlinObj obj) {
        Composite<?> parent = getParentComposite(md, obj);
        // An object with no Composite parent records nothing; a warning is logged, and its removal
        // is not undoable.
        if (parent == null)
            return;
        // The index is taken now, before the removal, so undo can put the object back there.
        int ix = parent.indexOf((ICompElement) obj);
        insertEntry(md, new InsertAtOp(parent, List.of((ICompElement) obj), new int[] { ix }));
    }

    /**
     * Records that the object is about to be removed from its parent: undo adds it to the parent
     * again.
     */
    public static void insertUndoEntry_add(MerlinData md, IMerlinObj obj) {
        Composite<?> parent = getParentComposite(md, obj);
        if (parent == null)
            return;
        insertEntry(md, new AddOp(parent, List.of((ICompElement) obj)));
    }

    private static Composite<?> getParentComposite(MerlinData md, IMerlinObj obj) {
        Object parent = md.hierarchy.getParent(obj);
        if (parent instanceof Composite<?> comp && obj instanceof ICompElement)
            return comp;
        LOGGER.warning(String.format("Cannot record the removal of %s from %s", obj, parent));
        return null;
    }

    // ---- undoing --------------------------------------------------------------------------------

    /** Undoes up to count steps. */
    public static void undo(MerlinData md, int count) {
        perform(md, count, true, false);
    }

    /** Redoes up to count steps. */
    public static void redo(MerlinData md, int count) {
        perform(md, count, false, false);
    }

    /** Undoes the steps up to and including the last one that changed the model itself. */
    public static void undoMajor(MerlinData md) {
        perform(md, Integer.MAX_VALUE, true, true);
    }

    /** Redoes the steps up to and including the next one that changes the model itself. */
    public static void redoMajor(MerlinData md) {
        perform(md, Integer.MAX_VALUE, false, true);
    }

    private static void perform(MerlinData md, int count, boolean undo, boolean toMajor) {
        History h = history(md);
        BoundedStack<Step> from = undo ? h.undo : h.redo;
        BoundedStack<Step> to = undo ? h.redo : h.undo;
        // Nothing is undone or redone while a step is being recorded, so performed entries never
        // mix with recorded ones.
        if (from.isEmpty() || s_depth > 0)
            return;
        // The write lock is held over all the steps performed in one call.
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            s_performing = true;
            // With toMajor, minor steps are passed through until the first major one is performed.
            // With selection, selection, move on the stack, the next undoMajor undoes all three.
            for (int m = 0; m < count && !from.isEmpty(); ++m) {
                Step step = from.pop();
                to.push(step.perform());
                if (toMajor && step.isMajor())
                    break;
            }
        } catch (RuntimeException e) {
            // the model may be between states: the history no longer matches it
            h.undo.clear();
            h.redo.clear();
            throw e;
        } finally {
            s_performing = false;
            fireStatus(md);
        }
    }

    // ---- entries --------------------------------------------------------------------------------

    /** Puts back snapshots of objects. */
    private static final class RestoreOp implements UndoOp {
        private final List<IRestorable> d_objs;
        private final List<Object> d_states;

        RestoreOp(Collection<? extends IRestorable> objs) {
            // The snapshots are taken when the entry is made, before the change they will undo.
            d_objs = new ArrayList<>(objs);
            d_states = new ArrayList<>(d_objs.size());
            for (IRestorable obj : d_objs)
                d_states.add(obj.getRestoreObj());
        }

        @Override
        public UndoOp perform() {
            // The reverse is made first, so it snapshots the state as it is now, before the
            // restore, for redo.
            RestoreOp reverse = new RestoreOp(d_objs);
            for (int m = 0; m < d_objs.size(); ++m)
                d_objs.get(m).restoreFrom(d_states.get(m));
            return reverse;
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /** Puts back values of a property. */
    private static final class PropRestoreOp implements UndoOp {
        private final List<ICompElement> d_objs;
        private final Object d_prop;
        private final List<Object> d_vals;

        PropRestoreOp(Collection<? extends ICompElement> objs, Object prop) {
            d_objs = new ArrayList<>(objs);
            d_prop = prop;
            d_vals = new ArrayList<>(d_objs.size());
            for (ICompElement obj : d_objs)
                d_vals.add(obj.getProperty(prop));
        }

        @Override
        public UndoOp perform() {
            // Made before the values are set, so the reverse holds the current values.
            PropRestoreOp reverse = new PropRestoreOp(d_objs, d_prop);
            for (int m = 0; m < d_objs.size(); ++m) {
                Object val = d_vals.get(m);
                // an object without (a uniform value of) the property is left alone
                if (val != ICompElement.NOT_SUPPORTED && val != ICompElement.NON_UNIFORM)
                    d_objs.get(m).setProperty(d_prop, val);
            }
            return reverse;
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /** Puts back a selection. */
    private static final class SelectionOp implements UndoOp {
        private final MerlinData d_md;
        private final List<Object> d_sel;

        SelectionOp(MerlinData md, Collection<?> sel) {
            d_md = md;
            d_sel = new ArrayList<>(sel);
        }

        @Override
        public UndoOp perform() {
            // Made before the selection is set, so the reverse holds the current selection.
            SelectionOp reverse = new SelectionOp(d_md, d_md.selection.getSelected(Object.class));
            d_md.selection.set(d_sel);
            return reverse;
        }

        @Override
        public boolean isMajor() {
            return false;
        }
    }

    /**
     * Removes objects from a parent; the reverse puts them back where they were (or, with a given
     * index, inserts them there).
     */
    private static final class RemoveOp implements UndoOp {
        private final Composite<?> d_parent;
        private final List<ICompElement> d_objs;
        private final int d_ix;

        RemoveOp(Composite<?> parent, Collection<? extends ICompElement> objs) {
            this(parent, objs, -1);
        }

        RemoveOp(Composite<?> parent, Collection<? extends ICompElement> objs, int ix) {
            d_parent = parent;
            d_objs = new ArrayList<>(objs);
            d_ix = ix;
        }

        @Override
        public UndoOp perform() {
            List<ICompElement> objs = new ArrayList<>();
            List<Integer> ixs = new ArrayList<>();
            for (ICompElement obj : d_objs) {
                // Objects no longer in the parent are skipped; the others keep the index they had
                // before the removal.
                int ix = d_parent.indexOf(obj);
                if (ix >= 0) {
                    objs.add(obj);
                    ixs.add(ix);
                }
            }
            d_parent.removeAll(objs);
            // With an index given, the reverse inserts all the objects together at that index.
            // Otherwise each goes back to its own index.
            if (d_ix >= 0)
                return new InsertOp<>(d_parent, objs, d_ix);
            int[] ixArr = new int[ixs.size()];
            for (int m = 0; m < ixArr.length; ++m)
                ixArr[m] = ixs.get(m);
            return new InsertAtOp(d_parent, objs, ixArr);
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /** Inserts objects in a parent, each at its own index; the reverse removes them. */
    private static final class InsertAtOp implements UndoOp {
        private final Composite<?> d_parent;
        private final List<ICompElement> d_objs;
        private final int[] d_ixs;

        InsertAtOp(Composite<?> parent, List<ICompElement> objs, int[] ixs) {
            d_parent = parent;
            d_objs = objs;
            d_ixs = ixs;
        }

        @Override
        public UndoOp perform() {
            // inserting from the lowest index up puts every object back at its own index
            List<Integer> order = new ArrayList<>();
            for (int m = 0; m < d_objs.size(); ++m)
                order.add(m);
            // Inserting from the lowest index up keeps every object at its own index. Objects that
            // were at 2 and 5 go in at 2, then at 5; inserting at 5 first would push it to 6.
            order.sort(Comparator.comparingInt(m -> d_ixs[m]));
            for (int m : order) {
                // The index is clamped to the current member count, so a parent with fewer members
                // than before takes the object at its end.
                int ix = Math.max(0, Math.min(d_ixs[m], d_parent.getMembers().size()));
                d_parent.insert(List.of(d_objs.get(m)), ix);
            }
            return new RemoveOp(d_parent, d_objs);
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /** Inserts objects in a parent at an index; the reverse removes them. */
    public static class InsertOp<T extends ICompElement> implements UndoOp {
        private final Composite<?> d_parent;
        private final List<ICompElement> d_objs;
        private final int d_ix;

        public InsertOp(Composite<? super T> parent, Collection<? extends ICompElement> objs, int ix) {
            d_parent = parent;
            d_objs = new ArrayList<>(objs);
            d_ix = ix;
        }

        @Override
        public UndoOp perform() {
            int ix = Math.max(0, Math.min(d_ix, d_parent.getMembers().size()));
            d_parent.insert(d_objs, ix);
            // The reverse keeps the index, so redoing inserts at the same index again.
            return new RemoveOp(d_parent, d_objs, d_ix);
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /** Adds objects to a parent (at its end); the reverse removes them. */
    public static class AddOp<T extends ICompElement> implements UndoOp {
        private final Composite<?> d_parent;
        private final List<ICompElement> d_objs;

        public AddOp(Composite<? super T> parent, Collection<? extends ICompElement> objs) {
            d_parent = parent;
            d_objs = new ArrayList<>(objs);
        }

        @Override
        public UndoOp perform() {
            d_parent.addAll(d_objs);
            return new RemoveOp(d_parent, d_objs);
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /** An entry given as two functions: performing it runs the first, its reverse the second. */
    public static class CustomOp implements UndoOp {
        private final Runnable d_perform;
        private final Runnable d_reverse;

        public CustomOp(Runnable perform, Runnable reverse) {
            d_perform = perform;
            d_reverse = reverse;
        }

        @Override
        public UndoOp perform() {
            d_perform.run();
            // The reverse is the same pair with its functions swapped.
            return new CustomOp(d_reverse, d_perform);
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    // ---- user interface -------------------------------------------------------------------------

    private static final Icon UNDO_ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
    private static final Icon REDO_ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");

    /** Undoes the last change of the model (with the selection changes made after it). */
    public static final UIHook UI_HOOK_UNDO_MAJOR =
        new UndoAction(true).hook(Intl.intl("&Undo,Z,Undo the last change"), UNDO_ICON);
    /** Redoes the next change of the model. */
    public static final UIHook UI_HOOK_REDO_MAJOR =
        new UndoAction(false).hook(Intl.intl("&Redo,Y,Redo the last undone change"), REDO_ICON);

    /** The operation of the undo and redo hooks; its hook's tool tip names the step. */
    private static final class UndoAction extends AMerlinOp implements IEventObserver {
        private final boolean d_undo;
        private UIHook d_hook;
        private String d_baseDesc;

        UndoAction(boolean undo) {
            d_undo = undo;
            MerlinData md = MerlinApp.getAppData();
            if (md != null)
                md.getEvents().addObserver(this);
        }

        UIHook hook(String text, Icon icon) {
            d_hook = new UIHook(this, text, icon, 0);
            d_baseDesc = d_hook.getShortDesc();
            update(null);
            return d_hook;
        }

        @Override
        public void update(Events events) {
            MerlinData md = MerlinApp.getAppData();
            // The state and tip are recomputed only when the undo status changes or the model is
            // reset or loaded.
            if (events != null && md != null && !events.isAffected(UndoStatus.class)
                && !events.isChanged(md, MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED))
                return;
            boolean enabled = md != null && (d_undo ? canUndo(md) : canRedo(md));
            setEnabled(enabled);
            if (d_hook != null) {
                String desc = d_baseDesc;
                if (enabled) {
                    List<String> names = d_undo ? getStatus(md).getUndoNames() : getStatus(md).getRedoNames();
                    // Safe: enabled means there is at least one step, so names is never empty
                    // here.
                    desc = (d_undo ? Intl.intl("Undo") : Intl.intl("Redo")) + " " + names.get(0);
                }
                d_hook.setShortDesc(desc);
            }
        }

        @Override
        public void run(MerlinApp app, MerlinData md) {
            if (d_undo)
                undoMajor(md);
            else
                redoMajor(md);
        }
    }

    /** Undoes or redoes a given number of steps. */
    private static final class StepsOp extends AMerlinOp {
        private final boolean d_undo;
        private final int d_count;

        StepsOp(boolean undo, int count) {
            d_undo = undo;
            d_count = count;
        }

        @Override
        public void run(MerlinApp app, MerlinData md) {
            if (d_undo)
                undo(md, d_count);
            else
                redo(md, d_count);
        }
    }

    /** Fills a popup or menu with the recent steps; choosing the n-th undoes (redoes) n steps. */
    private static void addRecentItems(Component invoker, ItemSink menu, MerlinData md, boolean undo) {
        List<String> names = undo ? getStatus(md).getUndoNames() : getStatus(md).getRedoNames();
        int max = Math.min(names.size(), MAX_RECENT);
        for (int m = 0; m < max; ++m) {
            final int count = m + 1;
            JMenuItem item = new JMenuItem(String.format("%d %s", count, names.get(m)));
            // Only items 1 to 9 get a digit mnemonic.
            if (count < 10)
                item.setMnemonic('0' + count);
            // The n-th item undoes (redoes) n steps, minor ones included. The popup of a button
            // passes the button as invoker; a menu passes null and the event's component is used.
            item.addActionListener(e -> UIHook.run(invoker != null ? invoker : UIHook.getComponent(e),
                String.format("%s %d", undo ? "Undo" : "Redo", count), new StepsOp(undo, count), UIHook.OPT_LOG));
            menu.add(item);
        }
    }

    /** A menu or popup menu, whichever is being filled. */
    private interface ItemSink {
        void add(JMenuItem item);
    }

    /** the most recent steps listed */
    private static final int MAX_RECENT = 20;

    /** The menu of the recent steps that can be undone (or redone). */
    private abstract static class ARecentAction implements IEventObserver {
        private final MerlinData d_md;
        private final boolean d_undo;
        private final JMenu d_menu;

        ARecentAction(MerlinData md, boolean undo, String title) {
            d_md = md;
            d_undo = undo;
            d_menu = new JMenu(title);
            d_menu.addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent e) {
                    // The items are rebuilt each time the menu opens, so they always match the
                    // history.
                    d_menu.removeAll();
                    addRecentItems(null, d_menu::add, d_md, d_undo);
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                }
            });
            md.getEvents().addObserver(this);
            update(null);
        }

        public JMenu getMenu() {
            return d_menu;
        }

        @Override
        public void update(Events events) {
            d_menu.setEnabled(d_undo ? canUndo(d_md) : canRedo(d_md));
        }
    }

    /** The menu of the recent steps that can be undone. */
    public static class RecentUndosAction extends ARecentAction {
        public RecentUndosAction(MerlinData md) {
            super(md, true, Intl.intl("Recent Undos"));
        }
    }

    /** The menu of the recent steps that can be redone. */
    public static class RecentRedosAction extends ARecentAction {
        public RecentRedosAction(MerlinData md) {
            super(md, false, Intl.intl("Recent Redos"));
        }
    }

    /**
     * A tool bar button that undoes (redoes) the last change; pressed on its arrow it lists the
     * recent steps instead.
     */
    private abstract static class ADropdownButton extends JButton {
        private static final long serialVersionUID = 1L;
        private static final int ARROW_WIDTH = 12;
        private final MerlinData d_md;
        private final boolean d_undo;
        private boolean d_onArrow = false;

        ADropdownButton(MerlinData md, boolean undo) {
            // The button runs the shared undo or redo hook, so it is enabled exactly while that
            // hook is.
            super(undo ? UI_HOOK_UNDO_MAJOR : UI_HOOK_REDO_MAJOR);
            d_md = md;
            d_undo = undo;
            setHideActionText(true);
            setMargin(new Insets(2, 2, 2, ARROW_WIDTH));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Where the press lands decides: the right ARROW_WIDTH pixels, the space the
                    // right margin leaves, open the list.
                    d_onArrow = e.getX() >= getWidth() - ARROW_WIDTH;
                }
            });
        }

        @Override
        protected void fireActionPerformed(ActionEvent event) {
            if (d_onArrow) {
                // The flag is reset, so a later click fires the action unless it is pressed on the
                // arrow again.
                d_onArrow = false;
                JPopupMenu popup = new JPopupMenu();
                addRecentItems(this, popup::add, d_md, d_undo);
                if (popup.getComponentCount() > 0)
                    popup.show(this, 0, getHeight());
                return;
            }
            super.fireActionPerformed(event);
        }

        @Override
        protected void paintComponent(java.awt.Graphics g) {
            super.paintComponent(g);
            int x = getWidth() - ARROW_WIDTH + 2;
            int y = getHeight() / 2 - 1;
            g.setColor(isEnabled() ? getForeground() : java.awt.Color.GRAY);
            // A downward triangle 7 pixels wide and 4 high, drawn in the arrow area.
            g.fillPolygon(new int[] { x, x + 7, x + 3 }, new int[] { y, y, y + 4 }, 3);
        }
    }

    /** The tool bar's undo button. */
    public static class UndoDropdownButton extends ADropdownButton {
        private static final long serialVersionUID = 1L;

        public UndoDropdownButton(MerlinData md) {
            super(md, true);
        }
    }

    /** The tool bar's redo button. */
    public static class RedoDropdownButton extends ADropdownButton {
        private static final long serialVersionUID = 1L;

        public RedoDropdownButton(MerlinData md) {
            super(md, false);
        }
    }

    /** Keeps the number of steps kept equal to the preference. */
    public static class StackSizePrefObserver implements IEventObserver {
        public StackSizePrefObserver(MerlinApp app) {
            update(null);
            app.getData().getEvents().addObserver(this);
        }

        @Override
        public void update(Events events) {
            // Only a change of the undo stack size preference (or the first call, with null) sets
            // the size.
            if (events != null && !events.getEvents(MerlinData.class)
                                         .hasChangedObjs(MerlinPrefs.UNDO_STACK_SIZE, MerlinData.PREFS_CHANGED))
                return;
            setMaxSize(MerlinPrefs.getInt(MerlinPrefs.UNDO_STACK_SIZE));
        }
    }
}
