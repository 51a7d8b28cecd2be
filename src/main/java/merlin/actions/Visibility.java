package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * Shows and hides objects of the model: sets their own visibility flags (through their entry
 * points).
 */
public class Visibility {

    private Visibility() {}

    /**
     * Shows some objects and hides others in one change. Objects whose flag already has the
     * wanted value, and objects that are no model components, are left alone.
     *
     * @param md the model
     * @param toShow the objects to show
     * @param toHide the objects to hide
     * @param undoable whether the change is recorded for undo (within an undo step)
     * @return whether any object changed
     */
    public static boolean setVisibility(MerlinData md, Collection<?> toShow, Collection<?> toHide, boolean undoable) {
        // An object listed in both collections ends up in only one list, because its flag is
        // either true or false; it gets flipped.
        List<ICompElement> show = getChanging(toShow, true);
        List<ICompElement> hide = getChanging(toHide, false);
        if (show.isEmpty() && hide.isEmpty())
            return false;
        if (undoable) {
            List<ICompElement> changing = new ArrayList<>(show);
            changing.addAll(hide);
            // Recorded before any flag changes so the undo entry holds the old values.
            Undo.insertUndoEntry_propRestore(md, changing, MerlinData.VISIBILITY);
        }
        // one update for the whole change
        md.pauseUpdates();
        try {
            for (ICompElement obj : show)
                setVisible(md, obj, true);
            for (ICompElement obj : hide)
                setVisible(md, obj, false);
        } finally {
            // Resumed in finally so a failing entry point cannot leave updates paused.
            md.resumeUpdates();
        }
        return true;
    }

    /** The components among objs whose own visibility flag differs from visible. */
    private static List<ICompElement> getChanging(Collection<?> objs, boolean visible) {
        List<ICompElement> changing = new ArrayList<>();
        if (objs == null)
            return changing;
        for (Object o : objs) {
            if (!(o instanceof ICompElement obj))
                continue;
            Object val = obj.getProperty(MerlinData.VISIBILITY);
            // Objects whose flag is missing or not a Boolean are skipped rather than treated as
            // hidden.
            if (val instanceof Boolean && (Boolean) val != visible)
                changing.add(obj);
        }
        return changing;
    }

    private static void setVisible(MerlinData md, ICompElement obj, boolean visible) {
        EntryPoint<ICompElement> ep = EntryPointFactory.get(obj);
        ep.setVisible(md, obj, visible);
    }
}
