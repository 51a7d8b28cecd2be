package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.util.stat.Urn;

/** Tests of the ChangeBehavior action: occupants walk to a waypoint and then change to a behavior
 * that sends them to the far exit, passing by the near one; with an urn of two behaviors, both
 * exits are used.
 */
public class ChangeBehaviorTests
{
	private static final String GROUP = "ChangeBehaviorTests";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "change_to_far_exit", m -> room(m, false), Prob.allCompleted(4), Prob.usage("West Exit", 0, 0),
					Prob.usage("East Exit", 4, 4)),
			new Prob(GROUP, "change_by_urn", m -> room(m, true), Prob.allCompleted(4), Prob.usage("West Exit", 1, 3),
					Prob.usage("East Exit", 1, 3)));
	}

	/** A room 20 m long with an exit at each end; the occupants start at the west end and walk to
	 * its middle first. */
	static void room(ProbModel m, boolean urn)
	{
		EgressRoom room = m.room("Room", 0, 0, 20, 6);
		EgressDoor west = m.door("West Exit", 0, 2.5, 0, 3.5);
		EgressDoor east = m.door("East Exit", 20, 2.5, 20, 3.5);
		Behavior toWest = m.behavior("To West", new GotoExits(Set.of(west)));
		Behavior toEast = m.behavior("To East", new GotoExits(Set.of(east)));
		// Without the urn every occupant draws the far behavior. With two behaviors each occupant
		// draws one, so each exit is expected to see 1 to 3 of the 4 occupants rather than an
		// exact count.
		ChangeBehavior change = new ChangeBehavior(urn ? new Urn<>(toWest, toEast) : new Urn<>(toEast));
		// The waypoint runs before the change, so occupants first walk to x = 10 and only then
		// head for the east exit.
		Behavior start = m.behavior("Start", new GotoWaypoint("Middle", new Point3d(10, 3, 0), room,
				new Vector3d(0, 0, 1), ProbModel.m(1.0)), change);
		// The occupants start between x = 1 and 3, next to the west exit, so an east usage of 4
		// shows the changed behavior was followed.
		m.occs("P", 4, m.defProfile(), start, 0.0, 1, 1, 3, 5, 1.0);
	}
}
