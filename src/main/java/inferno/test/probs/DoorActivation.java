package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.value.DiscreteVariant;

/** Door directional activation tests: a door whose state changes at a set time. A door closed until
 * 20 s keeps the occupants in until then; a door open both ways until 5 s and then only inwards
 * lets no one out after that.
 */
public class DoorActivation
{
	private static final String GROUP = "DoorActivation";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "opens_at_20s", m -> room(m, EgressDoorDir.NONE, 20, EgressDoorDir.ALL),
					Prob.allCompleted(5), Prob.firstExitTime(20, 26), Prob.exitTime(20, 40)),
			new Prob(GROUP, "opens_outward_at_20s", m -> room(m, EgressDoorDir.NONE, 20, EgressDoorDir.EAST),
					Prob.allCompleted(5), Prob.firstExitTime(20, 26), Prob.exitTime(20, 40)),
			new Prob(GROUP, "turns_inward_at_5s", m -> room(m, EgressDoorDir.ALL, 5, EgressDoorDir.WEST),
					Prob.completed(0)).maxTime(60));
	}

	/** Five occupants 10 m or more from an east exit whose state changes at time t. */
	static void room(ProbModel m, EgressDoorDir before, double t, EgressDoorDir after)
	{
		m.room("Room", 0, 0, 14, 6);
		EgressDoor exit = m.door("Exit", 14, 2.5, 14, 3.5);
		// The door holds `before` until time t and `after` from then on. On this east wall, EAST
		// is the outward direction and WEST the inward one.
		exit.setState(new DiscreteVariant<>(before, new DiscreteVariant.Entry<>(ProbModel.s(t), after)));
		m.occs("P", 5, m.defProfile(), m.gotoExits(), 0.0, 0, 2, 4, 4, 0.8);
	}
}
