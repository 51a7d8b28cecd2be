package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Starts a new, empty model (after offering to save the current one).
 */
public class New extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new New(), Intl.intl("&New,N,New Model"),
                                                    UIHook.loadIcon("thunderheadeng/gui/graphics/New16.gif"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // A null app skips the prompt; otherwise a cancelled prompt keeps the current model.
        if (app != null && !app.promptSaveIfModified())
            return;
        newModel(app, md);
    }

    /** Empties the model: no objects, no file, no undo history. */
    public static void newModel(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            md.reset();
        }
        md.backup.setFilename(null);
        // Cleared after the reset so undo cannot bring back objects of the discarded model.
        Undo.clear(md);
    }
}
