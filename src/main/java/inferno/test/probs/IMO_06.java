package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

/** IMO test 6 (MSC.1/Circ.1533): rounding corners. 20 persons walk along a corridor 2 m wide that
 * turns left after 12 m; all of them get round the corner (none through the walls) and out at
 * the end of the second leg.
 */
public class IMO_06
{
	private static final String GROUP = "IMO_06";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "left_corner_steering", IMO_06::corner, Prob.allCompleted(20), Prob.firstExitTime(12, 30),
					Prob.exitTime(15, 70)),
			new Prob(GROUP, "left_corner_sfpe", IMO_06::corner, Prob.allCompleted(20), Prob.firstExitTime(12, 30),
					Prob.exitTime(15, 70))
					.tweak(Tweaks.steering(false)));
	}

	static void corner(ProbModel m)
	{
		// An L-shaped corridor: 12 m east along y = 0 to 2, then a left turn north along x = 10 to
		// 12 to the exit at y = 12.
		m.poly("Corridor", 0.0, 0, 0, 12, 0, 12, 12, 10, 12, 10, 2, 0, 2);
		m.door("Exit", 10, 12, 12, 12);
		// All 20 start in the first 4 m of the first leg.
		m.occs("P", 20, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 4, 2, 0.5);
	}
}
