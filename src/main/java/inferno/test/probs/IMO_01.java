package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

import merlin.data.egress.agents.OccProfile;

/** IMO test 1 (MSC.1/Circ.1533): keeping the set walking speed in a corridor. One person walking
 * at 1.0 m/s covers a corridor 40 m long and 2 m wide in 40 s, in SFPE and in steering mode.
 */
public class IMO_01
{
	private static final String GROUP = "IMO_01";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "corridor_sfpe", IMO_01::corridor, Prob.allCompleted(1), Prob.exitTime(39.5, 42.5))
					.tweak(Tweaks.steering(false)),
			new Prob(GROUP, "corridor_steering", IMO_01::corridor, Prob.allCompleted(1), Prob.exitTime(39.5, 42.5))
					.tweak(Tweaks.steering(true)));
	}

	/** The corridor, open at its far end, and the person standing at its near end. */
	static void corridor(ProbModel m)
	{
		m.room("Corridor", 0, 0, 40, 2);
		m.door("Exit", 40, 0, 40, 2);
		OccProfile prof = m.profile("Walker", 1.0);
		// Starting 0.3 m in leaves 39.7 m, which takes 39.7 s at 1.0 m/s, inside the 39.5 to 42.5
		// s window in either mode.
		m.occ("P1", prof, m.gotoExits(), 0.3, 1.0);
	}
}
