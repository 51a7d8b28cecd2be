package inferno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.io.FileUtil;

import inferno.io.SnapshotReader;
import inferno.sim.Engine;
import inferno.test.Prob;
import inferno.test.ProbModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.io.MerlinIO;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;

/** The simulator and the converter run as a user runs them: their main in a JVM of its own
 * (TestSim ends with System.exit). */
public class TestSimJobsTest {
    @TempDir
    Path dir;

    /** Two rooms joined by a door, an exit on the far wall, occupants in the first room. */
    public static void writeModel(File pth, int occupants) throws Exception {
        MerlinData md = new MerlinData(false);
        md.ui(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                ProbModel m = new ProbModel(md);
                m.room("A", 0, 0, 5, 5);
                m.room("B", 5, 0, 10, 5);
                m.door("AB", 5, 2, 5, 3);
                m.door("Exit", 10, 2, 10, 3);
                m.occs("occ", occupants, 1, 1, 4, 4);
            }
        });
        md.ui(() -> {
            md.updateSearches();
            md.updateTopology();
        });
        MerlinIO.writeModel(pth, md);
    }

    /** Runs main of the class in a new JVM in the folder cwd, with a line on its standard input;
     * checks that it ends with status 0 and returns what it printed. */
    public static String runMain(File cwd, String cls, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), cls));
        cmd.addAll(List.of(args));
        File log = File.createTempFile("main", ".log");
        log.deleteOnExit();
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).redirectOutput(log).start();
        p.getOutputStream().write("\n".getBytes());
        p.getOutputStream().close();
        boolean ended = p.waitFor(180, TimeUnit.SECONDS);
        p.destroyForcibly();
        String out = Files.readString(log.toPath());
        assertTrue(ended && p.exitValue() == 0, cls + " failed:\n" + out);
        return out;
    }

    /** All three occupants exited at a plausible time, by the summary and the occupants CSV (a row
     * per occupant still in the model every second). */
    static double assertAllExited(File outDir, String root) throws Exception {
        String summary = Files.readString(FileUtil.getSummaryFn(outDir, root).toPath());
        Matcher m = Pattern.compile("Total Occupants:\\s+3\\s.*Completion Times for All Occupants \\(s\\):"
                + "\\s+Min:\\s+\\S+.*?\\s+Max:\\s+([0-9.]+)", Pattern.DOTALL).matcher(summary);
        assertTrue(m.find(), summary);
        double tEnd = Double.parseDouble(m.group(1));
        assertTrue(tEnd > 3 && tEnd < 60, summary);
        // the results file names the run's files beside it
        assertTrue(Files.readString(FileUtil.getResultsFn(outDir, root).toPath()).contains("MeshFile=" + root + ".txt"));
        List<String> rows = Files.readAllLines(FileUtil.getOccsFn(outDir, root).toPath());
        assertEquals(Set.of("occ1", "occ2", "occ3"),
                rows.stream().skip(1).map(r -> r.split(",")[2]).collect(Collectors.toSet()));
        double tLast = Double.parseDouble(rows.get(rows.size() - 1).split(",")[0]);
        assertTrue(tLast <= tEnd && tEnd < tLast + 1.01, tLast + " / " + tEnd);
        return tEnd;
    }

    @Test
    void pthAndConvertedTxtRunToCompletion() throws Exception {
        File pth = dir.resolve("two.pth").toFile();
        writeModel(pth, 3);
        runMain(dir.toFile(), "inferno.TestSim", pth.getPath());
        double tEnd = assertAllExited(dir.resolve("two").toFile(), "two");

        File txtDir = dir.resolve("txt").toFile();
        runMain(dir.toFile(), "inferno.PthToTxt", pth.getPath(), new File(txtDir, "two.txt").getPath());
        File txt = new File(txtDir, "two.txt");
        assertTrue(txt.isFile());
        runMain(dir.toFile(), "inferno.TestSim", txt.getPath());
        assertEquals(tEnd, assertAllExited(txtDir, "two"));
    }

    /** A stopped run leaves its stuck list, and the full run after it removes it; resumed from its first
     * snapshot as the editor's Resume opens it, the run writes the same rows as the whole run, each once. */
    @Test
    void resumedRunAndStuckList() throws Exception {
        SIUS.getInstance();
        EnglishUS.getInstance();
        Prob.IModel model = m -> {
            m.room("A", 0, 0, 6, 6);
            m.door("Exit", 6, 2.5, 6, 3.5);
            m.occs("occ", 10, 1, 1, 5, 5);
            m.md.simParams.set(SimParams.DT_SNAPSHOT, new UnitDouble(3, SI.SECOND));
        };
        File out = dir.resolve("Resume/crowd").toFile(), stuck = FileUtil.getSuffixFn(out, "crowd", FileUtil.SUFFIX_STUCK);
        new Prob("Resume", "crowd", model).maxTime(3).run(dir.toFile());
        assertTrue(stuck.exists());
        assertTrue(new Prob("Resume", "crowd", model, Prob.allCompleted(10)).run(dir.toFile()).passed());
        assertFalse(stuck.exists());
        List<File> csvs = List.of(FileUtil.getDoorsFn(out, "crowd"), FileUtil.getNodesFn(out, "crowd"), FileUtil.getOccsFn(out, "crowd"));
        List<List<String>> whole = new ArrayList<>();
        for (File csv : csvs)
            whole.add(Files.readAllLines(csv.toPath()));

        SimOutputDir outDir = ScenarioUtil.getOutputDir(dir.resolve("Resume/crowd.pth").toString(), "Default", 1, 0, 1);
        Engine engine = SnapshotReader.openSnapshot(outDir.current.getSnapshotFile().toFile(),
                SnapshotReader.getSnapshots(outDir).get(0), true);
        engine.run(new TeciProps());
        engine.waitUntilFinished(100);
        for (int m = 0; m < csvs.size(); m++)
            assertEquals(whole.get(m), Files.readAllLines(csvs.get(m).toPath()), csvs.get(m).getName());
    }
}
