package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.io.FileUtil;

import inferno.TestSimJobsTest;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import merlin.data.MeasurementRegionObj;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.geometry.AABox;

/** The time histories a run writes, as the editor's plots read them. */
class TimeHistoryPlotsTest {
    @TempDir
    Path dir;

    /** A model with two measurement regions, one over each room, run by the simulator: the plot of measurement regions
     * reads density, speed, specific flow and seek speed (the editor's default) of each over time. */
    @Test
    void measurementRegionsArePlotted() throws Exception {
        File pth = dir.resolve("regions.pth").toFile();
        // Three occupants are placed in A.
        TestSimJobsTest.writeModel(pth, 3, m -> {
            m.md.regions.add(new MeasurementRegionObj(new AABox(0, 0, 0, 5, 5, 3), "A"));
            m.md.regions.add(new MeasurementRegionObj(new AABox(5, 0, 0, 10, 5, 3), "B"));
        });
        TestSimJobsTest.runMain(dir.toFile(), "inferno.TestSim", pth.getPath());
        TimeHistoryPlots.History h = TimeHistoryPlots.History.read(FileUtil.getRegionsFn(dir.resolve("regions").toFile(), "regions"), false);
        assertEquals(List.of("A Density (pers/m²)", "A Speed (m/s)", "A Specific Flow (pers/s/m)", "A Seek Speed (m/s)",
                "B Density (pers/m²)", "B Speed (m/s)", "B Specific Flow (pers/s/m)", "B Seek Speed (m/s)"), h.names);
        // three occupants standing in A's 25 m² at the start, no one in B (no speed)
        assertEquals(List.of(0.12, 0.0, 0.0, 0.0, 0.0, Double.NaN, 0.0, Double.NaN), h.values.stream().map(v -> v[0]).toList());
        boolean inB = false;
        for (int r = 0; r < h.times.size(); r++) {
            // Columns 4, 5 and 6 are B's density, speed and specific flow.
            double density = h.values.get(4)[r], speed = h.values.get(5)[r];
            inB |= density > 0;
            // Whenever B holds anyone, the walkers there are moving, and specific flow equals
            // density times speed within 0.002.
            assertTrue(density == 0 || speed > 0.5 && Math.abs(density * speed - h.values.get(6)[r]) < 0.002, "row " + r);
        }
        // Without this check, a run in which no one reached B would pass the loop with nothing
        // tested.
        assertTrue(inB);
    }
}
