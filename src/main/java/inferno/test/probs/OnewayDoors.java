package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.value.ConstVariant;

/** Oneway door behavior tests. A room has a near exit and a far one; the near exit lets occupants
 * through only in the direction it is set to. Set outwards it is used; set inwards occupants go to
 * the far exit, unless their profile lets them ignore one-way doors.
 */
public class OnewayDoors
{
	private static final String GROUP = "OnewayDoors";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "outward", m -> room(m, EgressDoorDir.WEST, true), Prob.allCompleted(6),
					Prob.usage("Near Exit", 6, 6), Prob.usage("Far Exit", 0, 0)),
			new Prob(GROUP, "inward", m -> room(m, EgressDoorDir.EAST, true), Prob.allCompleted(6),
					Prob.usage("Near Exit", 0, 0), Prob.usage("Far Exit", 6, 6)),
			new Prob(GROUP, "inward_ignored", m -> room(m, EgressDoorDir.EAST, false), Prob.allCompleted(6),
					Prob.usage("Near Exit", 6, 6), Prob.usage("Far Exit", 0, 0)));
	}

	/** A room 20 m long with the occupants near its west exit, which is one-way in the given
	 * direction; the east exit is open. */
	static void room(ProbModel m, EgressDoorDir nearDir, boolean obey)
	{
		m.room("Room", 0, 0, 20, 6);
		// The west exit's direction is held constant. WEST lets occupants out through x = 0; EAST
		// only lets them in.
		m.door("Near Exit", 0, 2.5, 0, 3.5).setState(new ConstVariant<>(nearDir));
		m.door("Far Exit", 20, 2.5, 20, 3.5);
		OccProfile prof = m.profile("Occupant");
		// With obey false the profile ignores the one-way state, so the near exit is used even
		// when set inwards.
		ProbModel.setFlag(prof, OccProfile.PROP_OBEY_ONEWAY_DOORS, obey);
		// The crowd is at x 1 to 4, a few metres from the near exit and about 17 m from the far
		// one.
		m.occs("P", 6, prof, m.gotoExits(), 0.0, 1, 1, 4, 5, 1.2);
	}
}
