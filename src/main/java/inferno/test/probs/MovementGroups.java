package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

/** Tests of movement groups: three fast walkers (1.5 m/s) and a slow one (0.5 m/s) walk a corridor
 * 20 m long. On their own the fast ones are out long before the slow one; as one movement group
 * they keep together, so they come out with it.
 */
public class MovementGroups
{
	private static final String GROUP = "MovementGroups";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "ungrouped", m -> corridor(m, false), Prob.allCompleted(4), Prob.occTime("Fast1", 11, 16),
					Prob.occTime("Slow", 36, 42)),
			new Prob(GROUP, "grouped", m -> corridor(m, true), Prob.allCompleted(4), Prob.occTime("Fast1", 28, 60),
					Prob.occTime("Slow", 36, 60),
					Prob.that(Intl.intl("the group comes out within 10 s"), kb -> {
						List<Double> t = Prob.completionTimes(kb);
						// Fails unless all four completed; then the fourth and first times must be
						// less than 10 s apart.
						return t.size() == 4 && t.get(3) - t.get(0) < 10;
					})));
	}

	static void corridor(ProbModel m, boolean grouped)
	{
		m.room("Corridor", 0, 0, 20, 4);
		m.door("Exit", 20, 0, 20, 4);
		OccProfile slow = m.profile("Slow", 0.5);
		OccProfile fast = m.profile("Fast", 1.5);
		List<EgressAgent> members = new ArrayList<>();
		// Slow starts 1.0 m in, 19 m from the exit, which takes 38 s at 0.5 m/s. The fast ones
		// start ahead of it at 1.8 m and take about 12 s alone.
		members.add(m.occ("Slow", slow, m.gotoExits(), 1.0, 2.0));
		for (int k = 0; k < 3; k++)
			members.add(m.occ("Fast" + (k + 1), fast, m.gotoExits(), 1.8, 1.0 + k));
		// The group ties all four together, so the fast ones are held to the slow one's pace.
		if (grouped)
			m.md.occGroups.add(OccGroupObj.newGroup("Family", members, Color.BLUE, Color.BLUE));
	}
}
