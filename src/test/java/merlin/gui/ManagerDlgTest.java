package merlin.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.test.ProbModel;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.EditObjects;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.guiTextField;

/** Edit Profiles: a profile edited and then deleted before its edits are applied takes the edits
 * with it; the profile listed after it (A, B, C: B deleted) keeps its own. The editor runs in a JVM of its own, behind
 * its licence check. */
public class ManagerDlgTest {
    @TempDir
    Path dir;

    @Test
    void deletedProfileTakesItsUnappliedEdits() throws Exception {
        File log = dir.resolve("editor.log").toFile();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + Path.of("target", "lib").toAbsolutePath(), "-cp", System.getProperty("java.class.path"),
                ManagerDlgTest.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended && p.exitValue() == 0, Files.readString(log.toPath()));
    }

    /** Deletes profile B with an edited description; ends with 0 when profile C keeps its own. */
    public static void main(String[] args) throws Exception {
        MerlinApp[] app = new MerlinApp[1];
        SwingUtilities.invokeAndWait(() -> {
            app[0] = new MerlinApp(new String[0]);
            app[0].getMainFrame().setVisible(true);
        });
        Thread.sleep(3000); // the licence check refuses: its activation dialog is up from here on
        MerlinData md = app[0].getData();
        OccProfile[] prof = new OccProfile[2];
        SwingUtilities.invokeAndWait(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                ProbModel m = new ProbModel(md);
                m.profile("A");
                prof[0] = m.profile("B");
                prof[1] = m.profile("C");
            }
            MerlinPrefs.set(MerlinPrefs.LIST_EDITORS_PROMPT_TO_SAVE, false); // edits are applied without asking
        });
        SwingUtilities.invokeLater(() -> EditObjects.UI_HOOK_PROFILE.run(null));
        ProfilesDlg dlg = null;
        for (int i = 0; i < 50 && dlg == null; i++) {
            Thread.sleep(200);
            for (Window w : Window.getWindows())
                if (w instanceof ProfilesDlg d && w.isShowing())
                    dlg = d;
        }
        ProfilesDlg profiles = dlg;
        SwingUtilities.invokeAndWait(() -> {
            profiles.getList().select(prof[0]);
            MonteCarloOccFilterPnlTest.find(profiles, guiTextField.class, f -> f.isEditable()).setText("edited");
        });
        SwingUtilities.invokeLater(() -> MonteCarloOccFilterPnlTest.find(profiles, AbstractButton.class, b -> "Delete...".equals(b.getText())).doClick());
        for (int i = 0; i < 50 && md.hierarchy.getParent(prof[0]) != null; i++) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog q && "Confirm Delete".equals(q.getTitle()))
                        MonteCarloOccFilterPnlTest.find(q, AbstractButton.class, b -> "Yes".equals(b.getText())).doClick();
            });
        }
        Thread.sleep(500);
        String desc = prof[1].getProperty(OccProfile.PROP_DESC);
        System.out.println("B deleted: " + (md.hierarchy.getParent(prof[0]) == null) + ", C's description: \"" + desc + "\"");
        System.exit(md.hierarchy.getParent(prof[0]) == null && "".equals(desc) ? 0 : 1);
    }
}
