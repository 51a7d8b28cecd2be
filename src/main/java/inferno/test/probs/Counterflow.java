package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;
import java.util.Set;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;

/** Tests for counterflow: two groups walk the length of a corridor 3 m wide towards each other's
 * end. They pass each other and all get out, in steering and SFPE mode; one against many still
 * gets through.
 */
public class Counterflow
{
	private static final String GROUP = "Counterflow";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "ten_each_way_steering", m -> corridor(m, 10, 10), Prob.allCompleted(20),
					Prob.usage("East Exit", 10, 10), Prob.usage("West Exit", 10, 10), Prob.exitTime(16, 120)),
			new Prob(GROUP, "ten_each_way_sfpe", m -> corridor(m, 10, 10), Prob.allCompleted(20),
					Prob.usage("East Exit", 10, 10), Prob.usage("West Exit", 10, 10), Prob.exitTime(16, 120))
					.tweak(Tweaks.steering(false)),
			new Prob(GROUP, "one_against_twenty", m -> corridor(m, 20, 1), Prob.allCompleted(21),
					Prob.usage("West Exit", 1, 1), Prob.exitTime(16, 150)));
	}

	/** A corridor 24 m by 3 m, eastbound occupants at its west end and westbound ones at its east
	 * end. */
	static void corridor(ProbModel m, int east, int west)
	{
		m.room("Corridor", 0, 0, 24, 3);
		EgressDoor eastExit = m.door("East Exit", 24, 0, 24, 3);
		EgressDoor westExit = m.door("West Exit", 0, 0, 0, 3);
		Behavior toEast = m.behavior("East", new GotoExits(Set.of(eastExit)));
		Behavior toWest = m.behavior("West", new GotoExits(Set.of(westExit)));
		// Each group fills a 4 m block across the full 3 m width at its own end. Worked time: the
		// rear of each group walks about 19.5 m, which at 1.19 m/s is about 16.4 s, the lower
		// bound on exit time.
		m.occs("E", east, m.defProfile(), toEast, 0.0, 0.5, 0, 4.5, 3, 0.7);
		m.occs("W", west, m.defProfile(), toWest, 0.0, 19.5, 0, 23.5, 3, 0.7);
	}
}
