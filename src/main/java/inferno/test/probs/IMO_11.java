package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** IMO test 11 (MSC.1/Circ.1533): stair flow. 60 persons on an upper floor go down one stair 2 m
 * wide to the exit of the floor below; everyone uses the stair, and the crowd at the stair entry
 * holds the flow down so that it takes them well over the time one person would need.
 */
public class IMO_11
{
	private static final String GROUP = "IMO_11";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "stair_flow", IMO_11::floors, Prob.allCompleted(60), Prob.usage("Stair", 60, 60),
					Prob.flow("Stair", 0.3, 3.5), Prob.exitTime(25, 300)));
	}

	static void floors(ProbModel m)
	{
		m.room("Upper", 4.0, 0, 0, 10, 6);
		// The stair is 2 m wide (y = 2 to 4) and drops from the upper floor's east edge at x = 10
		// to ground level at x = 18.
		m.stairX("Stair", 18, 0.0, 10, 4.0, 2, 4);
		m.room("Lower", 0.0, 18, 0, 24, 6);
		m.door("Exit", 0.0, 24, 2, 24, 4);
		// All 60 start on the upper floor, so each one must take the stair.
		m.occs("P", 60, m.defProfile(), m.gotoExits(), 4.0, 0, 0, 9, 6, 0.7);
	}
}
