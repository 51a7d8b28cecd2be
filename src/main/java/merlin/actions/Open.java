package merlin.actions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Opens a model file (.pth) in place of the current model.
 */
public class Open extends AMerlinOp {
    private static final Logger LOGGER = Logger.getLogger(Open.class.getName());

    public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.intl("&Open...,O,Open Model"),
                                                    UIHook.loadIcon("thunderheadeng/gui/graphics/Open16.gif"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // Cancelling the save prompt leaves the current model open.
        if (!app.promptSaveIfModified())
            return;
        guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
            Intl.intl("Open Model"), false, true, false, FileFilters.EXT_FILTER_PATHFINDER);
        chooser.setParent(app.getActiveFrame());
        File f = chooser.showOpenDialog();
        if (f == null)
            return;
        // The folder is remembered even if reading then fails, so the next dialog starts there.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        open(app, md, f.getPath());
    }

    /**
     * Reads the model in the file and makes it the model of the application. A file that cannot be
     * read leaves the current model as it was and is reported to the user (when there is one).
     *
     * @return whether the model was opened
     */
    public static boolean open(MerlinApp app, MerlinData md, String filename) {
        // Made absolute so the stored filename and the recent-files entry do not depend on the
        // working directory.
        File file = new File(filename).getAbsoluteFile();
        MerlinData loaded;
        WarningReport<Warning> warnings;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // The progress callback runs each task at once, on this thread, with no progress
            // shown.
            MerlinOIS ois = new MerlinOIS(in, false, file.getPath(), (progress, task) -> task.run());
            // A newer file is still read; the user is only warned.
            if (ois.isNewer()) {
                String msg = String.format(Intl.intl("%s was saved by a newer version (file version %d) and may not open correctly."),
                                           file.getName(), ois.getVersion());
                LOGGER.warning(msg);
                if (app != null)
                    JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Newer File Version"), JOptionPane.WARNING_MESSAGE);
            }
            MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
            // Only files older than VER_0104 ask this, and only when there is a user.
            if (app != null && ois.getVersion() < MerlinIO.Version.VER_0104.num) {
                decisions.pre104UseNewDefaults = () -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                    Intl.intl("This model was made by an older version. Use the current default values for parameters it does not define?"),
                    Intl.intl("Older Model"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
            }
            // Read into a separate model, so any failure up to here leaves md as it was.
            loaded = ois.readModel(decisions);
            warnings = ois.getWarnings();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            // Runtime exceptions are caught as well, so malformed contents are reported like
            // unreadable files.
            LOGGER.log(Level.SEVERE, "Could not open " + file, e);
            if (app != null)
                guiUtil.showError(app, Intl.intl("Open Error"), String.format(Intl.intl("Could not open %s"), file.getPath()), e);
            return false;
        }

        // Swapped in under the write lock, so no reader sees a half-loaded model.
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            md.loadFrom(loaded);
            md.filename = file.getPath();
            md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
        }
        md.backup.setFilename(md.filename);
        // The previous model's undo history is cleared once the new model is in.
        Undo.clear(md);

        if (app != null) {
            app.getMruMenu().addFile(file.getPath());
            // Warnings are shown only after the model is in place.
            if (!warnings.isEmpty()) {
                new WarningDlg<>(app.getActiveFrame(), Intl.intl("Open Warning"),
                                 String.format(Intl.intl("%s was opened with changes."), file.getName()), warnings).doModal();
            }
        }
        return true;
    }
}
