package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** SFPE workbook cases, run in SFPE mode: 40 occupants of an upper floor go down a stair 1.1 m
 * wide (7 in risers, 11 in treads) to the exit of the ground floor. The stair, not the doors,
 * bounds the flow: about 1 pers/s per metre of its effective width.
 */
public class SFPE2
{
	private static final String GROUP = "SFPE2";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "stair_descent", SFPE2::floors, Prob.allCompleted(40), Prob.usage("Stair", 40, 40),
					Prob.flow("Stair", 0.3, 1.6), Prob.exitTime(30, 240)));
	}

	static void floors(ProbModel m)
	{
		m.steering(false);
		// The upper floor is at 20 × 7 in = 3.556 m, and the stair rises to it.
		m.room("Upper", 3.556, 0, 0, 10, 8);
		// 20 risers of 7 in, 20 treads of 11 in
		m.stairX("Stair", 15.588, 0.0, 10, 3.556, 3.45, 4.55);
		// The ground floor starts at x 15.588, where the 20 treads of 11 in end.
		m.room("Ground", 0.0, 15.588, 0, 22, 8);
		m.door("Exit", 0.0, 22, 3, 22, 5);
		// Everyone starts on the upper floor, so all 40 must use the stair.
		m.occs("P", 40, m.defProfile(), m.gotoExits(), 3.556, 1, 1, 9, 7, 0.8);
	}
}
