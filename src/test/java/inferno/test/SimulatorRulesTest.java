package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The simulator's rules, each through one problem of the nightly suite, run as the suite runs it:
 * elevators, crowds meeting in a door, the locally quickest exit, one-way doors, sources, door wait
 * times, room capacity with waiting occupants, movement groups, paths past door jambs, queues at counters;
 * and that a problem run again repeats its results. */
class SimulatorRulesTest {
    @TempDir
    File dir;

    @ParameterizedTest
    @ValueSource(strings = { "Elevators/one_trip", "Elevators/two_trips", "StuckDoorQueues/both_sides$",
            "TwoOptions/near_and_far", "OnewayDoors/inward_ignored", "Sources/door_source", "DoorWaitTime/three_occs_10s",
            "ComponentCapacity/capacity_4", "MovementGroups/grouped", "SideRoom/rooms_along_corridor",
            "DynamicQueuing/three_counters$" })
    void problemPasses(String id) {
        SIUS.getInstance();
        EnglishUS.getInstance();
        List<Prob.Result> results = ITestSuite.run(new NightlyTests(), dir, List.of(Pattern.compile("^" + id)));
        assertEquals(1, results.size());
        assertTrue(results.get(0).passed(), results.get(0).toString());
    }

    /** A problem run twice (a source's occupants placed at random) gives the same occupants' output. */
    @Test
    void runsRepeat() throws Exception {
        SIUS.getInstance();
        EnglishUS.getInstance();
        List<Pattern> id = List.of(Pattern.compile("^Sources/room_source"));
        ITestSuite.run(new NightlyTests(), new File(dir, "a"), id);
        ITestSuite.run(new NightlyTests(), new File(dir, "b"), id);
        String csv = "Sources/room_source/room_source_occupants.csv";
        assertEquals(-1, Files.mismatch(new File(dir, "a/" + csv).toPath(), new File(dir, "b/" + csv).toPath()), "the runs differ");
    }
}
