package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests of side rooms: occupants of small rooms off a corridor come out into the corridor and join
 * the stream to its exit; a side room with no one in it is not walked through.
 */
public class SideRoom
{
	private static final String GROUP = "SideRoom";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "rooms_along_corridor", SideRoom::corridor, Prob.allCompleted(16),
					Prob.usage("Side Door 1", 4, 4), Prob.usage("Side Door 4", 4, 4), Prob.usage("Empty Door", 0, 0),
					Prob.exitTime(10, 80)));
	}

	static void corridor(ProbModel m)
	{
		m.room("Corridor", 0, 0, 24, 2);
		m.door("Exit", 24, 0, 24, 2);
		for (int k = 0; k < 4; k++)
		{
			// Side rooms are 5 m wide, so four of them cover x 0 to 20 and the empty room takes 20
			// to 24.
			double x0 = 5 * k;
			m.room("Side Room " + (k + 1), x0, 2, x0 + 5, 6);
			// The door is 1 m wide, in the middle of the side room's south wall, which is the
			// corridor's north wall.
			m.door("Side Door " + (k + 1), x0 + 2, 2, x0 + 3, 2);
			// Occupants fill the room from y 3 up, 1 m clear of its door wall.
			m.occs("S" + (k + 1) + "-", 4, m.defProfile(), m.gotoExits(), 0.0, x0, 3, x0 + 5, 6, 1.0);
		}
		// No occupants are placed here, so Empty Door must show no use.
		m.room("Empty Room", 20, 2, 24, 6);
		m.door("Empty Door", 21.5, 2, 22.5, 2);
	}
}
