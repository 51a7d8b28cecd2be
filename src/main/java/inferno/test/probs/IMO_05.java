package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.Intl;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;

import thunderheadeng.util.stat.UniformCurve;

/** IMO test 5 (MSC.1/Circ.1533): response time. Ten persons in a room, with response times
 * spread evenly from 10 to 100 s, each start to move at their own time: none leaves before 10 s
 * plus the walk, and all have left soon after 100 s.
 */
public class IMO_05
{
	private static final String GROUP = "IMO_05";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "response_time", IMO_05::room, Prob.allCompleted(10), Prob.firstExitTime(12, 105),
					Prob.exitTime(30, 112),
					Prob.that(Intl.intl("response times spread over more than 20 s"), kb -> {
						List<Double> t = Prob.completionTimes(kb);
						// An empty list fails; otherwise the first and last completions must be
						// more than 20 s apart.
						return !t.isEmpty() && t.get(t.size() - 1) - t.get(0) > 20;
					})));
	}

	static void room(ProbModel m)
	{
		m.room("Room", 0, 0, 10, 10);
		m.door("Exit", 10, 4, 10, 6);
		Behavior respond = m.behavior("Respond", new GotoExits());
		// Each occupant draws its own delay from 10 to 100 s. The first cannot be out before 10 s
		// plus its walk, hence the 12 s lower bound.
		respond.setInitialDelay(new UniformCurve(ProbModel.s(10), ProbModel.s(100)));
		// spread out so that nobody waits for anybody at the exit
		for (int k = 0; k < 10; k++)
			m.occ("P" + (k + 1), m.defProfile(), respond, 2.0 + (k % 2) * 3, 1.0 + k * 0.9, 0.0);
	}
}
