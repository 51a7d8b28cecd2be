package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** IMO test 3 (MSC.1/Circ.1533): keeping the set walking speed down a stair. The landings and
 * stair of {@link IMO_02}, walked the other way at 1.0 m/s: 28 to 29 s.
 */
public class IMO_03
{
	private static final String GROUP = "IMO_03";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "stair_down", IMO_03::stairDown, Prob.allCompleted(1), Prob.usage("Stair", 1, 1),
					Prob.exitTime(27.0, 31.5)));
	}

	static void stairDown(ProbModel m)
	{
		IMO_02.landings(m);
		m.door("Exit", 0.0, 0, 0, 0, 2);
		// The start is 0.3 m from the upper landing's far end, mirroring IMO_02, so the 28.6 m
		// walk is the same.
		m.occ("P1", IMO_02.stairWalker(m, 1.0), m.gotoExits(), 27.7, 1.0, 4.0);
	}
}
