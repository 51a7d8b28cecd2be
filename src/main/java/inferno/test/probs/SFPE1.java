package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** SFPE engineering guide cases, run in SFPE mode. A room of 50 occupants empties through one door
 * 1.2 m wide: with 0.15 m lost at each jamb the door passes 1.32 pers/s/m over 0.9 m, about
 * 1.2 pers/s, so the room empties in some 42 s plus the walk to the door. Two such doors halve
 * the time.
 */
public class SFPE1
{
	private static final String GROUP = "SFPE1";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "one_door", m -> room(m, 1), Prob.allCompleted(50), Prob.flow("Exit 1", 0.9, 1.65),
					Prob.exitTime(32, 90)),
			new Prob(GROUP, "two_doors", m -> room(m, 2), Prob.allCompleted(50), Prob.usage("Exit 1", 15, 35),
					Prob.usage("Exit 2", 15, 35), Prob.exitTime(16, 60)));
	}

	static void room(ProbModel m, int doors)
	{
		// Steering off puts the run in SFPE mode.
		m.steering(false);
		m.room("Room", 0, 0, 10, 10);
		// 1.2 m wide, centred on y = 5.
		m.door("Exit 1", 10, 4.4, 10, 5.6);
		if (doors > 1)
			m.door("Exit 2", 0, 4.4, 0, 5.6);
		m.occs("P", 50, m.defProfile(), m.gotoExits(), 0.0, 1, 1, 9, 9, 0.8);
	}
}
