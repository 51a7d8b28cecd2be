package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.DoorDir;
import inferno.elevator.ElevatorModel;
import inferno.sim.DoorQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.AssistedEvacTeam;
import merlin.data.SimParams;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import thunderheadeng.units.UnitDouble;

/** The simulator's rules, each through one problem of the nightly suite, run as the suite runs it:
 * elevators, crowds meeting in a door, the locally quickest exit, one-way doors, sources, door wait
 * times, room capacity with waiting occupants, movement groups, paths past door jambs, queues at counters, door
 * flow by width (a divided door against a single one; narrow doors and large occupants); and that a problem run
 * again repeats its results. */
class SimulatorRulesTest {
    @TempDir
    File dir;

    @ParameterizedTest
    @ValueSource(strings = { "Elevators/one_trip", "Elevators/two_trips", "StuckDoorQueues/both_sides$",
            "TwoOptions/near_and_far", "OnewayDoors/inward_ignored", "Sources/door_source", "DoorWaitTime/three_occs_10s",
            "ComponentCapacity/capacity_4", "MovementGroups/grouped", "SideRoom/rooms_along_corridor",
            "DynamicQueuing/three_counters$", "DividedDoorRevised/two_halves", "DividedDoorRevised/whole",
            "MixedSizes/small_and_large", "NarrowDoor2/single_file" })
    void problemPasses(String id) {
        SIUS.getInstance();
        EnglishUS.getInstance();
        List<Prob.Result> results = ITestSuite.run(new NightlyTests(), dir, List.of(Pattern.compile("^" + id)));
        assertEquals(1, results.size());
        assertTrue(results.get(0).passed(), results.get(0).toString());
    }

    /** The door settings of the simulation parameters reach the doors (steering without door queues): a
     * 1 m door with a boundary layer of 0.25 m passes 1.32 pers/s/m through 0.5 m, and with the flow at
     * high density calculated (the default), after a crossing from a room packed at 3.5 pers/m² the next
     * one waits for the SFPE specific flow (1 - aD) k D of that density. */
    @Test
    void doorSettingsReachTheDoors() {
        SIUS.getInstance();
        EnglishUS.getInstance();
        double flow = 1.32 * 0.5, fs = (1 - 0.266 * 3.5) * 1.40 * 3.5 / 1.32;
        Prob prob = new Prob("Rules", "door_flow", m -> {
            m.room("Room", 0, 0, 4, 4);
            m.door("Exit", 4, 1.5, 4, 2.5);
            m.occs("P", 56, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 4, 4, 0.53);
        }, Prob.that("door flows", kb -> {
            DoorQueue q = Prob.findNode(kb, "Exit").doorQueue;
            q.crossed(kb.getAllAgentsEver().get(0), DoorDir.TO_1, 0);
            return Math.abs(q.getNominalFlowrate(kb, DoorDir.TO_1) - flow) < 1e-9
                    && Math.abs(q.getTimeUntilFree(0) - 1 / (flow * fs)) < 1e-6;
        })).maxTime(0.1).tweak(Tweaks.model(md -> md.simParams.set(SimParams.DOOR_BOUNDARY_LAYER, new UnitDouble(0.25, SI.METER))));
        Prob.Result result = prob.run(dir);
        assertTrue(result.passed(), result.toString());
    }

    /** An assistant escorting a client through an inner door crosses it as a walker does: the door
     * counts it, as it counts the client (the assistant came in through it too). */
    @Test
    void escortCrossesDoors() {
        SIUS.getInstance();
        EnglishUS.getInstance();
        Prob prob = new Prob("Rules", "escort", m -> {
            m.room("Ward", 0, 0, 6, 6);
            m.room("Hall", 6, 0, 12, 6);
            m.door("Ward Door", 6, 2.5, 6, 3.5);
            m.door("Exit", 12, 2.5, 12, 3.5);
            AssistedEvacTeam team = new AssistedEvacTeam();
            team.setName("Team");
            m.md.assistedEvacTeams.add(team);
            OccProfile client = m.profile("Client");
            ProbModel.setFlag(client, OccProfile.PROP_REQUIRES_ASSISTANCE, true);
            m.occ("Client", client, m.behavior("Wait", new WaitForAssistance(Set.of(team)), new GotoExits()), 2, 3);
            m.occ("Nurse", m.defProfile(), m.behavior("Help", new AssistOccupants(team), new GotoExits()), 10, 3);
        }, Prob.allCompleted(2), Prob.usage("Ward Door", 3, 3));
        Prob.Result result = prob.run(dir);
        assertTrue(result.passed(), result.toString());
    }

    /** An assistant nearer the client takes over the spot that a farther one (30 m off) reserved first
     * and has not reached yet: the client is out before the farther one could have come. */
    @Test
    void nearerAssistantTakesOver() {
        SIUS.getInstance();
        EnglishUS.getInstance();
        Prob prob = new Prob("Rules", "nearer_assistant", m -> {
            m.room("Ward", 0, 0, 6, 6);
            m.room("Hall", 6, 0, 40, 6);
            m.door("Ward Door", 6, 2.5, 6, 3.5);
            m.door("Exit", 0, 2.5, 0, 3.5);
            AssistedEvacTeam team = new AssistedEvacTeam();
            team.setName("Team");
            m.md.assistedEvacTeams.add(team);
            OccProfile client = m.profile("Client");
            ProbModel.setFlag(client, OccProfile.PROP_REQUIRES_ASSISTANCE, true);
            Behavior help = m.behavior("Help", new AssistOccupants(team), new GotoExits());
            m.occ("Far", m.defProfile(), help, 38, 3);
            m.occ("Near", m.defProfile(), help, 4, 3);
            m.occ("Client", client, m.behavior("Wait", new WaitForAssistance(Set.of(team)), new GotoExits()), 2, 3);
        }, Prob.allCompleted(3), Prob.occTime("Client", 0, 15));
        Prob.Result result = prob.run(dir);
        assertTrue(result.passed(), result.toString());
    }

    /** An occupant whose step ends exactly on an exit's door line leaves then: at 1.25 m/s from the
     * start (no acceleration), steps of 1/32 m take it from 1 m before the exit out at 0.8 s. */
    @Test
    void exitReachedOnAStep() {
        SIUS.getInstance();
        EnglishUS.getInstance();
        Prob prob = new Prob("Rules", "exit_on_step", m -> {
            m.room("Hall", 0, 0, 10, 2);
            m.door("Exit", 0, 0.5, 0, 1.5);
            OccProfile walker = m.profile("Walker", 1.25);
            walker.setProperty(OccProfile.PROP_ACCEL_TIME, ProbModel.secs(0));
            m.occ("P", walker, m.gotoExits(), 1, 1);
        }, Prob.occTime("P", 0.8 - 1e-6, 0.8 + 1e-6)).maxTime(10);
        Prob.Result result = prob.run(dir);
        assertTrue(result.passed(), result.toString());
    }

    /** An elevator that nobody calls stays ready at its discharge level, and its status says so. */
    @Test
    void readyElevatorReportsWhereItWaits() {
        SIUS.getInstance();
        EnglishUS.getInstance();
        Prob prob = new Prob("Rules", "ready_elevator", m -> {
            m.room("Lobby", 0.0, 0, 0, 10, 6);
            m.door("Exit", 0.0, 0, 2.5, 0, 3.5);
            m.room("Upper", 4.0, 0, 0, 10, 6);
            m.elevator("Car", ProbModel.rect(10, 2, 12.5, 4), new double[] { 10, 2.4, 10, 3.6 }, 0.0, 4.0);
            m.occ("P", m.defProfile(), m.gotoExits(), 2, 3);
        }, Prob.that("status of the waiting car", kb -> {
            ElevatorModel.ElevatorStatus status = kb.getElevatorModel().getElevatorStatus(0);
            return status.state.equals("ready") && Math.abs(status.pt.z) < 1e-6;
        }));
        Prob.Result result = prob.run(dir);
        assertTrue(result.passed(), result.toString());
    }

    /** An occupant waiting at a waypoint it reached keeps within the waypoint's arrival radius (2 m)
     * of it: it stays where it arrived and does not walk on to the point itself. */
    @Test
    void waitingOccupantStaysWithinWaypointRadius() {
        SIUS.getInstance();
        EnglishUS.getInstance();
        Prob prob = new Prob("Rules", "waypoint_radius", m -> {
            EgressRoom room = m.room("Hall", 0, 0, 12, 4);
            m.door("Exit", 12, 1.5, 12, 2.5);
            GotoWaypoint waypoint = new GotoWaypoint("Mark", new Point3d(8, 2, 0), room, new Vector3d(0, 0, 1),
                    ProbModel.m(2));
            m.occ("P", m.defProfile(), m.behavior("Mark", waypoint, new Wait(ProbModel.secs(30)), new GotoExits()), 1, 2);
        }, Prob.that("waits 2 m from the point", kb -> {
            Point3d pos = Prob.findAgent(kb, "P").getPos();
            return Math.abs(pos.distance(new Point3d(8, 2, pos.z)) - 2) < 0.2;
        })).maxTime(20);
        Prob.Result result = prob.run(dir);
        assertTrue(result.passed(), result.toString());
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
