package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.util.stat.UniformCurve;

/** IMO test 7 (MSC.1/Circ.1533): assignment of population demographics. Ten persons whose walking
 * speeds are drawn evenly from 1.0 to 1.5 m/s each walk 20 m to a wide exit, apart from each
 * other: every time lies between 20/1.5 and 20/1.0 s (plus the start), and the speeds differ.
 */
public class IMO_07
{
	private static final String GROUP = "IMO_07";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "speed_distribution", IMO_07::lanes, Prob.allCompleted(10), Prob.firstExitTime(13.0, 21.0),
					Prob.exitTime(13.3, 21.5),
					Prob.that(Intl.intl("walking speeds are not all the same"), kb -> {
						List<Double> t = Prob.completionTimes(kb);
						// Needs at least two times, and they must spread over more than 0.5 s.
						return t.size() > 1 && t.get(t.size() - 1) - t.get(0) > 0.5;
					})));
	}

	static void lanes(ProbModel m)
	{
		m.room("Hall", 0, 0, 20.5, 20);
		m.door("Exit", 20.5, 0, 20.5, 20);
		OccProfile prof = m.profile("Demographic");
		// Each occupant draws its own maximum speed from 1.0 to 1.5 m/s.
		prof.setProperty(OccProfile.PROP_MAXVEL, new UniformCurve(ProbModel.speedUd(1.0), ProbModel.speedUd(1.5)));
		// One person per 2 m lane (y = 1 to 19), each starting 0.5 m in. Each walks 20 m to the
		// full-width exit: 13.3 to 20 s.
		for (int k = 0; k < 10; k++)
			m.occ("P" + (k + 1), prof, m.gotoExits(), 0.5, 1.0 + 2.0 * k, 0.0);
	}
}
