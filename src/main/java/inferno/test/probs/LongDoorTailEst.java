package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

/** Tests for long doors and the estimate of the queue tail behind them: a crowd queueing at a
 * door 4 m wide, with door queues, reckons with the length of its queue, so part of it goes on to
 * a second door further away, and the two empty the room together.
 */
public class LongDoorTailEst
{
	private static final String GROUP = "LongDoorTailEst";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "long_door_queue", LongDoorTailEst::room, Prob.allCompleted(80),
					Prob.usage("Long Door", 30, 79), Prob.usage("Far Door", 1, 50), Prob.exitTime(15, 120))
					.tweak(Tweaks.all(Tweaks.steering(true), Tweaks.doorQueues(true))));
	}

	static void room(ProbModel m)
	{
		m.room("Room", 0, 0, 20, 12);
		m.room("Outside", 20, 0, 24, 12);
		m.door("Long Door", 20, 4, 20, 8);
		m.door("Far Door", 0, 5.5, 0, 6.5);
		// The long door leads to the Outside strip and its full-width exit. The far door is on the
		// west wall, at least 12 m from the crowd.
		m.door("Exit", 24, 0, 24, 12);
		// All 80 start in the east part of the room, x = 12 to 20, next to the long door.
		m.occs("P", 80, m.defProfile(), m.gotoExits(), 0.0, 12, 0, 20, 12, 0.8);
	}
}
