package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.RevertProfileProp;

import thunderheadeng.util.stat.ICurve;

/** Tests of the ChangeProfileProp action for a property set in different ways: a speed changed
 * from the profile's own value, a speed changed where the profile keeps the default, and a
 * changed speed reverted to the profile's value further on.
 */
public class ChangeProfileProps
{
	private static final String GROUP = "ChangeProfileProps";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			// 9.5 m at 0.5 m/s and 10 m at 2.0 m/s
			new Prob(GROUP, "profile_speed_changed", m -> corridor(m, 0.5, false), Prob.allCompleted(1),
					Prob.exitTime(22, 28)),
			// 9.5 m at the default 1.19 m/s and 10 m at 2.0 m/s
			new Prob(GROUP, "default_speed_changed", m -> corridor(m, Double.NaN, false), Prob.allCompleted(1),
					Prob.exitTime(12.5, 16.5)),
			// 9.5 m at 0.5 m/s, 5 m at 2.0 m/s and 5 m at 0.5 m/s again
			new Prob(GROUP, "changed_and_reverted", m -> corridor(m, 0.5, true), Prob.allCompleted(1),
					Prob.exitTime(31, 38)));
	}

	static GotoWaypoint waypoint(EgressRoom room, String name, double x)
	{
		// The corridor is 2 m wide, so y = 1 is its centre line and the occupant at (0.5, 1) walks
		// straight to each waypoint.
		return new GotoWaypoint(name, new Point3d(x, 1, 0), room, new Vector3d(0, 0, 1), ProbModel.m(0.25));
	}

	/** A corridor 20 m long; halfway along its speed becomes 2.0 m/s, and with revert, it goes
	 * back to the profile's at 15 m. */
	static void corridor(ProbModel m, double speed, boolean revert)
	{
		EgressRoom room = m.room("Corridor", 0, 0, 20, 2);
		m.door("Exit", 20, 0, 20, 2);
		// NaN selects a profile made without a speed, which keeps the default maximum speed.
		OccProfile prof = Double.isNaN(speed) ? m.profile("Default Speed") : m.profile("Own Speed", speed);
		ChangeProfileProp<ICurve> faster = new ChangeProfileProp<>(OccProfile.PROP_MAXVEL, ProbModel.speed(2.0));
		// Worked times: 9.5 m / 0.5 = 19 s, then 5 m / 2.0 = 2.5 s, then 5 m / 0.5 = 10 s, about
		// 31.5 s. Without the revert it is 19 + 10 / 2.0 = 24 s. At the default speed it is 9.5 /
		// 1.19 ≈ 8 + 5 = 13 s.
		if (revert)
			m.occ("P1", prof, m.behavior("Faster For A While", waypoint(room, "Middle", 10), faster,
					waypoint(room, "Three Quarters", 15), new RevertProfileProp<>(OccProfile.PROP_MAXVEL), new GotoExits()),
					0.5, 1);
		else
			m.occ("P1", prof, m.behavior("Faster", waypoint(room, "Middle", 10), faster, new GotoExits()), 0.5, 1);
	}
}
