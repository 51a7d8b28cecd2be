package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressStair;
import merlin.data.value.ConstVariant;

/** Tests of escalators: stairs made one-way with a constant speed. Occupants of an upper floor
 * ride a down escalator next to them at its speed; an escalator running up is not used to go
 * down, and they walk to the plain stair at the far end of the floor instead.
 */
public class Escalators
{
	private static final String GROUP = "Escalators";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "down_escalator", m -> floors(m, true), Prob.allCompleted(3),
					Prob.usage("Escalator", 3, 3), Prob.usage("Stair", 0, 0), Prob.exitTime(15, 90)),
			new Prob(GROUP, "up_escalator_not_taken_down", m -> floors(m, false), Prob.allCompleted(3),
					Prob.usage("Escalator", 0, 0), Prob.usage("Stair", 3, 3), Prob.exitTime(15, 120)));
	}

	/**
	 * A ground floor with its exit, and an upper floor 4 m up reached by an escalator at its west
	 * end and a stair at its east end; both run north from the ground floor's north wall (y = 4) to
	 * the upper floor's south wall (y = 11).
	 */
	static void floors(ProbModel m, boolean down)
	{
		m.room("Ground", 0.0, 0, 0, 40, 4);
		m.door("Exit", 0.0, 20, 0, 21, 0);
		m.room("Upper", 4.0, 10, 11, 30, 15);
		EgressStair escalator = m.stairY("Escalator", 4, 0.0, 11, 4.0, 10, 11.2);
		// Running down means running south, from the upper floor's edge at y = 11 to the ground at
		// y = 4. Running up reverses this, and the escalator must then not be used to descend.
		escalator.setDirection(down ? EgressDoorDir.SOUTH : EgressDoorDir.NORTH);
		// A constant speed modifier moves riders at the escalator's 0.75 m/s.
		escalator.setSpeedModifier(new merlin.data.egress.geom.SpeedModifier(
				merlin.data.egress.geom.SpeedModifier.Type.CONSTANT, new ConstVariant<>(ProbModel.speedUd(0.75))));
		m.stairY("Stair", 4, 0.0, 11, 4.0, 28.8, 30);
		// The three start at the west end, beside the escalator. The stair at x = 28.8 to 30 is a
		// longer walk, so the up case allows more time.
		m.occs("P", 3, m.defProfile(), m.gotoExits(), 4.0, 11, 12, 15, 14, 1.2);
	}
}
