package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.agents.OccProfile;

/** Tests for the legs of steering affected by others in the way: fast occupants stuck behind a
 * slow one in a corridor too narrow to pass get out no sooner than the slow one allows, and in a
 * wide corridor they overtake it.
 */
public class Frustration
{
	private static final String GROUP = "Frustration";

	public static List<Prob> getTestProbs()
	{
		// wide_overtaking: Fast1 needs 17.8 m at 1.5 m/s, about 12 s, which is its lower bound.
		return List.of(
			// the slow walker needs 17 m at 0.5 m/s
			new Prob(GROUP, "narrow_no_passing", m -> corridor(m, 0.8), Prob.allCompleted(4),
					Prob.occTime("Slow", 33, 40), Prob.occTime("Fast1", 34, 55), Prob.before("Slow", "Fast3")),
			new Prob(GROUP, "wide_overtaking", m -> corridor(m, 4.0), Prob.allCompleted(4),
					Prob.occTime("Slow", 33, 40), Prob.before("Fast1", "Slow"), Prob.occTime("Fast1", 12, 30)));
	}

	/** A corridor 20 m long, a slow walker at its head and three fast ones behind it. */
	static void corridor(ProbModel m, double width)
	{
		m.room("Corridor", 0, 0, 20, width);
		m.door("Exit", 20, 0, 20, width);
		OccProfile slow = m.profile("Slow", 0.5);
		OccProfile fast = m.profile("Fast", 1.5);
		// Everyone stands on the centre line, the fast ones 0.8 m apart behind the slow one. At
		// 0.8 m width there is no room to pass.
		double y = width / 2;
		m.occ("Slow", slow, m.gotoExits(), 3.0, y);
		m.occ("Fast1", fast, m.gotoExits(), 2.2, y);
		m.occ("Fast2", fast, m.gotoExits(), 1.4, y);
		m.occ("Fast3", fast, m.gotoExits(), 0.6, y);
	}
}
