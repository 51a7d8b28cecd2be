package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests of two path options: a crowd halfway between two equal exits uses both, and a crowd next
 * to one of two exits uses the other too once a queue builds at the near one.
 */
public class TwoOptions
{
	private static final String GROUP = "TwoOptions";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "equal_options", m -> room(m, 10), Prob.allCompleted(40), Prob.usage("West Exit", 10, 30),
					Prob.usage("East Exit", 10, 30), Prob.exitTime(8, 80)),
			new Prob(GROUP, "near_and_far", m -> room(m, 3), Prob.allCompleted(40), Prob.usage("West Exit", 15, 39),
					Prob.usage("East Exit", 1, 25), Prob.exitTime(8, 90)));
	}

	/** A room 20 m long with an exit at each end and 40 occupants centred x metres from the west
	 * end. */
	static void room(ProbModel m, double x)
	{
		m.room("Room", 0, 0, 20, 8);
		m.door("West Exit", 0, 3.5, 0, 4.5);
		m.door("East Exit", 20, 3.5, 20, 4.5);
		// The crowd is 4 m wide, centred on x, over the full depth. At x = 10 it is midway between
		// the exits; at x = 3 it spans 1 to 5, near the West Exit.
		m.occs("P", 40, m.defProfile(), m.gotoExits(), 0.0, x - 2, 0, x + 2, 8, 0.8);
	}
}
