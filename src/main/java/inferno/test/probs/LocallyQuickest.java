package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Use of the locally quickest route (and the path costs that decide it): 40 occupants next to
 * a slow exit, that passes 0.5 pers/s, have a free exit 12 m further on. Queueing 80 s at the near
 * exit costs more than the walk, so many take the far exit, and the room empties well before the
 * near exit alone could empty it.
 */
public class LocallyQuickest
{
	private static final String GROUP = "LocallyQuickest";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "slow_near_exit", LocallyQuickest::room, Prob.allCompleted(40),
					Prob.usage("Near Exit", 3, 35), Prob.usage("Far Exit", 5, 37), Prob.exitTime(10, 75)));
	}

	static void room(ProbModel m)
	{
		m.room("Room", 0, 0, 20, 8);
		// The leading 0.5 is this door's slow rate. Alone it would need 40 / 0.5 = 80 s, beyond
		// the 75 s cap, so the far exit must take part.
		m.door("Near Exit", 0.5, 0.0, 0, 3.5, 0, 4.5);
		m.door("Far Exit", 20, 3.5, 20, 4.5);
		m.occs("P", 40, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 6, 8, 0.75);
	}
}
