package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.geom.EgressDoor;

/** Tests for the waiting time at doors: each occupant waits at the door for its wait time before
 * going through, so one occupant is delayed by the wait, and occupants queueing at the door by
 * one wait each.
 */
public class DoorWaitTime
{
	private static final String GROUP = "DoorWaitTime";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			// 10.7 m at 1.19 m/s, and 10 s at the door
			new Prob(GROUP, "one_occ_10s", m -> room(m, 1), Prob.allCompleted(1), Prob.exitTime(18, 24)),
			new Prob(GROUP, "three_occs_10s", m -> room(m, 3), Prob.allCompleted(3), Prob.firstExitTime(17, 23),
					Prob.exitTime(36, 55)));
	}

	static void room(ProbModel m, int count)
	{
		m.room("Room", 0, 0, 12, 4);
		EgressDoor door = m.door("Exit", 12, 1.5, 12, 2.5);
		door.setWaitTime(ProbModel.secs(10));
		for (int k = 0; k < count; k++)
			m.occ("P" + (k + 1), 1.3 + k * 0.6, 2.0);
	}
}
