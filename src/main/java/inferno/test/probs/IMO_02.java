package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.agents.OccProfile;
import merlin.data.value.ConstFunction1d;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** IMO test 2 (MSC.1/Circ.1533): keeping the set walking speed up a stair. One person walking at
 * 1.0 m/s, on the stair too, goes 9.7 m along a landing, up a stair 8 m long rising 4 m (8.9 m
 * along its slope) and 10 m along the upper landing to its exit: 28 to 29 s.
 */
public class IMO_02
{
	private static final String GROUP = "IMO_02";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "stair_up", IMO_02::stairUp, Prob.allCompleted(1), Prob.usage("Stair", 1, 1),
					Prob.exitTime(27.0, 31.5)));
	}

	/** A profile walking at the given speed everywhere, stairs up and down included. */
	static OccProfile stairWalker(ProbModel m, double speed)
	{
		OccProfile prof = m.profile("Walker", speed);
		// A unitless factor of 1.0 on both stair speeds keeps the walker at its flat speed on the
		// stair.
		ConstFunction1d full = new ConstFunction1d(new UnitDouble(1.0, Unit.ONE));
		prof.setProperty(OccProfile.PROP_STAIR_SPEED_UP, full);
		prof.setProperty(OccProfile.PROP_STAIR_SPEED_DOWN, full);
		return prof;
	}

	/** Two landings 2 m wide, 4 m apart in height, and the stair between them. */
	static void landings(ProbModel m)
	{
		m.room("Lower", 0.0, 0, 0, 10, 2);
		// The stair runs from x = 10 at height 0 to x = 18 at height 4, across the landings' full
		// 2 m width.
		m.stairX("Stair", 10, 0.0, 18, 4.0, 0, 2);
		m.room("Upper", 4.0, 18, 0, 28, 2);
	}

	static void stairUp(ProbModel m)
	{
		landings(m);
		m.door("Exit", 4.0, 28, 0, 28, 2);
		// Starting 0.3 m in gives 9.7 + 8.9 + 10 = 28.6 m, which takes 28.6 s at 1.0 m/s.
		m.occ("P1", stairWalker(m, 1.0), m.gotoExits(), 0.3, 1.0, 0.0);
	}
}
