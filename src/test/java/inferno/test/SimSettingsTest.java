package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.io.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.SimParams;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.tag.Tag;
import merlin.data.value.ConstVariant;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Predicates;

/** The Simulation Parameters that only the simulator acts on reach it as a run of a .pth model takes
 * them (InfernoUtil.mkInfernoParam): each, changed, changes a small run as its description says. */
class SimSettingsTest {
    @TempDir
    File dir;

    private Prob.Result run(String name, Prob.IModel model, Prob.ICheck... checks) {
        // Each run writes under dir/Settings/<name>, which the nodes file read at the end relies
        // on.
        Prob.Result r = new Prob("Settings", name, model, checks).run(dir);
        assertTrue(r.passed(), r.toString());
        return r;
    }

    /** An occupant looking for a tagged occupant in a room 10 m x 5 m with an exit east. */
    private static void seeker(ProbModel m, Tag tag) {
        m.md.tags.add(tag);
        m.room("Room", 0, 0, 10, 5);
        m.door("Exit", 10, 2, 10, 3);
        GotoOcc go = new GotoOcc();
        go.set(GotoOcc.PROP_GOTO_TAGS, Set.of(tag));
        // With no tagged occupant found, the seeker waits instead of moving to its next action.
        go.set(GotoOcc.PROP_NO_OCCUPANTS, GotoOcc.TargetNotFound.WAIT);
        m.occ("Seeker", m.defProfile(), m.behavior("Find", go, new GotoExits()), 1, 1);
    }

    @Test
    void settingsTakeEffect() throws Exception {
        SIUS.getInstance();
        // default trigger idle time 60 s: waiting for no one, the seeker takes the trigger out within it
        run("idle_time", m -> {
            m.md.simParams.set(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME, ProbModel.s(60));
            seeker(m, new Tag("Nobody"));
            Attractor trig = new Attractor("Trigger");
            trig.set(Attractor.LOCATION, new Point3d(5, 2.5, 0));
            trig.set(Attractor.AWARENESS, Attractor.Awareness.ROOM_ONLY);
            // Susceptibility is ignored and influence is 100 %, so the trigger takes every
            // occupant aware of it, after 2 s and only within its room.
            trig.set(Attractor.IGNORE_OCC_SUSC, Boolean.TRUE);
            trig.set(Attractor.AWARENESS_TIME, ProbModel.s(2));
            trig.set(Attractor.ATTR_INFLUENCE, new ConstVariant<>(new UnitDouble(100, NonSI.PERCENT)));
            trig.set(Attractor.BEHAVIOR, m.behavior("Out", new GotoExits()));
            m.md.attractors.add(trig);
            m.room("Back", -3, 0, 0, 5);
            m.door("Back Door", 0, 2, 0, 3);
            // Late waits 100 s, longer than the seeker's 12 to 75 s window, so the run lasts past
            // the seeker's exit.
            m.occ("Late", m.defProfile(), m.behavior("Late", new Wait(ProbModel.secs(100)), new GotoExits()), -1.5, 2.5);
        }, Prob.occTime("Seeker", 12, 75));
        // Goto Occupant search interval 10 s: the guide tagged at 3.1 s is found at 10 s
        run("search_interval", m -> {
            m.md.simParams.set(SimParams.DYNAMIC_TARGET_SEARCH_DT, ProbModel.s(10));
            Tag guide = new Tag("Guide");
            seeker(m, guide);
            // The guide is tagged at 3.1 s. The searches at 0 s and 10 s miss it and then find it,
            // so the seeker's time is 18 to 21 s.
            m.occ("Guide", m.defProfile(), m.behavior("Become", new Wait(ProbModel.secs(3.1)),
                    new ChangeTags(ChangeTags.Operation.ADD, Set.of(guide)), new Wait(ProbModel.secs(30)), new GotoExits()), 3, 4);
        }, Prob.occTime("Seeker", 18, 21));
        // occupant target resolve time 20 s: three of four asking for the nearest target at once wait
        run("target_conflicts", m -> {
            m.md.simParams.set(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME, ProbModel.s(20));
            m.room("Room", 0, 0, 10, 6);
            m.door("Exit", 10, 2.5, 10, 3.5);
            for (int i = 0; i < 4; i++) {
                OccTarget t = new OccTarget("T" + i);
                // The targets stand at x = 6, y = 1, 2.3, 3.6 and 4.9.
                t.set(OccTarget.LOCATION, new Point3d(6, 1 + 1.3 * i, 0));
                m.md.occTargets.add(t);
            }
            GotoOccTarget go = new GotoOccTarget(Predicates.alwaysTrue(), Set.of());
            go.set(GotoOccTarget.PROP_DIST_PREF, GotoOccTarget.DistancePref.NEAREST);
            go.set(GotoOccTarget.PROP_PRIORITY_PREF, GotoOccTarget.PriorityPref.NONE);
            var sit = m.behavior("Sit", go, new GotoExits());
            for (int i = 0; i < 4; i++)
                m.occ("P" + i, m.defProfile(), sit, 1 + 0.6 * i, 0.6);
        }, Prob.allCompleted(4), Prob.exitTime(15, 35));
        // forced separation: a crowd keeping 0.5 m apart leaves through a 1 m exit far more slowly
        run("forced_separation", m -> {
            m.md.simParams.set(SimParams.FORCE_SEPARATION, true);
            m.room("Room", 0, 0, 8, 6);
            m.door("Exit", 8, 2.5, 8, 3.5);
            OccProfile prof = m.profile("Distant");
            prof.setProperty(OccProfile.PROP_SPACING, new OccProfile.Spacing(OccProfile.SpacingType.COMFORT_DIST, ProbModel.length(0.5)));
            m.occs("P", 24, prof, m.gotoExits(), 0, 0.5, 0.5, 4.5, 5.5, 0.8);
        }, Prob.allCompleted(24), Prob.exitTime(18, 60));
        // SFPE, maximum room density 0.5 pers/m²: the room of 4 m² on the way out holds 2 at most
        run("density_max", m -> {
            m.steering(false);
            m.md.simParams.set(SimParams.DENSITY_MAX, SIUS.newud(0.5, 3));
            m.room("A", 0, 0, 6, 6);
            // Room B is 2 m × 2 m = 4 m², so at 0.5 pers/m² it holds 2 people.
            m.room("B", 6, 2, 8, 4);
            m.door("AB", 6, 2.5, 6, 3.5);
            m.door("Exit", 8, 2.7, 8, 3.3);
            m.occs("P", 20, 0.5, 0.5, 5.5, 5.5);
        }, Prob.allCompleted(20));
        List<String> rows = Files.readAllLines(FileUtil.getNodesFn(new File(dir, "Settings/density_max"), "density_max").toPath());
        // skip(1) drops the header; the count is read from the third column.
        assertEquals(2, rows.stream().skip(1).mapToInt(r -> Integer.parseInt(r.split(",")[2])).max().getAsInt());
    }
}
