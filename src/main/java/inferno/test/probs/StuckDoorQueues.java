package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;
import java.util.Set;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.GotoExits;

/** Tests of door queues that could lock up: two crowds queueing at the same door from both sides,
 * each to go out through the other's room, with door queues limiting the flow. The queues clear
 * and everyone gets through.
 */
public class StuckDoorQueues
{
	private static final String GROUP = "StuckDoorQueues";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "both_sides", StuckDoorQueues::rooms, Prob.allCompleted(24), Prob.usage("Middle Door", 24, 24),
					Prob.exitTime(10, 300))
					.tweak(Tweaks.all(Tweaks.steering(true), Tweaks.doorQueues(true))),
			new Prob(GROUP, "both_sides_sfpe", StuckDoorQueues::rooms, Prob.allCompleted(24),
					Prob.usage("Middle Door", 24, 24), Prob.exitTime(10, 300))
					.tweak(Tweaks.steering(false)));
	}

	static void rooms(ProbModel m)
	{
		m.room("West", 0, 0, 8, 8);
		m.room("East", 8, 0, 16, 8);
		m.door("Middle Door", 8, 3.5, 8, 4.5);
		EgressDoor westExit = m.door("West Exit", 0, 3.5, 0, 4.5);
		EgressDoor eastExit = m.door("East Exit", 16, 3.5, 16, 4.5);
		// Each crowd may only use the exit beyond the other room, so all 24 must cross Middle
		// Door. Both crowds start in the halves next to it.
		m.occs("W", 12, m.defProfile(), m.behavior("To East", new GotoExits(Set.of(eastExit))), 0.0, 4, 1, 8, 7, 0.9);
		m.occs("E", 12, m.defProfile(), m.behavior("To West", new GotoExits(Set.of(westExit))), 0.0, 8, 1, 12, 7, 0.9);
	}
}
