package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Various cases of occupants who could get stuck: one starting in a pocket of the room facing
 * away from the way out, a crowd at an exit in a corner of the room, and a line of occupants in a
 * corridor only a little wider than they are.
 */
public class Stuck
{
	private static final String GROUP = "Stuck";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "pocket", Stuck::pocket, Prob.allCompleted(2), Prob.exitTime(5, 40)),
			new Prob(GROUP, "corner_exit", Stuck::cornerExit, Prob.allCompleted(20), Prob.exitTime(5, 90)),
			// 15 m at 1.19 m/s, one behind the other
			new Prob(GROUP, "tight_corridor", Stuck::tightCorridor, Prob.allCompleted(6), Prob.firstExitTime(9, 20),
					Prob.exitTime(11, 40)));
	}

	/** A room with a narrow pocket in its east wall; the occupants start at the back of the pocket
	 * and the exit is in the west wall. */
	static void pocket(ProbModel m)
	{
		// The pocket is the notch x 8 to 11, y 3 to 4.5: 3 m deep and 1.5 m wide.
		m.poly("Room", 0.0, 0, 0, 8, 0, 8, 3, 11, 3, 11, 4.5, 8, 4.5, 8, 8, 0, 8);
		m.door("Exit", 0, 3.5, 0, 4.5);
		// Both start 0.4 m from the back of the pocket, across its 1.5 m width.
		m.occ("P1", 10.6, 3.4);
		m.occ("P2", 10.6, 4.1);
	}

	static void cornerExit(ProbModel m)
	{
		m.room("Room", 0, 0, 8, 8);
		// The exit is in the south-east corner; the crowd starts from y 2 up, to its north-west.
		m.door("Exit", 8, 0, 8, 1);
		m.occs("P", 20, m.defProfile(), m.gotoExits(), 0.0, 0, 2, 6, 8, 0.8);
	}

	static void tightCorridor(ProbModel m)
	{
		// The corridor is 0.6 m wide, with occupants on its centreline y = 0.3.
		m.room("Corridor", 0, 0, 20, 0.6);
		m.door("Exit", 20, 0, 20, 0.6);
		for (int k = 0; k < 6; k++)
			m.occ("P" + (k + 1), 5.0 - 0.7 * k, 0.3);
	}
}
