package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests of stuck conditions at the start: occupants placed on top of one another, and occupants
 * placed against (slightly into) a wall, get apart and out.
 */
public class Stuck2
{
	private static final String GROUP = "Stuck2";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "same_spot", Stuck2::sameSpot, Prob.allCompleted(3), Prob.exitTime(4, 40)),
			new Prob(GROUP, "against_wall", Stuck2::againstWall, Prob.allCompleted(3), Prob.exitTime(4, 40)));
	}

	static void sameSpot(ProbModel m)
	{
		m.room("Room", 0, 0, 8, 6);
		m.door("Exit", 8, 2.5, 8, 3.5);
		for (int k = 0; k < 3; k++)
			m.occ("P" + (k + 1), 2.0, 3.0);
	}

	static void againstWall(ProbModel m)
	{
		m.room("Room", 0, 0, 8, 6);
		m.door("Exit", 8, 2.5, 8, 3.5);
		// P1 is 0.1 m from the west wall and P2 0.1 m from the south wall. P3 is 0.15 m from both
		// the west and north walls, in the corner.
		m.occ("P1", 0.1, 3.0);
		m.occ("P2", 3.0, 0.1);
		m.occ("P3", 0.15, 5.85);
	}
}
