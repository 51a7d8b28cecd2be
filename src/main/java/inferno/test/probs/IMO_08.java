package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;

/** IMO test 8 (MSC.1/Circ.1533): counterflow. Two rooms 10 m square joined by a corridor 10 m
 * long and 2 m wide; 20 persons cross from the first room to the exit of the second, on their
 * own and then against 10 persons crossing the other way. With the counterflow everyone still
 * gets through, and the crossing takes no less time than without it.
 */
public class IMO_08
{
	private static final String GROUP = "IMO_08";

	public static List<Prob> getTestProbs()
	{
		// Every crosser, whichever way it goes, counts as a corridor user, so usage equals the
		// whole population.
		return List.of(
			new Prob(GROUP, "no_counterflow", m -> rooms(m, 0), Prob.allCompleted(20), Prob.usage("Corridor", 20, 20),
					Prob.firstExitTime(18, 35), Prob.exitTime(20, 90)),
			new Prob(GROUP, "counterflow_10", m -> rooms(m, 10), Prob.allCompleted(30), Prob.usage("Corridor", 30, 30),
					Prob.exitTime(20, 300)));
	}

	/**
	 * against is the size of the group walking from Room B to Exit A; zero leaves that group out.
	 */
	static void rooms(ProbModel m, int against)
	{
		m.room("Room A", 0, 0, 10, 10);
		m.room("Corridor", 10, 4, 20, 6);
		m.room("Room B", 20, 0, 30, 10);
		m.door("Door A", 10, 4, 10, 6);
		m.door("Door B", 20, 4, 20, 6);
		EgressDoor exitA = m.door("Exit A", 0, 4, 0, 6);
		EgressDoor exitB = m.door("Exit B", 30, 4, 30, 6);

		// Each group is bound to the exit on the far side, so both must pass through the 2 m
		// corridor.
		Behavior toB = m.behavior("To B", new GotoExits(Set.of(exitB)));
		Behavior toA = m.behavior("To A", new GotoExits(Set.of(exitA)));
		m.occs("AB", 20, m.defProfile(), toB, 0.0, 1, 1, 9, 9, 0.8);
		if (against > 0)
			m.occs("BA", against, m.defProfile(), toA, 0.0, 21, 1, 29, 9, 0.8);
	}
}
