package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;

/**
 * Selects the objects causing errors of one level, within the selection or the whole model when
 * nothing is selected.
 */
public class SelectInvalidObjs extends AMerlinOp implements IEventObserver {
    public static final UIHook CRITICAL_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.CRITICAL), Intl.intl("Select Errors"));
    public static final UIHook MODERATE_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.MODERATE), Intl.intl("Select Warnings"));
    
    private final SimError.Level d_level;
    
    public SelectInvalidObjs(SimError.Level level) {
        d_level = level;
        
        // Watches every selection change, because any object type can carry errors.
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    private static boolean isValid(MerlinApp app, MerlinData md, Object obj, SimError.Level level) {
        if (!(obj instanceof IMerlinObj))
            return true;  // The tree root, etc. are always valid

        Stream<? extends SimError> errors = app.getErrors().streamDeepErrors(obj);
        // A null level means errors of any level make the object invalid.
        if (level == null)
            return errors.findAny().isEmpty();

        return errors.noneMatch((err) -> err.level == level);
    }

    @Override
    public void update(Events events) {
        // Enabled when the selection (or the whole model, if nothing is selected) has errors of this level
        MerlinApp app = MerlinApp.getApp();
        MerlinData md = app.getData();
        if (!md.selection.isEmpty()) {
            boolean valid = true;
            Set<Object> sel = md.selection.getSelected(Object.class);
            for (Object selObj : sel) {
                if (!isValid(app, md, selObj, d_level)) {
                    valid = false;
                    break;
                }
            }
            setEnabled(!valid);
        }
        else {
            // With nothing selected, the whole model is checked as a single object.
            setEnabled(!isValid(app, md, md, d_level));
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // Get invalid leaves
        var invalidObjs = new ArrayList<>();
        Set<Object> sel = md.selection.getSelected(Object.class);
        // The model itself stands in for an empty selection, matching update.
        if (sel.isEmpty())
            collectInvalidLeaves(app, md, Arrays.asList(md), invalidObjs, d_level);
        else
            collectInvalidLeaves(app, md, sel, invalidObjs, d_level);
        
        // Select them
        if (!invalidObjs.isEmpty()) {
            try (var lock = md.lockWrite()) {
                Undo.begin(d_level == SimError.Level.CRITICAL ? Intl.intl("Select Errors") : Intl.intl("Select Warnings"));
                Undo.insertUndoEntry_restoreSelection(md);
    
                md.selection.set(invalidObjs);
                
                Undo.end(md);
            }
        }
    }

    /**
     * Collect the objects causing errors of the given level within a collection of objects
     * @param objs the objects whose errors are examined
     * @param invalidObjs the causing objects are stored here
     * @param level the error level to match, or {@code null} for any level
     */
    private static void collectInvalidLeaves(MerlinApp app, MerlinData md, Collection<?> objs, List<Object> invalidObjs, SimError.Level level) {
        objs.forEach((obj) -> app.getErrors().streamDeepErrors(obj)
                .filter(level == null ? Predicates.<SimError>alwaysTrue() : (err) -> err.level == level)
                .forEach((err) -> invalidObjs.addAll(err.causeObjs)));
    }
}
