package merlin.mv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.io.FileUtil;

import inferno.TestSimJobsTest;
import inferno.test.ProbModel;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.NewBehavior;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.gui.QueueChooser;
import merlin.io.MerlinIO;
import merlin.mv.gui.behaviors.ANewBehaviorActionPnl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.DropDownButton;

/** A behavior made with New Behavior and Go to Queue from the Add Action list, its queue chosen
 * in the action's properties, sends its occupants through the queue and out. The editor runs in a
 * JVM of its own, behind its licence check. */
public class AddActionTest {
    @TempDir
    Path dir;

    @Test
    void newBehaviorWithGotoQueueSendsOccupantsThroughQueueAndOut() throws Exception {
        File pth = dir.resolve("queue.pth").toFile(), log = dir.resolve("editor.log").toFile();
        // Same class path, with native libraries from target/lib; stdout and stderr both go to
        // editor.log, which is shown if the build fails.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + Path.of("target", "lib").toAbsolutePath(), "-cp", System.getProperty("java.class.path"),
                AddActionTest.class.getName(), pth.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        // At most 120 s. ended is tested first because exitValue throws while the process is still
        // running, and destroyForcibly ends one that has not exited.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended && p.exitValue() == 0 && pth.isFile(), Files.readString(log.toPath()));
        // Runs the simulator on the written file; its results are written under dir/queue.
        TestSimJobsTest.runMain(dir.toFile(), "inferno.TestSim", pth.getPath());
        String summary = Files.readString(FileUtil.getSummaryFn(dir.resolve("queue").toFile(), "queue").toPath());
        // Two occupants, and a largest time from 10.0 to 59.9 s on a line starting with "P".
        assertTrue(summary.matches("(?s).*Total Occupants:\\s+2\\s.*Max:\\s+(1\\d|[2-5]\\d)\\.\\d \"P.*"), summary);
        assertFalse(summary.contains("Did not Complete"), summary);
    }

    /** Builds the model in the editor and writes it to args[0]. */
    public static void main(String[] args) {
        // The editor's windows would keep the JVM running, so System.exit ends it: 0 only once the
        // file is written, and 1 after any throwable's stack trace has gone to the log.
        try {
            build(args[0]);
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void build(String pth) throws Exception {
        MerlinApp[] app = new MerlinApp[1];
        SwingUtilities.invokeAndWait(() -> {
            app[0] = new MerlinApp(new String[0]);
            app[0].getMainFrame().setVisible(true);
        });
        Thread.sleep(3000); // the licence check refuses: its activation dialog is up from here on
        MerlinData md = app[0].getData();
        ModelView mv = app[0].getModelView();
        QueueObject queue = new QueueObject("Counter Queue");
        SwingUtilities.invokeAndWait(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                ProbModel m = new ProbModel(md);
                EgressRoom room = m.room("Room", 0, 0, 14, 10);
                m.door("Exit", 14, 0.5, 14, 1.5);
                Vector3d up = new Vector3d(0, 0, 1);
                // Service and path nodes each take the room they stand in and an upward normal.
                queue.add(new QueueService("Counter", new Point3d(6, 9, 0), ProbModel.secs(5), room, up));
                QueuePath path = new QueuePath("Line");
                // Head, at y 8, is next to the counter at y 9; Tail is at y 3.
                path.addAll(List.of(new QueuePathNode("Head", new Point3d(6, 8, 0), room, up),
                        new QueuePathNode("Tail", new Point3d(6, 3, 0), room, up)));
                queue.add(path);
                md.queues.add(queue);
            }
            // In the same event task, but after the write lock has been released.
            md.updateSearches();
            md.updateTopology();
            // The new behavior is read from the selection below, after a 500 ms wait for the
            // editor.
            NewBehavior.MENU_HOOK.run(null);
        });
        Thread.sleep(500);
        Behavior behavior = md.selection.getSelected(Behavior.class).iterator().next();
        SwingUtilities.invokeAndWait(() -> {
            // Go to Queue is picked from the Add Action list, and create adds the action the tool
            // panel is editing.
            for (Action action : find(mv.getSelectionEditor(), DropDownButton.class).getActions())
                if ("Go to Queue".equals(action.getValue(Action.NAME)))
                    action.actionPerformed(null);
            ((ANewBehaviorActionPnl<?>) mv.getToolPropsPanel().getEditor()).create();
        });
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> {
            // Choosing the queue in the showing QueueChooser sets the action's queue.
            find(mv.getSelectionEditor(), QueueChooser.class).setValue(Set.of(queue));
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                ProbModel m = new ProbModel(md);
                // The occupants are given the behavior only after its queue has been chosen.
                m.occ("P1", m.defProfile(), behavior, 1, 1);
                m.occ("P2", m.defProfile(), behavior, 2, 1);
            }
            md.updateSearches();
            md.updateTopology();
        });
        // Written from this thread once the last event task has returned.
        MerlinIO.writeModel(pth, md);
    }

    /**
     * Only showing components match, so hidden panels are passed over; the search is depth-first
     * and gives the first match, or null.
     */
    private static <T> T find(Container c, Class<T> cls) {
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k) && k.isShowing())
                return cls.cast(k);
            T t = k instanceof Container kc ? find(kc, cls) : null;
            if (t != null)
                return t;
        }
        return null;
    }
}
