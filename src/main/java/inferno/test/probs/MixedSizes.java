package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.agents.OccProfile;

/** Tests for mixed sizes of occupants: small (0.3 m) and large (0.7 m) occupants leave a room
 * together through a door the large ones fit through only just, and a door only the small ones fit
 * through is used by them alone.
 */
public class MixedSizes
{
	private static final String GROUP = "MixedSizes";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "small_and_large", m -> room(m, false), Prob.allCompleted(20), Prob.exitTime(5, 120)),
			new Prob(GROUP, "small_only_door", m -> room(m, true), Prob.allCompleted(20),
					Prob.usage("Small Door", 1, 10), Prob.usage("Exit", 10, 19)));
	}

	static OccProfile sized(ProbModel m, String name, double width)
	{
		OccProfile prof = m.profile(name);
		// The diameter sets how wide a gap the occupant needs.
		prof.setProperty(OccProfile.PROP_DIAMETER, ProbModel.length(width));
		return prof;
	}

	static void room(ProbModel m, boolean smallDoor)
	{
		m.room("Room", 0, 0, 10, 8);
		// The 0.8 m exit is just wide enough for the 0.7 m occupants.
		m.door("Exit", 10, 3.6, 10, 4.4);
		if (smallDoor)
			m.door("Small Door", 0, 3.8, 0, 4.2);
		OccProfile small = sized(m, "Small", 0.3);
		OccProfile large = sized(m, "Large", 0.7);
		m.occs("S", 10, small, m.gotoExits(), 0.0, 3, 0, 7, 4, 0.8);
		m.occs("L", 10, large, m.gotoExits(), 0.0, 3, 4, 7, 8, 0.9);
	}
}
