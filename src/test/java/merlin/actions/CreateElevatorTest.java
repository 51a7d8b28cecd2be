package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.io.FileUtil;

import inferno.TestSimJobsTest;
import inferno.test.ProbModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.gui.NewElevatorDlg;
import merlin.io.MerlinIO;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.units.UnitDouble;

/** New Elevator over three floors, with a delay set for the top floor as the Level Data dialog
 * sets it: the simulator takes the occupants of both upper floors down. */
class CreateElevatorTest {
    @TempDir
    Path dir;

    @Test
    void elevatorWithDelayedFloorTakesEveryoneDown() throws Exception {
        MerlinData md = new MerlinData(false);
        md.setInitialUnitSystem(SIUS.getInstance());
        // An array lets the lambdas hand the shafts out to the rest of the test.
        EgressRoom[] shafts = new EgressRoom[3];
        md.ui(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                ProbModel m = new ProbModel(md);
                m.room("Lobby", 0.0, 0, 0, 10, 6);
                m.door("Exit", 0.0, 0, 2.5, 0, 3.5);
                Behavior ride = m.behavior("Ride", new GotoElevators(Set.of()), new GotoExits());
                // Level 0 is the lobby with the exit. Levels 1 and 2 sit at 4 m and 8 m with one
                // occupant each. Every level gets a shaft room at x 10 to 12.5, entered by a door
                // at x = 10.
                for (int n = 0; n < 3; n++) {
                    if (n > 0) {
                        m.room("Floor" + n, 4.0 * n, 0, 0, 10, 6);
                        m.occ("P" + n, m.defProfile(), ride, 5, 3, 4.0 * n);
                    }
                    shafts[n] = m.room("Shaft" + n, 4.0 * n, 10, 2, 12.5, 4);
                    m.door("Shaft Door" + n, 4.0 * n, 10, 2.4, 10, 3.6);
                }
            }
        });
        md.ui(() -> {
            // Searches and topology are brought up to date before the dialog loads, so the
            // elevator is built on the finished geometry.
            md.updateSearches();
            md.updateTopology();
            NewElevatorDlg dlg = new NewElevatorDlg(null, md);
            dlg.load(md, "Car", shafts[0]);
            Elevator car = CreateElevator.create(md, dlg, shafts[0]);
            // One floor level per shaft room.
            assertEquals(3, car.getFloorLevelMap().size());
            // The top floor is the one with the highest working Z, at 8 m.
            Floor top = md.floors.getMembers(Floor.class).stream()
                .max(Comparator.comparing((Floor f) -> f.getWorkingZ().getValue(SI.METER))).orElseThrow();
            UnitDouble half = new UnitDouble(3.5, SI.SECOND);
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                car.setLevelData(Map.of(top, new Elevator.LevelData(half, half, new UnitDouble(2, SI.SECOND))));
            }
            // The car's changed level data needs searches and topology brought up to date again
            // before the model is written.
            md.updateSearches();
            md.updateTopology();
        });
        Path pth = dir.resolve("elevator.pth");
        MerlinIO.writeModel(pth.toFile(), md);
        TestSimJobsTest.runMain(dir.toFile(), "inferno.TestSim", pth.toString());
        String summary = Files.readString(FileUtil.getSummaryFn(dir.resolve("elevator").toFile(), "elevator").toPath());
        // Both upper-floor occupants are counted, and none is left incomplete.
        assertTrue(summary.matches("(?s).*Total Occupants:\\s+2\\s.*"), summary);
        assertFalse(summary.contains("Did not Complete"), summary);
    }
}
