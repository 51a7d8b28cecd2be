package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.FileFilters;

/**
 * Saves the model to its file (asking for one when it has none).
 */
public class Save extends AMerlinOp {
    private static final Logger LOGGER = Logger.getLogger(Save.class.getName());

    public static final UIHook UI_HOOK = new UIHook(new Save(), Intl.intl("&Save,S,Save Model"),
                                                    UIHook.loadIcon("thunderheadeng/gui/graphics/Save16.gif"));

    /** the extension of model files */
    public static final String EXT = ".pth";

    @Override
    public void run(MerlinApp app, MerlinData md) {
        saveToFile(app, md, false);
    }

    /**
     * Writes the model to a file: its own unless saveAs (or it has none), else one the user
     * chooses, which becomes the model's file.
     *
     * @return whether the model was saved (false if the user cancelled or writing failed)
     */
    public static boolean saveToFile(MerlinApp app, MerlinData md, boolean saveAs) {
        String filename = md.filename;
        // The dialog is shown for Save As, or when the model has never been saved.
        if (saveAs || filename == null) {
            File initial = filename != null ? new File(filename) : null;
            guiJFXFileChooser chooser = new guiJFXFileChooser(
                initial != null ? initial.getName() : Intl.intl("untitled") + EXT,
                initial != null ? initial.getParent() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                saveAs ? Intl.intl("Save Model As") : Intl.intl("Save Model"), false, false, true,
                FileFilters.EXT_FILTER_PATHFINDER);
            chooser.setParent(app.getActiveFrame());
            File f = chooser.showSaveDialog();
            if (f == null)
                return false;
            // The extension is checked case-insensitively. "plan" becomes "plan.pth", while
            // "plan.PTH" is kept as it is.
            if (!f.getName().toLowerCase().endsWith(EXT))
                f = new File(f.getPath() + EXT);
            // The chosen folder becomes the default for later open and save dialogs.
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
            filename = f.getAbsolutePath();
        }
        return save(app, md, filename);
    }

    /** Writes the model to the file, which becomes the model's file. */
    public static boolean save(MerlinApp app, MerlinData md, String filename) {
        try {
            MerlinIO.writeModel(filename, md);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Could not save " + filename, e);
            // Without an app, for example when headless, the failure is only logged.
            if (app != null)
                guiUtil.showError(app, Intl.intl("Save Error"), String.format(Intl.intl("Could not save %s"), filename), e);
            return false;
        }
        // The model's file and modified flag change only after a successful write, so a failed
        // save leaves the model marked modified.
        md.filename = filename;
        md.modified = false;
        md.backup.setFilename(filename);
        md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED, MerlinData.MODEL_SAVED);
        // The saved file goes to the top of the recent files menu.
        if (app != null)
            app.getMruMenu().addFile(filename);
        return true;
    }
}
