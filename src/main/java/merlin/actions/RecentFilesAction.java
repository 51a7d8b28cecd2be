package merlin.actions;

import java.io.File;
import java.util.Properties;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.MRUMenu;

/**
 * The menu of the recently opened and saved models; choosing one opens it.
 */
public class RecentFilesAction {
    /** the key prefix of the list in the application's properties */
    public static final String PROP_PREFIX = "RecentFiles.";
    /** the most files listed */
    public static final int MAX_FILES = 8;

    private final MerlinData d_md;
    private final MRUMenu d_menu;

    public RecentFilesAction(MerlinData md, Properties props) {
        d_md = md;
        // The menu holds at most MAX_FILES entries and calls open with the chosen path.
        d_menu = new MRUMenu(Intl.intl("Recent Files"), MAX_FILES, this::open);
        d_menu.load(props, PROP_PREFIX);
    }

    public MRUMenu getMenu() {
        return d_menu;
    }

    /** Keeps the list in the properties. */
    public void store(Properties props) {
        d_menu.store(props, PROP_PREFIX);
    }

    private void open(String path) {
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
                // A file that has gone is reported and taken off the menu, so it isn't offered
                // again.
                if (!new File(path).isFile()) {
                    JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("%s no longer exists."), path),
                                                  Intl.intl("Open Recent File"), JOptionPane.WARNING_MESSAGE);
                    d_menu.removeFile(path);
                    return;
                }
                // If the user cancels the save prompt, nothing is opened. The file opens into the
                // data given at construction, not into md.
                if (app.promptSaveIfModified())
                    Open.open(app, d_md, path);
            }
        };
        // The open is logged with its path, and the dialog is parented to the active frame when
        // there is an app.
        UIHook.run(MerlinApp.getApp() != null ? MerlinApp.getApp().getActiveFrame() : null,
                   "RecentFilesAction.open: " + path, op, UIHook.OPT_LOG);
    }
}
