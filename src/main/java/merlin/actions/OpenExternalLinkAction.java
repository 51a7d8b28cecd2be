package merlin.actions;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Opens a document outside the program: a web page or a file of the installation (e.g. a manual),
 * with the system's viewer. Of several targets the first that can be opened is.
 */
public class OpenExternalLinkAction extends AMerlinOp {
    /**
     * Failures to open a target are logged here as warnings; the user only sees a dialog when
     * every target has failed.
     */
    private static final Logger LOGGER = Logger.getLogger(OpenExternalLinkAction.class.getName());

    /** What the targets are. */
    public enum Type {
        /** web addresses */
        URL,
        /** files, looked up in the program's document folders when relative */
        FILE
    }

    private final Type d_type;
    private final List<String> d_targets;

    public OpenExternalLinkAction(Type type, String... targets) {
        d_type = type;
        d_targets = Collections.unmodifiableList(Arrays.asList(targets));
    }

    /** @return the targets, in the order they are tried */
    public Collection<String> getTargets() {
        return d_targets;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // Targets are tried in order and the first that opens ends the search. With no targets,
        // the error dialog is shown with an empty list.
        for (String target : d_targets) {
            if (open(app, target))
                return;
        }
        // This is reached only when every target has failed, so the message names all of them.
        JOptionPane.showMessageDialog(app != null ? app.getActiveFrame() : null,
            String.format(Intl.intl("Could not open %s"), String.join(", ", d_targets)),
            Intl.intl("Open Link"), JOptionPane.ERROR_MESSAGE);
    }

    private boolean open(MerlinApp app, String target) {
        if (!Desktop.isDesktopSupported())
            return false;
        Desktop desktop = Desktop.getDesktop();
        try {
            if (d_type == Type.URL) {
                if (!desktop.isSupported(Desktop.Action.BROWSE))
                    return false;
                desktop.browse(new URI(target));
                return true;
            }
            File f = new File(target);
            // A relative path is looked up in the program's document folders. Without an app it
            // stays relative to the working directory.
            if (!f.isAbsolute() && app != null)
                f = app.getDocPaths().find(target);
            // The lookup may return null. Null or missing files count as failure, so the next
            // target is tried.
            if (f == null || !f.exists() || !desktop.isSupported(Desktop.Action.OPEN))
                return false;
            desktop.open(f);
            return true;
        } catch (IOException | URISyntaxException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not open " + target, e);
            return false;
        }
    }
}
