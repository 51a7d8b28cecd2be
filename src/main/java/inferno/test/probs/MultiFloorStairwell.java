package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

/** Tests for stairs over several floors: occupants of the second and third floors walk down floor
 * by floor to the exit of the ground floor; each stair carries everyone from the floors above it.
 */
public class MultiFloorStairwell
{
	/**
	 * Problems are listed under this group name.
	 */
	private static final String GROUP = "MultiFloorStairwell";

	/** Floor height, and the run of a stair of 7 in risers and 11 in treads over it. */
	private static final double H = 3.5, RUN = H / ProbModel.STAIR_RISE * ProbModel.STAIR_RUN;

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "three_floors", MultiFloorStairwell::floors, Prob.allCompleted(20),
					Prob.usage("Stair 1", 20, 20), Prob.usage("Stair 2", 10, 10), Prob.exitTime(30, 240)),
			new Prob(GROUP, "three_floors_sfpe", MultiFloorStairwell::floors, Prob.allCompleted(20),
					Prob.usage("Stair 1", 20, 20), Prob.usage("Stair 2", 10, 10), Prob.exitTime(30, 300))
					.tweak(Tweaks.steering(false)));
	}

	/** Three floors, each 10 m by 8 m, each reached from the one below by a stair 1.5 m wide that
	 * climbs eastwards from the lower floor's east wall. */
	static void floors(ProbModel m)
	{
		// Floors are laid along x, each starting where the stair from the floor below ends. For
		// example, floor 2 spans 10 + RUN to 20 + RUN.
		double x = 0;
		for (int k = 0; k < 3; k++)
		{
			double z = k * H;
			m.room("Floor " + (k + 1), z, x, 0, x + 10, 8);
			// Only the ground floor has an exit, and only floors 2 and 3 get occupants (10 each).
			// So Stair 1 carries 20 and Stair 2 carries 10.
			if (k == 0)
				m.door("Exit", z, x, 3, x, 5);
			else
				m.occs("F" + (k + 1) + "-", 10, m.defProfile(), m.gotoExits(), z, x + 1, 1, x + 9, 7, 1.0);
			// Three floors need two stairs, so the top floor has none.
			if (k < 2)
				m.stairX("Stair " + (k + 1), x + 10, z, x + 10 + RUN, z + H, 3.25, 4.75);
			x += 10 + RUN;
		}
	}
}
