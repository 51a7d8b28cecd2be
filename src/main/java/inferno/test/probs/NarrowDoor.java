package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests for narrow doors: a door narrower than an occupant can squeeze to (0.3 m against a
 * shoulder width of 0.46 m squeezed to 70%) cannot be passed, one of 0.4 m can, and a normal door
 * is passed without squeezing.
 */
public class NarrowDoor
{
	private static final String GROUP = "NarrowDoor";

	public static List<Prob> getTestProbs()
	{
		// too_narrow is capped at 60 s of run time, as P1 is expected never to get out.
		return List.of(
			new Prob(GROUP, "too_narrow", m -> room(m, 0.3), Prob.notCompleted("P1"), Prob.completed(0)).maxTime(60),
			new Prob(GROUP, "squeeze", m -> room(m, 0.4), Prob.allCompleted(1), Prob.exitTime(5, 20)),
			new Prob(GROUP, "normal", m -> room(m, 0.9), Prob.allCompleted(1), Prob.exitTime(5, 12)));
	}

	static void room(ProbModel m, double width)
	{
		m.room("Room", 0, 0, 8, 4);
		// The door is centred on y = 2, in line with P1 at (1, 2), so only its width changes
		// between cases.
		m.door("Exit", 8, 2 - width / 2, 8, 2 + width / 2);
		m.occ("P1", 1, 2);
	}
}
