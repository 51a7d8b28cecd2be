package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

/** Tests for steering: occupants steer round a pillar standing between them and the exit, and a
 * crowd converging on one door gets through it without anyone being left behind.
 */
public class Steering
{
	private static final String GROUP = "Steering";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "round_pillar", Steering::pillar, Prob.allCompleted(3), Prob.exitTime(10, 30))
					.tweak(Tweaks.steering(true)),
			new Prob(GROUP, "converging_crowd", Steering::crowd, Prob.allCompleted(30), Prob.exitTime(10, 90))
					.tweak(Tweaks.steering(true)));
	}

	/** A room 14 m by 6 m with a pillar 2 m square in its middle, on the line to the exit. */
	static void pillar(ProbModel m)
	{
		// The hole 6 to 8 by 2 to 4 is the pillar. Its centre (7, 3) is on the line y = 3 from the
		// occupants to the exit.
		m.polyWithHoles("Room", 0.0, ProbModel.rect(0, 0, 14, 6), ProbModel.rect(6, 2, 8, 4));
		m.door("Exit", 14, 2.5, 14, 3.5);
		// All three start within y 2.5 to 3.5, directly behind the pillar.
		m.occ("P1", 1, 3.5);
		m.occ("P2", 1, 2.5);
		m.occ("P3", 2, 3.0);
	}

	static void crowd(ProbModel m)
	{
		m.room("Room", 0, 0, 12, 12);
		m.door("Exit", 12, 5.5, 12, 6.5);
		// The crowd fills the west half of the room, converging on a 1 m door centred on y = 6.
		m.occs("P", 30, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 6, 12, 1.0);
	}
}
