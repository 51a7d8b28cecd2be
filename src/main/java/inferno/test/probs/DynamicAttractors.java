package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.IAttractorTime;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** Tests for dynamic triggers, made during the run by a Create Trigger action: a leader makes a
 * trigger from a template after 5 s, and the occupants waiting in the room, aware of it, follow
 * the trigger's behavior out through the east exit instead of waiting 100 s for the west one.
 */
public class DynamicAttractors
{
	private static final String GROUP = "DynamicAttractors";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "created_trigger", m -> room(m, true), Prob.allCompleted(5), Prob.usage("East Exit", 5, 5),
					Prob.exitTime(6, 60)),
			new Prob(GROUP, "no_trigger", m -> room(m, false), Prob.allCompleted(5), Prob.usage("West Exit", 4, 4),
					Prob.exitTime(100, 140)));
	}

	static void room(ProbModel m, boolean create)
	{
		EgressRoom room = m.room("Room", 0, 0, 16, 8);
		EgressDoor west = m.door("West Exit", 0, 3.5, 0, 4.5);
		EgressDoor east = m.door("East Exit", 16, 3.5, 16, 4.5);

		Attractor template = new Attractor("Follow Me");
		// As a template this trigger does not act on its own. Only the copies made by
		// CreateAttractor do.
		template.set(Attractor.TYPE, Attractor.PlaceType.TEMPLATE);
		// Global awareness lets the waiters anywhere in the room know of the copy as soon as it is
		// made.
		template.set(Attractor.AWARENESS, Attractor.Awareness.GLOBAL);
		template.set(Attractor.IGNORE_OCC_SUSC, Boolean.TRUE);
		// considered at once (the automatic decision time of a waiting occupant is drawn over its wait)
		template.set(Attractor.OCC_REACT_TIME, new IAttractorTime.Delay(new ConstantCurve(new UnitDouble(0.0, SI.SECOND))));
		template.set(Attractor.BEHAVIOR, m.behavior("Out East", new GotoExits(Set.of(east))));
		// The template is registered with the model for CreateAttractor to copy.
		m.md.attractorTemplates.add(template);

		if (create)
			m.occ("Leader", m.defProfile(), m.behavior("Lead", new Wait(ProbModel.secs(5)),
					new CreateAttractor(Set.of(template), CreateAttractor.LocationMode.FIXED_LOCATION, new Point3d(8, 4, 0),
							room, new Vector3d(0, 0, 1)),
					new GotoExits(Set.of(east))), 8, 2);
		else
			m.occ("Leader", m.defProfile(), m.behavior("Lead", new GotoExits(Set.of(east))), 8, 2);
		// Without a trigger the waiters hold out for the full 100 s, which sets the 100 s lower
		// bound on their exit time.
		m.occs("W", 4, m.defProfile(), m.behavior("Wait Then West", new Wait(ProbModel.secs(100)),
				new GotoExits(Set.of(west))), 0.0, 4, 5, 12, 7, 1.5);
	}
}
