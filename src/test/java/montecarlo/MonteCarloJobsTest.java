package montecarlo;

import static inferno.TestSimJobsTest.runMain;
import static inferno.TestSimJobsTest.writeModel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A simulation list of two variations, laid out as the editor writes it (paths relative to the
 * list's folder), run by the simulator, then its results table and its clean-up. */
class MonteCarloJobsTest {
    @TempDir
    Path dir;

    @Test
    void simulateProcessAndClean() throws Exception {
        Path mc = Files.createDirectories(dir.resolve("mc"));
        writeModel(mc.resolve("mc_Default_1.pth").toFile(), 3);
        writeModel(mc.resolve("mc_Default_2.pth").toFile(), 2);
        Path list = mc.resolve("mc_simulations.json");
        Files.writeString(list, """
                {"runningScenarios": {"Default": {"variations": [
                  {"inputFile": "mc_Default_1.pth", "resultsFile": "mc_Default_1/mc_Default_1.pfr"},
                  {"inputFile": "mc_Default_2.pth", "resultsFile": "mc_Default_2/mc_Default_2.pfr"}]}},
                 "availableScenarios": {}}""");

        runMain(dir.toFile(), "inferno.TestSim", list.toString());
        for (int v = 1; v <= 2; v++)
            assertTrue(Files.isRegularFile(mc.resolve("mc_Default_" + v + "/mc_Default_" + v + "_summary.txt")));

        runMain(dir.toFile(), "montecarlo.ProcessResults", list.toString());
        List<String> rows = Files.readAllLines(mc.resolve("mc_montecarlo_completion_times.csv"));
        assertEquals("Case;Min;Max;Avg-SD;Avg+SD;Avg;SD", rows.get(0));
        assertEquals(List.of("mc_Default_1.pth", "mc_Default_2.pth", "ALL"),
                rows.stream().skip(1).filter(r -> !r.isBlank()).map(r -> r.split(";")[0]).toList());
        for (String row : rows.subList(1, 4)) {
            String[] c = row.split(";");
            double min = Double.parseDouble(c[1].replace(',', '.')), max = Double.parseDouble(c[2].replace(',', '.'));
            assertTrue(min > 3 && min <= max && max < 60, row);
        }

        Files.writeString(mc.resolve("old.pth"), "stale");
        Files.createDirectories(mc.resolve("old"));
        Files.writeString(mc.resolve("old/old_summary.txt"), "stale");
        runMain(dir.toFile(), "montecarlo.CleanResults", list.toString());
        assertFalse(Files.exists(mc.resolve("old.pth")));
        assertFalse(Files.exists(mc.resolve("old")));
        for (int v = 1; v <= 2; v++) {
            assertTrue(Files.isRegularFile(mc.resolve("mc_Default_" + v + ".pth")));
            assertTrue(Files.isRegularFile(mc.resolve("mc_Default_" + v + "/mc_Default_" + v + "_summary.txt")));
        }
    }

    /** A scenario's variations two folders below the list, as with several scenarios, the first
     * not yet simulated: the report lists the second, and cleaning keeps both. */
    @Test
    void processAndCleanVariationsTwoFoldersDown() throws Exception {
        Path sc = Files.createDirectories(dir.resolve("m/m_S1/m_S1_2"));
        Files.writeString(sc.resolve("m_S1_2_summary.txt"), """
                Completion Times for All Occupants (s):
                 Min: 4.0
                 Max: 9.0
                 Average: 6.0
                 StdDev: 1.0
                Travel Distances for All Occupants (m):
                 Min: 5.0
                 Max: 8.0
                 Average: 6.5
                 StdDev: 1.0
                """);
        for (int v = 1; v <= 2; v++)
            Files.writeString(dir.resolve("m/m_S1/m_S1_" + v + ".pth"), "model");
        Path list = dir.resolve("m_simulations.json");
        Files.writeString(list, """
                {"runningScenarios": {"S1": {"variations": [
                  {"inputFile": "m/m_S1/m_S1_1.pth", "resultsFile": "m/m_S1/m_S1_1/m_S1_1.pfr"},
                  {"inputFile": "m/m_S1/m_S1_2.pth", "resultsFile": "m/m_S1/m_S1_2/m_S1_2.pfr"}]}},
                 "availableScenarios": {}}""");

        runMain(dir.toFile(), "montecarlo.ProcessResults", list.toString());
        List<String> rows = Files.readAllLines(dir.resolve("m/m_S1/m_S1_montecarlo_completion_times.csv"));
        assertEquals(List.of("m_S1_2.pth", "ALL"),
                rows.stream().skip(1).filter(r -> !r.isBlank()).map(r -> r.split(";")[0]).toList());

        runMain(dir.toFile(), "montecarlo.CleanResults", list.toString());
        assertTrue(Files.isRegularFile(dir.resolve("m/m_S1/m_S1_1.pth")));
        assertTrue(Files.isRegularFile(sc.resolve("m_S1_2_summary.txt")));
    }
}
