package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.Set;
import java.util.List;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;

import thunderheadeng.util.Predicates;

/** ChecksOtherRoom tests: before leaving, occupants go to check a room off their way out, so they
 * pass through that room's door and take longer than those who leave at once.
 */
public class ChecksOtherRoom
{
	private static final String GROUP = "ChecksOtherRoom";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "leave_at_once", m -> rooms(m, false), Prob.allCompleted(2), Prob.usage("Side Door", 0, 0),
					Prob.exitTime(6, 14)),
			// the detour into the side room (its door is 4 m from the start) and back, about 4.6 m, on top
			new Prob(GROUP, "check_side_room", m -> rooms(m, true), Prob.allCompleted(2), Prob.usage("Side Door", 2, 4),
					Prob.exitTime(10, 30)));
	}

	static void rooms(ProbModel m, boolean check)
	{
		m.room("Office", 0, 0, 10, 6);
		// The side room lies north of the office, and its door sits in the shared wall at x 1.5 to
		// 2.5. That is off the straight line from the occupants to the east exit.
		EgressRoom side = m.room("Side Room", 0, 6, 4, 10);
		m.door("Side Door", 1.5, 6, 2.5, 6);
		m.door("Exit", 10, 2.5, 10, 3.5);
		Behavior behavior = m.gotoExits();
		if (check)
			behavior = m.behavior("Check Side Room", new GotoRooms(Predicates.alwaysTrue(), Set.<IEgressOccupiable>of(side)),
					new GotoExits());
		// Worked time: from (2, 2) to the exit at x = 10 is about 8 m, which at 1.19 m/s is about
		// 6.8 s, the lower bound for leaving at once.
		m.occ("P1", m.defProfile(), behavior, 2, 2);
		m.occ("P2", m.defProfile(), behavior, 2, 3.5);
	}
}
