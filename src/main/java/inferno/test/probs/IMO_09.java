package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** IMO test 9 (MSC.1/Circ.1533): sensitivity to available exits. 100 persons spread over a room
 * 20 m by 10 m leave through four 1 m exits, two at each end; with the two exits at one end
 * closed, the time to empty the room about doubles, as the flow through the remaining exits
 * bounds it.
 */
public class IMO_09
{
	private static final String GROUP = "IMO_09";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "four_exits", m -> room(m, 4), Prob.allCompleted(100), Prob.exitTime(15, 120)),
			new Prob(GROUP, "two_exits", m -> room(m, 2), Prob.allCompleted(100), Prob.exitTime(30, 240)));
	}

	static void room(ProbModel m, int exits)
	{
		m.room("Room", 0, 0, 20, 10);
		m.door("West 1", 0, 2, 0, 3);
		m.door("West 2", 0, 7, 0, 8);
		// the closed exits are left out
		if (exits == 4)
		{
			// Any count other than 4 builds only the two west exits.
			m.door("East 1", 20, 2, 20, 3);
			m.door("East 2", 20, 7, 20, 8);
		}
		// The population and its area are the same in both cases, so only the exits change.
		m.occs("P", 100, m.defProfile(), m.gotoExits(), 0.0, 1, 1, 19, 9, 1.0);
	}
}
