package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.value.ConstVariant;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/** Tests for triggers (attractors): an occupant on its way out, aware of a trigger everywhere,
 * goes to it, waits its 10 s and then leaves; a trigger of no influence is passed by.
 */
public class Attractors
{
	private static final String GROUP = "Attractors";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			// 9 m to the trigger, 10 s there, 10 m to the exit
			new Prob(GROUP, "wait_at_trigger", m -> room(m, 100), Prob.allCompleted(1), Prob.exitTime(25, 34)),
			// 19 m straight out
			new Prob(GROUP, "no_influence", m -> room(m, 0), Prob.allCompleted(1), Prob.exitTime(15.5, 19.5)));
	}

	/** A trigger of the given influence (%) in the middle of a room 20 m long, on the way from the
	 * occupant to the exit. */
	static void room(ProbModel m, double influence)
	{
		m.room("Room", 0, 0, 20, 6);
		m.door("Exit", 20, 2.5, 20, 3.5);
		Attractor trigger = new Attractor("Trigger");
		// The trigger is on the line y = 3 from the occupant at (1, 3) to the exit, so it lies on
		// the way out.
		trigger.set(Attractor.LOCATION, new Point3d(10, 3, 0));
		trigger.set(Attractor.AWARENESS, Attractor.Awareness.GLOBAL);
		trigger.set(Attractor.IGNORE_OCC_SUSC, Boolean.TRUE);
		// At 0 % influence the occupant ignores the trigger and walks straight out.
		trigger.set(Attractor.ATTR_INFLUENCE, new ConstVariant<>(new UnitDouble(influence, NonSI.PERCENT)));
		trigger.set(Attractor.WAIT_TIME, ProbModel.secs(10));
		m.md.attractors.add(trigger);
		// The occupant starts 19 m from the exit at x = 20.
		m.occ("P1", 1, 3);
	}
}
