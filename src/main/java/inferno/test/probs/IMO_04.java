package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

/** IMO test 4 (MSC.1/Circ.1533): exit flow rate. 100 persons leave a room 8 m by 5 m through a
 * 1 m exit; the flow through the exit must not exceed 1.33 pers/s, so the last one leaves after
 * 75 s or so.
 */
public class IMO_04
{
	private static final String GROUP = "IMO_04";

	public static List<Prob> getTestProbs()
	{
		// 100 persons at 1.33 pers/s need about 75 s, so the room cannot empty before 70 s. The
		// 1.40 flow bound leaves a small margin.
		return List.of(
			new Prob(GROUP, "exit_flow_sfpe", IMO_04::room, Prob.allCompleted(100), Prob.flow("Exit", 0.6, 1.40),
					Prob.exitTime(70, 200))
					.tweak(Tweaks.steering(false)),
			new Prob(GROUP, "exit_flow_steering_queues", IMO_04::room, Prob.allCompleted(100),
					Prob.flow("Exit", 0.6, 1.40), Prob.exitTime(70, 200))
					.tweak(Tweaks.all(Tweaks.steering(true), Tweaks.doorQueues(true))));
	}

	static void room(ProbModel m)
	{
		m.room("Room", 0, 0, 8, 5);
		m.door("Exit", 8, 2, 8, 3);
		m.occs("P", 100, 0, 0, 8, 5);
	}
}
