package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.queues.QueueObject;

/** Tests for dynamic queuing: occupants joining a queue of three counters spread over the counters
 * as they come free, so twelve services of 4 s take about a third of their sum; in SFPE mode as
 * in steering mode.
 */
public class DynamicQueuing
{
	private static final String GROUP = "DynamicQueuing";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "three_counters", DynamicQueuing::room, Prob.allCompleted(12), Prob.exitTime(16, 45)),
			new Prob(GROUP, "three_counters_sfpe", DynamicQueuing::room, Prob.allCompleted(12), Prob.exitTime(16, 45))
					.tweak(Tweaks.steering(false)));
	}

	static void room(ProbModel m)
	{
		EgressRoom room = m.room("Room", 0, 0, 14, 10);
		m.door("Exit", 14, 0.5, 14, 1.5);
		// Three counters with 4 s services are made here. Worked time: 12 × 4 s = 48 s of service
		// spread over 3 counters is about 16 s, the lower bound on exit time.
		QueueObject queue = Queues.queue(m, room, 3, 4);
		m.occs("P", 12, m.defProfile(), m.behavior("Served", new GotoQueue(queue), new GotoExits()), 0.0, 1, 0, 5, 3, 0.8);
	}
}
