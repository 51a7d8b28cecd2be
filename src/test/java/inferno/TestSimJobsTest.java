package inferno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.io.FileUtil;

import inferno.io.SnapshotReader;
import inferno.sim.Engine;
import inferno.test.ProbModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.io.MerlinIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;

/** The simulator and the converter run as a user runs them: their main in a JVM of its own
 * (TestSim ends with System.exit). */
public class TestSimJobsTest {
    @TempDir
    Path dir;

    /** Two rooms joined by a door, an exit on the far wall, occupants in the first room. */
    public static void writeModel(File pth, int occupants) throws Exception {
        // The empty consumer leaves the base model unchanged.
        writeModel(pth, occupants, m -> {
        });
    }

    /** The model of {@link #writeModel(File, int)} with the changes more makes. */
    public static void writeModel(File pth, int occupants, Consumer<ProbModel> more) throws Exception {
        MerlinData md = new MerlinData(false);
        // The model is built in a ui call while holding the write lock.
        md.ui(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                ProbModel m = new ProbModel(md);
                m.room("A", 0, 0, 5, 5);
                m.room("B", 5, 0, 10, 5);
                m.door("AB", 5, 2, 5, 3);
                m.door("Exit", 10, 2, 10, 3);
                m.occs("occ", occupants, 1, 1, 4, 4);
                more.accept(m);
            }
        });
        // Searches and topology are updated in a second ui call, after the write lock is released
        // and before the model is written.
        md.ui(() -> {
            md.updateSearches();
            md.updateTopology();
        });
        MerlinIO.writeModel(pth, md);
    }

    /** Runs main of the class in a new JVM in the folder cwd, with a line on its standard input;
     * checks that it ends with status 0 and returns what it printed. */
    public static String runMain(File cwd, String cls, String... args) throws Exception {
        // The child uses this JVM's java binary and class path, so it sees the same classes.
        // Headless mode lets AWT-using code start without a display.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), cls));
        cmd.addAll(List.of(args));
        // Output goes to a file rather than a pipe, so a child that prints a lot cannot block on a
        // full pipe.
        File log = File.createTempFile("main", ".log");
        log.deleteOnExit();
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).redirectOutput(log).start();
        // A main that reads a line from standard input gets one, then end of input.
        p.getOutputStream().write("\n".getBytes());
        p.getOutputStream().close();
        boolean ended = p.waitFor(180, TimeUnit.SECONDS);
        // This kills a child still running after 180 s. ended is tested first, so exitValue is
        // never asked of a live process.
        p.destroyForcibly();
        String out = Files.readString(log.toPath());
        assertTrue(ended && p.exitValue() == 0, cls + " failed:\n" + out);
        return out;
    }

    /** All three occupants exited at a plausible time, by the summary and the occupants CSV (a row
     * per occupant still in the model every second). */
    static double assertAllExited(File outDir, String root) throws Exception {
        String summary = Files.readString(FileUtil.getSummaryFn(outDir, root).toPath());
        // DOTALL lets .* cross lines. The summary must report exactly 3 occupants, and group 1
        // takes the maximum completion time.
        Matcher m = Pattern.compile("Total Occupants:\\s+3\\s.*Completion Times for All Occupants \\(s\\):"
                + "\\s+Min:\\s+\\S+.*?\\s+Max:\\s+([0-9.]+)", Pattern.DOTALL).matcher(summary);
        assertTrue(m.find(), summary);
        double tEnd = Double.parseDouble(m.group(1));
        assertTrue(tEnd > 3 && tEnd < 60, summary);
        // the results file names the run's files beside it
        assertTrue(Files.readString(FileUtil.getResultsFn(outDir, root).toPath()).contains("MeshFile=" + root + ".txt"));
        List<String> rows = Files.readAllLines(FileUtil.getOccsFn(outDir, root).toPath());
        // skip(1) drops the header; the third column holds the occupant name.
        assertEquals(Set.of("occ1", "occ2", "occ3"),
                rows.stream().skip(1).map(r -> r.split(",")[2]).collect(Collectors.toSet()));
        // The first column of the last row is its time. Rows come every second while anyone
        // remains, so the last exit lies within a second after it; 1.01 allows for rounding.
        double tLast = Double.parseDouble(rows.get(rows.size() - 1).split(",")[0]);
        assertTrue(tLast <= tEnd && tEnd < tLast + 1.01, tLast + " / " + tEnd);
        return tEnd;
    }

    @Test
    void pthAndConvertedTxtRunToCompletion() throws Exception {
        File pth = dir.resolve("two.pth").toFile();
        writeModel(pth, 3);
        // Output for a .pth goes to a folder named after it (dir/two); for the .txt below it goes
        // beside the file.
        runMain(dir.toFile(), "inferno.TestSim", pth.getPath());
        double tEnd = assertAllExited(dir.resolve("two").toFile(), "two");

        File txtDir = dir.resolve("txt").toFile();
        runMain(dir.toFile(), "inferno.PthToTxt", pth.getPath(), new File(txtDir, "two.txt").getPath());
        File txt = new File(txtDir, "two.txt");
        assertTrue(txt.isFile());
        runMain(dir.toFile(), "inferno.TestSim", txt.getPath());
        // The converted model must give exactly the same exit time.
        assertEquals(tEnd, assertAllExited(txtDir, "two"));
    }

    /** Writes fire data (a Smokeview file and one PLOT3D grid of 2x2x2 points) over the first room, 3 m high: soot
     * visibility 1 m, CO, CO2, O2 volume fractions and temperature. */
    private void writeFireData() throws Exception {
        ByteArrayOutputStream xyz = new ByteArrayOutputStream(), q = new ByteArrayOutputStream();
        record(xyz, buf(3).putInt(2).putInt(2).putInt(2));
        ByteBuffer pts = buf(32);
        // k walks x by bit 0, y by bit 1 and z by bit 2. That gives corners at x 0 or 5, y 0 or 5
        // and z 0 or 3, covering room A up to 3 m.
        for (int c = 0; c < 3; c++)
            for (int k = 0; k < 8; k++)
                pts.putFloat((float) (c == 0 ? 5 * (k & 1) : c == 1 ? 5 * (k >> 1 & 1) : 3 * (k >> 2)));
        // One blanking int per point follows the three coordinate blocks.
        for (int k = 0; k < 8; k++)
            pts.putInt(1);
        record(xyz, pts);
        record(q, buf(3).putInt(2).putInt(2).putInt(2));
        // The q file's four-float header, left as zeros.
        record(q, buf(4));
        // 5 quantities × 8 points = 40 floats, one quantity after another, in the order the
        // Smokeview file lists them.
        ByteBuffer vals = buf(40);
        for (float v : new float[] { 1, 0.001f, 0.01f, 0.18f, 40 })
            for (int k = 0; k < 8; k++)
                vals.putFloat(v);
        record(q, vals);
        Files.write(dir.resolve("fire.xyz"), xyz.toByteArray());
        Files.write(dir.resolve("fire.q"), q.toByteArray());
        // Each quantity entry is three lines: label, short name and unit. The short name and unit
        // become the CSV column headers checked below.
        StringBuilder smv = new StringBuilder("XYZ 1\n fire.xyz\nPL3D 0.0 1\n fire.q\n");
        for (String quantity : new String[] { "SOOT VISIBILITY\n vis\n m", "CARBON MONOXIDE VOLUME FRACTION\n X_CO\n mol/mol",
                "CARBON DIOXIDE VOLUME FRACTION\n X_CO2\n mol/mol", "OXYGEN VOLUME FRACTION\n X_O2\n mol/mol", "TEMPERATURE\n temp\n C" })
            smv.append(' ').append(quantity).append('\n');
        Files.writeString(dir.resolve("fire.smv"), smv);
    }

    /** Writes a Fortran unformatted record: length, data, length. */
    private static void record(ByteArrayOutputStream out, ByteBuffer data) {
        // limit() is the full byte size because the buffer is never flipped, and array() writes
        // the whole backing array.
        byte[] len = buf(1).putInt(data.limit()).array();
        out.writeBytes(len);
        out.writeBytes(data.array());
        out.writeBytes(len);
    }

    private static ByteBuffer buf(int values) {
        // Native byte order, as unformatted Fortran output on this machine has.
        return ByteBuffer.allocate(4 * values).order(ByteOrder.nativeOrder());
    }

    /** With fire data of 1 m visibility over the first room only, the profile's speed in smoke (its default curve) slows
     * the occupants there and only there; the occupant output carries what the data gives at each occupant. */
    @Test
    void smokeSlowsWhereTheFireDataIs() throws Exception {
        File clear = dir.resolve("clear.pth").toFile(), smoke = dir.resolve("smoke.pth").toFile();
        writeModel(clear, 3);
        writeModel(smoke, 3, m -> {
            // Only this model reads the fire data; the clear model is the same layout without it,
            // the baseline.
            m.md.simParams.set(SimParams.SMV_DATA_ENABLE, true);
            m.md.simParams.set(SimParams.SMV_DATA_FILE_NAME, "fire.smv");
        });
        writeFireData();
        runMain(dir.toFile(), "inferno.TestSim", clear.getPath());
        runMain(dir.toFile(), "inferno.TestSim", smoke.getPath());
        // about 2.5 m at 0.4 m/s instead of 1.19 m/s: some 4 s more; slowed in the second room too (no data there) it
        // would be 20 s more
        double slower = assertAllExited(dir.resolve("smoke").toFile(), "smoke") - assertAllExited(dir.resolve("clear").toFile(), "clear");
        assertTrue(slower > 2 && slower < 10, "" + slower);
        List<String> rows = Files.readAllLines(FileUtil.getOccsFn(dir.resolve("smoke").toFile(), "smoke").toPath());
        assertTrue(rows.get(0).endsWith(",vis (m),X_CO (mol/mol),X_CO2 (mol/mol),X_O2 (mol/mol),temp (C),OBSTRUCTED,FED"), rows.get(0));
        // Row 4 is the first row at 1 s (header plus three rows at 0 s). It carries the constant
        // grid values vis 1, CO 0.001, CO2 0.01, O2 0.18 and 40 °C, with OBSTRUCTED 0.
        assertTrue(rows.get(4).startsWith("1.000,") && rows.get(4).contains(",1.000,0.001,0.010,0.180,40.000,0.000,"), rows.get(4));
    }

    /** The settings of the interpersonal distance and congestion outputs, as the editor sets them, reach the
     * simulator. */
    @Test
    void outputSettingsTakeEffect() throws Exception {
        File pth = dir.resolve("out.pth").toFile();
        writeModel(pth, 3, m -> {
            m.md.simParams.set(SimParams.WRITE_SOCIAL_DISTANCE, true);
            m.md.simParams.set(SimParams.SOCIAL_DISTANCE, new UnitDouble(1, SI.METER));
            m.md.simParams.set(SimParams.LOW_SPEED_THRESHOLD, new UnitDouble(10, SI.METER.divide(SI.SECOND)));
        });
        runMain(dir.toFile(), "inferno.TestSim", pth.getPath());
        File out = dir.resolve("out").toFile();
        // 0.6 m apart in a row: the middle one has two within 1 m, the others one
        List<String> rows = Files.readAllLines(FileUtil.getSuffixFn(out, "out", FileUtil.SUFFIX_SD_TRANSIENT).toPath());
        assertEquals(List.of("Time (s),ID,Name,Contacts", "0.000,0,occ1,1", "0.000,1,occ2,2", "0.000,2,occ3,1"), rows.subList(0, 4));
        rows = Files.readAllLines(FileUtil.getSuffixFn(out, "out", FileUtil.SUFFIX_SD_ACCUMULATED).toPath());
        // Row 2 is occ2 at time 0, before any exposure has accumulated.
        assertEquals("0.000,1,occ2,0.000", rows.get(2));
        // By the last row some exposure has accumulated.
        assertTrue(Double.parseDouble(rows.get(rows.size() - 1).split(",")[3]) > 0, rows.get(rows.size() - 1));
        // slower than 10 m/s all the time: in congestion from the first step on
        for (String row : Files.readAllLines(FileUtil.getOccsFn(out, "out").toPath()))
            if (row.startsWith("2.000,"))
                assertTrue(row.contains(",1,1.975"), row);
    }

    /** A stopped run leaves its stuck list, and the full run after it removes it; resumed from its first
     * snapshot as the editor's Resume opens it, the run writes the same rows as the whole run, each once. */
    @Test
    void resumedRunAndStuckList() throws Exception {
        File pth = dir.resolve("two.pth").toFile(), out = dir.resolve("two").toFile();
        File stuck = FileUtil.getSuffixFn(out, "two", FileUtil.SUFFIX_STUCK);
        // Snapshots are taken every 3 s.
        Consumer<ProbModel> snapshots = m -> m.md.simParams.set(SimParams.DT_SNAPSHOT, new UnitDouble(3, SI.SECOND));
        // The first run stops at 3 s with occupants still inside, so it leaves a stuck list.
        writeModel(pth, 3, snapshots.andThen(m -> {
            m.md.simParams.set(SimParams.RUNTIME_MAX_FLAG, true);
            m.md.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(3, SI.SECOND));
        }));
        runMain(dir.toFile(), "inferno.TestSim", pth.getPath());
        assertTrue(stuck.exists());
        // The model is rewritten without the time limit; the full run must remove the stuck list.
        writeModel(pth, 3, snapshots);
        runMain(dir.toFile(), "inferno.TestSim", pth.getPath());
        assertAllExited(out, "two");
        assertFalse(stuck.exists());
        // The whole run's CSVs are read now, before the resumed run rewrites them.
        List<File> csvs = List.of(FileUtil.getDoorsFn(out, "two"), FileUtil.getNodesFn(out, "two"), FileUtil.getOccsFn(out, "two"));
        List<List<String>> whole = new ArrayList<>();
        for (File csv : csvs)
            whole.add(Files.readAllLines(csv.toPath()));

        SimOutputDir outDir = ScenarioUtil.getOutputDir(pth.getPath(), "Default", 1, 0, 1);
        Engine engine = SnapshotReader.openSnapshot(outDir.current.getSnapshotFile().toFile(),
                SnapshotReader.getSnapshots(outDir).get(0), true);
        engine.run(new TeciProps());
        engine.waitUntilFinished(100);
        for (int m = 0; m < csvs.size(); m++)
            assertEquals(whole.get(m), Files.readAllLines(csvs.get(m).toPath()), csvs.get(m).getName());
    }
}
