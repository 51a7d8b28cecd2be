package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.agents.OccProfile;

/** Tests for the can-use-stairs property of profiles. Occupants of an upper floor have a short way
 * out down a stair and a longer one over a bridge exit on their own floor: those who may use
 * stairs take the stair, those who may not take the bridge.
 */
public class CanUseStairs
{
	private static final String GROUP = "CanUseStairs";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "can_use", m -> floors(m, true), Prob.allCompleted(5), Prob.usage("Stair", 5, 5),
					Prob.usage("Bridge Exit", 0, 0)),
			new Prob(GROUP, "cannot_use", m -> floors(m, false), Prob.allCompleted(5), Prob.usage("Stair", 0, 0),
					Prob.usage("Bridge Exit", 5, 5)));
	}

	static void floors(ProbModel m, boolean canUse)
	{
		m.room("Upper", 3.0, 0, 0, 20, 6);
		// This exit is at x = 0, at the end of Upper away from the occupants and the stair.
		m.door("Bridge Exit", 3.0, 0, 2.5, 0, 3.5);
		// The top is at x = 20 on Upper's wall and the bottom at x = 25 on Ground's wall, between
		// y = 2 and 4. A rise of 3 m gives 17 steps.
		m.stairX("Stair", 25, 0.0, 20, 3.0, 2, 4);
		m.room("Ground", 0.0, 25, 0, 28, 6);
		m.door("Ground Exit", 0.0, 28, 2, 28, 4);
		OccProfile prof = m.profile("Occupant");
		ProbModel.setFlag(prof, OccProfile.PROP_CAN_USE_STAIRS, canUse);
		// A spacing of 1.0 over 3.5 m gives three per row, at x = 16.75, 17.75 and 18.75.
		m.occs("P", 5, prof, m.gotoExits(), 3.0, 16, 1, 19.5, 5, 1.0);
	}
}
