package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

/** A small flat: three rooms off a hallway that leads to the front door, with two occupants in each
 * room; run in steering and in SFPE mode.
 */
public class Joel
{
	private static final String GROUP = "Joel";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "flat_steering", Joel::flat, Prob.allCompleted(6), Prob.usage("Front Door", 6, 6),
					Prob.exitTime(4, 40)),
			new Prob(GROUP, "flat_sfpe", Joel::flat, Prob.allCompleted(6), Prob.usage("Front Door", 6, 6),
					Prob.exitTime(4, 40))
					.tweak(Tweaks.steering(false)));
	}

	static void flat(ProbModel m)
	{
		m.room("Hallway", 0, 4, 12, 6);
		m.room("Living", 0, 0, 6, 4);
		m.room("Kitchen", 6, 0, 12, 4);
		m.room("Bedroom", 0, 6, 8, 10);
		// The room doors sit on the hallway walls y = 4 and y = 6, within each room's span.
		m.door("Living Door", 4.5, 4, 5.4, 4);
		m.door("Kitchen Door", 6.6, 4, 7.5, 4);
		m.door("Bedroom Door", 6.5, 6, 7.4, 6);
		m.door("Front Door", 12, 4.1, 12, 5.9);
		// Each pair lies inside its own room, so everyone must pass through a room door, the
		// hallway and the front door.
		m.occ("L1", 1.5, 1.5);
		m.occ("L2", 3.0, 2.5);
		m.occ("K1", 10.5, 1.0);
		m.occ("K2", 9.0, 2.5);
		m.occ("B1", 1.0, 9.0);
		m.occ("B2", 2.0, 7.5);
	}
}
