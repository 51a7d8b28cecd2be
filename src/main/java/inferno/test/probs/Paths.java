package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests for path planning: an occupant takes the shorter of two routes through a row of rooms,
 * and finds the one way through a zigzag of rooms whose doors alternate from side to side.
 */
public class Paths
{
	private static final String GROUP = "Paths";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "shorter_route", Paths::twoRoutes, Prob.allCompleted(1), Prob.usage("Short Door", 1, 1),
					Prob.usage("Long Door", 0, 0), Prob.exitTime(9, 16)),
			// 5 rooms of 4 m, crossing each diagonally: 5 * 5.7 m at least
			new Prob(GROUP, "zigzag", Paths::zigzag, Prob.allCompleted(1), Prob.usage("Door 4", 1, 1),
					Prob.exitTime(18, 40)));
	}

	/** A room with two ways to the exit room: a door straight ahead and one at the far end of a
	 * side corridor. */
	static void twoRoutes(ProbModel m)
	{
		m.room("Start", 0, 0, 6, 6);
		m.room("Side", 0, 6, 14, 9);
		m.room("Goal", 6, 0, 14, 6);
		// Straight route: about 3 m to this door, then 8 m to Exit.
		m.door("Short Door", 6, 2.5, 6, 3.5);
		// The long route goes north through the side corridor (y 6 to 9) and comes back down at x
		// 13 to 14.
		m.door("Side Door", 0.5, 6, 1.5, 6);
		m.door("Long Door", 13, 6, 14, 6);
		m.door("Exit", 14, 2.5, 14, 3.5);
		m.occ("P1", 3, 3);
	}

	static void zigzag(ProbModel m)
	{
		// Rooms share their walls at x = 4k.
		for (int k = 0; k < 5; k++)
			m.room("Room " + (k + 1), 4 * k, 0, 4 * k + 4, 4);
		for (int k = 1; k < 5; k++)
		{
			// Odd doors sit at the top (y 3 to 4) and even ones at the bottom (y 0 to 1). P1
			// starts in a bottom corner and the exit is at the top, so every room is crossed
			// corner to corner.
			double y = k % 2 == 1 ? 3 : 0;
			m.door("Door " + k, 4 * k, y, 4 * k, y + 1);
		}
		m.door("Exit", 20, 3, 20, 4);
		m.occ("P1", 0.5, 0.5);
	}
}
