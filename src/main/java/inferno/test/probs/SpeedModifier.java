package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.value.ConstVariant;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.UniformCurve;

/** Tests for speed modifiers of rooms and for the spread of speeds between occupants. A room
 * halving speeds (by factor or by a 0.5 m/s limit) doubles the time to cross it; occupants whose
 * speeds are drawn from a range cross a room in times spread over the matching range.
 */
public class SpeedModifier
{
	private static final String GROUP = "SpeedModifier";

	public static List<Prob> getTestProbs()
	{
		// Fully qualified names are needed because this class is itself named SpeedModifier.
		return List.of(
			// 19.7 m at 1.0 m/s, at half speed
			new Prob(GROUP, "factor_0.5", m -> corridor(m, new merlin.data.egress.geom.SpeedModifier(
					merlin.data.egress.geom.SpeedModifier.Type.FACTOR, new ConstVariant<>(new UnitDouble(0.5, Unit.ONE)))),
					Prob.allCompleted(1), Prob.exitTime(38.5, 43)),
			new Prob(GROUP, "limit_0.5", m -> corridor(m, new merlin.data.egress.geom.SpeedModifier(
					merlin.data.egress.geom.SpeedModifier.Type.LIMIT, new ConstVariant<>(ProbModel.speedUd(0.5)))),
					Prob.allCompleted(1), Prob.exitTime(38.5, 43)),
			new Prob(GROUP, "none", m -> corridor(m, merlin.data.egress.geom.SpeedModifier.DEFAULT),
					Prob.allCompleted(1), Prob.exitTime(19.2, 22)),
			new Prob(GROUP, "speed_spread", SpeedModifier::spread, Prob.allCompleted(8), Prob.firstExitTime(13, 20.5),
					Prob.exitTime(14, 21),
					Prob.that(Intl.intl("occupants do not all take the same time"), kb -> {
						List<Double> t = Prob.completionTimes(kb);
						// This compares the last and first entries of the list. With fewer than
						// two times it fails.
						return t.size() > 1 && t.get(t.size() - 1) - t.get(0) > 0.5;
					})));
	}

	static void corridor(ProbModel m, merlin.data.egress.geom.SpeedModifier mod)
	{
		EgressRoom room = m.room("Corridor", 0, 0, 20, 2);
		// The modifier applies to the whole corridor.
		room.setSpeedModifier(mod);
		m.door("Exit", 20, 0, 20, 2);
		// P1 starts at x 0.3, 19.7 m from the exit. At 1.0 m/s that is 19.7 s, or 39.4 s at half
		// speed.
		m.occ("P1", m.profile("Walker", 1.0), m.gotoExits(), 0.3, 1.0);
	}

	/** Eight occupants in lanes of their own, with speeds from 1.0 to 1.5 m/s, 20 m from a wide
	 * exit. */
	static void spread(ProbModel m)
	{
		m.room("Hall", 0, 0, 20.5, 16);
		m.door("Exit", 20.5, 0, 20.5, 16);
		OccProfile prof = m.profile("Varied");
		// Each occupant's maximum speed is drawn between 1.0 and 1.5 m/s. Over 20 m that gives
		// between 13.3 s and 20 s.
		prof.setProperty(OccProfile.PROP_MAXVEL, new UniformCurve(ProbModel.speedUd(1.0), ProbModel.speedUd(1.5)));
		for (int k = 0; k < 8; k++)
			m.occ("P" + (k + 1), prof, m.gotoExits(), 0.5, 1.0 + 2.0 * k);
	}
}
