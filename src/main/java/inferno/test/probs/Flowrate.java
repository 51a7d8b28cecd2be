package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

/** Test of measuring the flow rate through a door: 40 occupants leave a room through a 1 m door
 * in SFPE mode, where the door passes at most 1.32 pers/s per metre of width, and in steering
 * mode with door queues, limited in the same way.
 */
public class Flowrate
{
	private static final String GROUP = "Flowrate";

	public static List<Prob> getTestProbs()
	{
		// At 1.32 pers/s through 1 m, 40 occupants need about 30 s, hence the 28 s lower bound.
		// Both modes share the same checks.
		return List.of(
			new Prob(GROUP, "sfpe_1m", Flowrate::room, Prob.allCompleted(40), Prob.usage("Exit", 40, 40),
					Prob.flow("Exit", 0.6, 1.4), Prob.exitTime(28, 150))
					.tweak(Tweaks.steering(false)),
			new Prob(GROUP, "steering_queues_1m", Flowrate::room, Prob.allCompleted(40), Prob.usage("Exit", 40, 40),
					Prob.flow("Exit", 0.6, 1.4), Prob.exitTime(28, 150))
					.tweak(Tweaks.all(Tweaks.steering(true), Tweaks.doorQueues(true))));
	}

	static void room(ProbModel m)
	{
		m.room("Room", 0, 0, 8, 8);
		m.door("Exit", 8, 3.5, 8, 4.5);
		// The occupants fill the west 6 m of the room.
		m.occs("P", 40, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 6, 8, 0.75);
	}
}
