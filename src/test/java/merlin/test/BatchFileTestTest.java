package merlin.test;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import common.io.FileUtil;

import inferno.TestSimJobsTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiInputDlg;

/** The batch runner in a JVM of its own under the display (it ends with System.exit): as a user
 * starts it, with the licence refused, and behind the licence check. */
public class BatchFileTestTest {
    @TempDir
    Path dir;

    /** Started as a user starts it: only the activation dialog shows, and its Quit ends the program. */
    @Test
    void withoutLicenceOnlyTheActivationDialogShows() throws Exception {
        String out = run("user");
        assertTrue(out.contains("dialogs: [Licence Activation]"), out);
    }

    /** Behind the check, its run (on a thread as main starts it) simulates every model of a list of
     * three and ends. */
    @Test
    void behindTheCheckEveryModelOfTheListIsSimulated() throws Exception {
        StringBuilder list = new StringBuilder();
        for (int m = 1; m <= 3; m++) {
            Files.createDirectories(dir.resolve("m" + m));
            TestSimJobsTest.writeModel(dir.resolve("m" + m + "/m" + m + "_steering.pth").toFile(), m + 1);
            list.append("100 m").append(m).append('\n');
        }
        Files.writeString(dir.resolve("list.txt"), list);
        String out = run("behind", dir.resolve("list.txt").toString());
        for (int m = 1; m <= 3; m++)
            assertTrue(FileUtil.getSummaryFn(dir.resolve("m" + m + "/m" + m + "_steering").toFile(), "m" + m + "_steering").isFile(), out);
    }

    /** A model beside the list and one in a subfolder: clearing old outputs keeps the list and the
     * subfolder, and both models are simulated. */
    @Test
    void modelsBesideTheListAndInASubfolderAreBothSimulated() throws Exception {
        Files.createDirectories(dir.resolve("b/m1"));
        TestSimJobsTest.writeModel(dir.resolve("b/m1/m1_steering.pth").toFile(), 2);
        TestSimJobsTest.writeModel(dir.resolve("b/m2_steering.pth").toFile(), 3);
        Files.writeString(dir.resolve("b/list.txt"), "100 m1\n100 m2\n");
        String out = run("behind", dir.resolve("b/list.txt").toString());
        assertTrue(Files.isRegularFile(dir.resolve("b/list.txt")), out);
        for (int m = 1; m <= 2; m++)
            assertTrue(FileUtil.getSummaryFn(dir.resolve((m == 1 ? "b/m1/" : "b/") + "m" + m + "_steering").toFile(), "m" + m + "_steering").isFile(), out);
    }

    /** Runs main below in a new JVM; checks that it ends with status 0 and returns what it printed. */
    private String run(String... args) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File log = dir.resolve("run.log").toFile();
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + new File("target/lib").getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
                BatchFileTestTest.class.getName());
        pb.command().addAll(List.of(args));
        pb.environment().put("APPDATA", dir.resolve("appdata").toString());
        Process p = pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(150, TimeUnit.SECONDS);
        p.destroyForcibly();
        String out = Files.readString(log.toPath());
        assertTrue(ended && p.exitValue() == 0, out);
        return out;
    }

    /**
     * "user": starts BatchFileTest's main and, once the activation dialog has been up for a while,
     * prints the dialogs showing and presses Quit. "behind LIST": loads BatchFileTest (its MerlinApp
     * shows the activation dialog), then runs its run on a thread of its own, answering its file
     * chooser with LIST, its other questions with OK or Yes.
     */
    public static void main(String[] a) throws Exception {
        boolean user = a[0].equals("user");
        long[] upSince = { 0 };
        Thread driver = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(300);
                    SwingUtilities.invokeAndWait(() -> {
                        StringBuilder dialogs = new StringBuilder();
                        for (Window w : Window.getWindows()) {
                            if (!w.isShowing() || !(w instanceof Dialog d))
                                continue;
                            dialogs.append('[').append(d.getTitle()).append(']');
                            JFileChooser fc = user ? null : find(d, JFileChooser.class);
                            JOptionPane op = user ? null : find(d, JOptionPane.class);
                            if (fc != null) {
                                fc.setSelectedFile(new File(a[1]));
                                fc.approveSelection();
                            } else if (op != null) {
                                op.setValue(JOptionPane.YES_OPTION);
                            } else if (!user && w instanceof guiInputDlg<?> in) {
                                in.getButton(guiDialog.OK).doClick();
                            } else if (d.getTitle().equals("Licence Activation") && upSince[0] == 0) {
                                upSince[0] = System.currentTimeMillis();
                            }
                        }
                        if (user && upSince[0] > 0 && System.currentTimeMillis() - upSince[0] > 3000) {
                            System.out.println("dialogs: " + dialogs);
                            for (Window w : Window.getWindows())
                                if (w.isShowing() && w instanceof guiDialog d && d.getTitle().equals("Licence Activation"))
                                    d.getButton(guiDialog.CLOSE).doClick();
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
        driver.setDaemon(true);
        driver.start();
        if (user) {
            BatchFileTest.main(new String[0]);
        } else {
            Class.forName(BatchFileTest.class.getName());
            while (upSince[0] == 0)
                Thread.sleep(100);
            Method run = BatchFileTest.class.getDeclaredMethod("run", String[].class);
            run.setAccessible(true);
            run.invoke(null, (Object) new String[0]);
        }
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                return type.cast(k);
            T found = k instanceof Container cc ? find(cc, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
