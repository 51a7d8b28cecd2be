package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.geom.EgressDoor;

/** Tests for restricting the components occupants may use: occupants whose profile rejects the
 * near exit walk to the far one, while the others take the near one; a profile that may use no
 * doors at all leaves nobody out.
 */
public class ComponentRestrictions
{
	private static final String GROUP = "ComponentRestrictions";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "near_exit_rejected", m -> room(m, CompRestrictions.Mode.FROM_LIST), Prob.allCompleted(6),
					Prob.usage("Near Exit", 3, 3), Prob.usage("Far Exit", 3, 3)),
			new Prob(GROUP, "no_doors", m -> room(m, CompRestrictions.Mode.NONE), Prob.completed(3),
					Prob.notCompleted("R1"), Prob.usage("Far Exit", 0, 0))
					.maxTime(60));
	}

	/** A room 20 m long with an exit at each end; three free occupants and three restricted ones,
	 * all next to the near (west) exit. */
	static void room(ProbModel m, CompRestrictions.Mode mode)
	{
		m.room("Room", 0, 0, 20, 6);
		EgressDoor near = m.door("Near Exit", 0, 2.5, 0, 3.5);
		m.door("Far Exit", 20, 2.5, 20, 3.5);
		OccProfile restricted = m.profile("Restricted");
		// Stored as the profile editor stores it: a list is kept only for FROM_LIST (here the
		// rejected doors); NONE is not rejected and lists no exceptions.
		boolean fromList = mode == CompRestrictions.Mode.FROM_LIST;
		// This door entry carries the flag and the mode matching the list passed below.
		CompRestrictions.CompRestrictionsInfo doors = new CompRestrictions.CompRestrictionsInfo(fromList, mode);
		restricted.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, new CompRestrictions(
				fromList ? Set.<IMerlinObj>of(near) : Set.<IMerlinObj>of(), Map.of(CompRestrictions.Type.DOOR, doors)));
		// Both groups start in x 1 to 4 beside the near exit, the free ones at y 1 to 2 and the
		// restricted ones at y 4 to 5.
		m.occs("F", 3, m.defProfile(), m.gotoExits(), 0.0, 1, 1, 4, 2, 1.0);
		m.occs("R", 3, restricted, m.gotoExits(), 0.0, 1, 4, 4, 5, 1.0);
	}
}
