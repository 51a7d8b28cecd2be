package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests for steering, rotation and cornering in rooms of various shapes: a right turn, a hairpin
 * turn and a corridor at 45 degrees; a small group gets round each without being held up for
 * long.
 */
public class Cornering
{
	private static final String GROUP = "Cornering";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			// 10 m, the corner and 10 m
			new Prob(GROUP, "right_turn", Cornering::rightTurn, Prob.allCompleted(5), Prob.firstExitTime(13, 25),
					Prob.exitTime(13, 40)),
			new Prob(GROUP, "hairpin", Cornering::hairpin, Prob.allCompleted(5), Prob.firstExitTime(13, 30),
					Prob.exitTime(13, 45)),
			// 15.6 m along the corridor
			new Prob(GROUP, "diagonal", Cornering::diagonal, Prob.allCompleted(5), Prob.firstExitTime(9, 20),
					Prob.exitTime(9, 35)));
	}

	static void rightTurn(ProbModel m)
	{
		// After the elevation come the vertices. They form an L 2 m wide, running east along y 0
		// to 2 and then south along x 10 to 12 to y = −10, where the exit closes the south end.
		m.poly("Corridor", 0.0, 0, 0, 10, 0, 10, -10, 12, -10, 12, 2, 0, 2);
		m.door("Exit", 10, -10, 12, -10);
		m.occs("P", 5, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 3, 2, 0.9);
	}

	static void hairpin(ProbModel m)
	{
		// out along y in 0..2, back along y in 3..5, joined at the east end
		m.poly("Corridor", 0.0, 0, 0, 12, 0, 12, 5, 0, 5, 0, 3, 10, 3, 10, 2, 0, 2);
		m.door("Exit", 0, 3, 0, 5);
		m.occs("P", 5, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 3, 2, 0.9);
	}

	static void diagonal(ProbModel m)
	{
		// An offset of (√2, −√2) is 2 m long and square to the 45 degree axis, so the corridor is
		// 2 m wide. Its length is 12√2 ≈ 17 m.
		double d = Math.sqrt(2);
		m.poly("Corridor", 0.0, 0, 0, d, -d, 12 + d, 12 - d, 12, 12);
		m.door("Exit", 12 + d, 12 - d, 12, 12);
		// The occupants are placed one by one because the slanted strip is not a rectangle. Each
		// point has 0 < x − y < 2√2, which keeps it inside the corridor.
		m.occ("P1", 0.9, 0.0);
		m.occ("P2", 1.3, -0.4);
		m.occ("P3", 1.6, 0.6);
		m.occ("P4", 2.0, 0.2);
		m.occ("P5", 2.6, 0.4);
	}
}
