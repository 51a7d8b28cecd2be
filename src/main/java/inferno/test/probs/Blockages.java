package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Tests for obstacles (blockages) that change the speed of occupants inside them over time: a
 * corridor blocked in its middle until 20 s holds the occupant until then, and a stretch of
 * corridor where occupants move at half speed slows them accordingly.
 */
public class Blockages
{
	private static final String GROUP = "Blockages";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			// the blockage clears at 20 s, then 9 m to go
			new Prob(GROUP, "blocked_until_20s", m -> corridor(m, 0.0, 20), Prob.allCompleted(1), Prob.exitTime(26, 34)),
			// 9.7 m at 1.0 m/s and 10 m at 0.5 m/s
			new Prob(GROUP, "half_speed", m -> corridor(m, 0.5, Double.NaN), Prob.allCompleted(1), Prob.exitTime(29, 33.5)));
	}

	/** A corridor 20 m long with an obstacle of the given speed factor over its second half, or,
	 * when it clears at time t, over x = 9 to 11. */
	static void corridor(ProbModel m, double factor, double t)
	{
		m.room("Corridor", 0, 0, 20, 2);
		m.door("Exit", 20, 0, 20, 2);
		// At 1.0 m/s the expected times equal the metres walked plus any wait.
		m.occ("P1", m.profile("Walker", 1.0), m.gotoExits(), 0.3, 1.0);
		// A NaN t means a constant factor. Otherwise the factor holds until t, and the speed goes
		// back to a factor of 1.0 from then on.
		IVariant<UnitDouble> speed = Double.isNaN(t)
				? new ConstVariant<>(new UnitDouble(factor, Unit.ONE))
				: new DiscreteVariant<>(new UnitDouble(factor, Unit.ONE),
						new DiscreteVariant.Entry<>(ProbModel.s(t), new UnitDouble(1.0, Unit.ONE)));
		merlin.data.egress.geom.SpeedModifier mod = new merlin.data.egress.geom.SpeedModifier(
				merlin.data.egress.geom.SpeedModifier.Type.FACTOR, speed);
		if (Double.isNaN(t))
			m.blockage("Slow Zone", 0.0, 10, 0, 20, 2, mod);
		else
			m.blockage("Blocked Zone", 0.0, 9, 0, 11, 2, mod);
	}
}
