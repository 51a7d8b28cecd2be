package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;

/** Tests for occupants bunching up when they cross each other: two pedestrians meet head on in a
 * corridor, and two groups cross at right angles in the middle of a cross-shaped hall; nobody is
 * held up for long.
 */
public class Encounter
{
	private static final String GROUP = "Encounter";

	public static List<Prob> getTestProbs()
	{
		// head_on: A starts at x = 1 and B at x = 19, so each walks 19 m to the far door and must
		// pass the other halfway. crossing_groups: each exit must take exactly its own eight.
		return List.of(
			// 19 m each
			new Prob(GROUP, "head_on", Encounter::headOn, Prob.allCompleted(2), Prob.occTime("A", 15.5, 22),
					Prob.occTime("B", 15.5, 22)),
			new Prob(GROUP, "crossing_groups", Encounter::crossing, Prob.allCompleted(16),
					Prob.usage("North Exit", 8, 8), Prob.usage("East Exit", 8, 8), Prob.exitTime(14, 60)));
	}

	static void headOn(ProbModel m)
	{
		m.room("Corridor", 0, 0, 20, 2);
		EgressDoor east = m.door("East Exit", 20, 0, 20, 2);
		EgressDoor west = m.door("West Exit", 0, 0, 0, 2);
		// A walks east and B walks west, both on the corridor's centre line y = 1.
		m.occ("A", m.defProfile(), m.behavior("East", new GotoExits(Set.of(east))), 1.0, 1.0);
		m.occ("B", m.defProfile(), m.behavior("West", new GotoExits(Set.of(west))), 19.0, 1.0);
	}

	/** A cross of two corridors 4 m wide and 24 m long; one group walks north, the other east. */
	static void crossing(ProbModel m)
	{
		m.poly("Cross", 0.0, 10, 0, 14, 0, 14, 10, 24, 10, 24, 14, 14, 14, 14, 24, 10, 24, 10, 14, 0, 14, 0, 10, 10, 10);
		EgressDoor north = m.door("North Exit", 10, 24, 14, 24);
		EgressDoor east = m.door("East Exit", 24, 10, 24, 14);
		// The N group starts at the south end of the north-south arm and the E group at the west
		// end of the east-west arm, so both paths cross the 4 m square at the centre.
		m.occs("N", 8, m.defProfile(), m.behavior("North", new GotoExits(Set.of(north))), 0.0, 10, 0.5, 14, 2.5, 1.0);
		m.occs("E", 8, m.defProfile(), m.behavior("East", new GotoExits(Set.of(east))), 0.0, 0.5, 10, 2.5, 14, 1.0);
	}
}
