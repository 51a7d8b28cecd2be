package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests for narrow doors with crowds: 20 occupants get through a door 0.6 m wide one at a time,
 * and a crowd choosing between a 0.6 m door and a wider one still uses both.
 */
public class NarrowDoor2
{
	private static final String GROUP = "NarrowDoor2";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "single_file", m -> room(m, false), Prob.allCompleted(20), Prob.flow("Narrow", 0.2, 2.0),
					Prob.exitTime(10, 150)),
			new Prob(GROUP, "narrow_and_wide", m -> room(m, true), Prob.allCompleted(20), Prob.usage("Narrow", 1, 19),
					Prob.usage("Wide", 1, 19), Prob.exitTime(5, 100)));
	}

	static void room(ProbModel m, boolean wide)
	{
		m.room("Room", 0, 0, 8, 8);
		// 0.6 m wide, centred on y = 2.
		m.door("Narrow", 8, 1.7, 8, 2.3);
		if (wide)
			m.door("Wide", 8, 5.4, 8, 6.6);
		// The crowd fills x 2 to 7 over the full depth of the room.
		m.occs("P", 20, m.defProfile(), m.gotoExits(), 0.0, 2, 0, 7, 8, 0.8);
	}
}
