package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.RefugeFilter;

/** Tests for the capacity of components: ten occupants make for the nearest refuge room; with its
 * capacity limited to four, the others go on to the far refuge, and without the limit all ten
 * fit in the near one.
 */
public class ComponentCapacity
{
	private static final String GROUP = "ComponentCapacity";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "capacity_4", m -> rooms(m, true), Prob.allCompleted(10), Prob.usage("Near Door", 1, 4),
					Prob.usage("Far Door", 6, 9)),
			new Prob(GROUP, "no_capacity_limit", m -> rooms(m, false), Prob.allCompleted(10),
					Prob.usage("Near Door", 10, 10), Prob.usage("Far Door", 0, 0)));
	}

	/** A hall with a refuge next to the occupants and another at its far end. */
	static void rooms(ProbModel m, boolean limited)
	{
		m.room("Hall", 0, 0, 24, 6);
		EgressRoom near = m.room("Near Refuge", 0, 6, 6, 12);
		EgressRoom far = m.room("Far Refuge", 18, 6, 24, 12);
		m.door("Near Door", 2.5, 6, 3.5, 6);
		m.door("Far Door", 20.5, 6, 21.5, 6);
		// Both rooms are marked as refuges so RefugeFilter picks them without a room list.
		near.setRefugeArea(true);
		far.setRefugeArea(true);
		if (limited)
		{
			// The limit is set and then enabled. The unlimited case leaves both untouched, so all
			// ten can fit in the near room.
			near.setCapacity(new ConstOccCount(4));
			near.setCapacityEnabled(true);
		}
		// The empty set leaves the choice of room to the filter. The occupants spread over x 1 to
		// 7, closest to the near door at x 3.
		m.occs("P", 10, m.defProfile(),
				m.behavior("To Refuge", new GotoRooms(RefugeFilter.INSTANCE, Set.<IEgressOccupiable>of())), 0.0, 1, 1, 7, 5,
				1.2);
	}
}
