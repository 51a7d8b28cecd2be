package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;

/** Test of high waypoint indexes: a behavior of 120 waypoints, back and forth along a corridor,
 * is followed to its end, waypoint by waypoint.
 */
public class Case49213
{
	private static final String GROUP = "Case49213";

	private static final int WAYPOINTS = 120;

	public static List<Prob> getTestProbs()
	{
		// 119 legs of 4 m, and 2 m to the exit
		double walk = (WAYPOINTS - 1) * 4.0 + 2.0;
		return List.of(
			new Prob(GROUP, "many_waypoints", Case49213::waypoints, Prob.allCompleted(1),
					Prob.exitTime(walk / 1.19 * 0.95, walk / 1.19 * 1.5 + 20)));
	}

	static void waypoints(ProbModel m)
	{
		EgressRoom room = m.room("Corridor", 0, 0, 6, 2);
		m.door("Exit", 6, 0, 6, 2);
		List<IBehaviorAction> actions = new ArrayList<>();
		for (int k = 0; k < WAYPOINTS; k++)
		{
			// Even waypoints are at x = 0.5 and odd ones at x = 4.5, so each leg is 4 m.
			double x = k % 2 == 0 ? 0.5 : 4.5;
			actions.add(new GotoWaypoint("Waypoint " + (k + 1), new Point3d(x, 1, 0), room, new Vector3d(0, 0, 1),
					ProbModel.m(0.25)));
		}
		actions.add(new GotoExits());
		// The occupant starts on the first waypoint's point.
		m.occ("P1", m.defProfile(), m.behavior("Back and Forth", actions.toArray(new IBehaviorAction[0])), 0.5, 1);
	}
}
