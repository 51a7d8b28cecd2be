package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

/** Tests of occupants stuck by over-crowding: a small room packed at over 3 pers/m2 empties
 * through its one door, in steering and in SFPE mode.
 */
public class StuckOvercrowded
{
	private static final String GROUP = "StuckOvercrowded";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "packed_steering", StuckOvercrowded::room, Prob.allCompleted(48), Prob.exitTime(10, 240)),
			new Prob(GROUP, "packed_sfpe", StuckOvercrowded::room, Prob.allCompleted(48), Prob.exitTime(10, 240))
					.tweak(Tweaks.steering(false)));
	}

	static void room(ProbModel m)
	{
		m.room("Room", 0, 0, 4, 4);
		m.room("Hall", 4, 0, 10, 4);
		m.door("Door", 4, 1.5, 4, 2.5);
		// The hall's exit spans its whole east wall, so the 1 m Door is the only constriction.
		m.door("Exit", 10, 0, 10, 4);
		// 48 occupants in the 16 m² room is 3 per m².
		m.occs("P", 48, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 4, 4, 0.55);
	}
}
