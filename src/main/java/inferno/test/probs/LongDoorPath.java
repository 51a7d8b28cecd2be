package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests for paths through long doors: an occupant crossing from one room to the next through a
 * door as long as the wall between them walks the straight line, not by way of the door's middle,
 * and a crowd spreads along the door.
 */
public class LongDoorPath
{
	private static final String GROUP = "LongDoorPath";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			// 18.5 m straight along the north side; 20.7 m by way of the door's middle
			new Prob(GROUP, "straight_through", LongDoorPath::straight, Prob.allCompleted(1), Prob.exitTime(15, 17.6)),
			new Prob(GROUP, "crowd", LongDoorPath::crowd, Prob.allCompleted(30), Prob.usage("Long Door", 30, 30),
					Prob.exitTime(10, 60)));
	}

	static void rooms(ProbModel m)
	{
		m.room("West", 0, 0, 10, 10);
		m.room("East", 10, 0, 20, 10);
		// The door spans the whole shared wall, so any straight crossing is possible.
		m.door("Long Door", 10, 0, 10, 10);
	}

	static void straight(ProbModel m)
	{
		rooms(m);
		m.door("Exit", 20, 8.5, 20, 9.5);
		// The start is level with the exit's centre, so the shortest path is a straight horizontal
		// line.
		m.occ("P1", 1.5, 9.0);
	}

	static void crowd(ProbModel m)
	{
		rooms(m);
		// A full-width exit leaves the long door as the only place where the crowd must spread
		// out.
		m.door("Exit", 20, 0, 20, 10);
		m.occs("P", 30, m.defProfile(), m.gotoExits(), 0.0, 1, 0, 6, 10, 1.0);
	}
}
