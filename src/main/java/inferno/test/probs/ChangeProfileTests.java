package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.util.stat.Urn;

/** Tests of the ChangeProfile action: a slow walker (0.5 m/s) changes to a fast profile (2.0 m/s)
 * halfway along a corridor and finishes sooner than one who keeps walking slowly.
 */
public class ChangeProfileTests
{
	private static final String GROUP = "ChangeProfileTests";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			// 9.5 m at 0.5 m/s and 10 m at 2.0 m/s
			new Prob(GROUP, "slow_to_fast", m -> corridor(m, true), Prob.allCompleted(1), Prob.exitTime(22, 28)),
			// 19.5 m at 0.5 m/s
			new Prob(GROUP, "stay_slow", m -> corridor(m, false), Prob.allCompleted(1), Prob.exitTime(38, 43)));
	}

	static void corridor(ProbModel m, boolean change)
	{
		EgressRoom room = m.room("Corridor", 0, 0, 20, 2);
		m.door("Exit", 20, 0, 20, 2);
		OccProfile slow = m.profile("Slow", 0.5);
		OccProfile fast = m.profile("Fast", 2.0);
		// The 0.25 m radius on the centre line means the slow leg is 9.5 m from the start at x =
		// 0.5.
		GotoWaypoint middle = new GotoWaypoint("Middle", new Point3d(10, 1, 0), room, new Vector3d(0, 0, 1),
				ProbModel.m(0.25));
		// Worked times: 9.5 m / 0.5 = 19 s plus 10 m / 2.0 = 5 s gives 24 s, inside 22 to 28.
		// Staying slow gives 19.5 m / 0.5 = 39 s, inside 38 to 43.
		if (change)
			m.occ("P1", slow, m.behavior("Speed Up", middle, new ChangeProfile(new Urn<>(fast)), new GotoExits()), 0.5, 1);
		else
			m.occ("P1", slow, m.behavior("Keep Going", middle, new GotoExits()), 0.5, 1);
	}
}
