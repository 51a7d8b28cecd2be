package inferno.test.probs;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

import merlin.Intl;

/** A stand of a stadium: three tiers of seating, each 0.9 m above the one in front, joined by
 * aisle stairs at both ends down to a concourse with an exit at each end. The 45 spectators all
 * come down the aisles, the lower aisles carrying those from the tiers above.
 */
public class Stadiums
{
	private static final String GROUP = "Stadiums";

	private static final int TIERS = 3, PER_TIER = 15;

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "stand_steering", Stadiums::stand, Prob.allCompleted(TIERS * PER_TIER),
					Prob.that(Intl.intl("the lowest aisles carry everyone"), kb -> usage(kb, 1) == TIERS * PER_TIER),
					Prob.exitTime(10, 240)),
			new Prob(GROUP, "stand_sfpe", Stadiums::stand, Prob.allCompleted(TIERS * PER_TIER),
					Prob.that(Intl.intl("the lowest aisles carry everyone"), kb -> usage(kb, 1) == TIERS * PER_TIER),
					Prob.exitTime(10, 300))
					.tweak(Tweaks.steering(false)));
	}

	/** The number of spectators using the aisles up to tier k. */
	static int usage(KB kb, int tier)
	{
		int n = 0;
		for (String side : new String[] { "W", "E" })
		{
			// A missing node adds nothing to the count.
			ANode node = Prob.findNode(kb, "Aisle " + tier + " " + side);
			if (node != null)
				n += node.getTotalUsage();
		}
		return n;
	}

	/** The concourse (y from 0 to 3) and the tiers, each 3 m deep with 1.5 m of aisle stair in
	 * front of it. */
	static void stand(ProbModel m)
	{
		m.room("Concourse", 0, 0, 30, 3);
		m.door("West Exit", 0, 0, 0, 3);
		m.door("East Exit", 30, 0, 30, 3);
		for (int k = 1; k <= TIERS; k++)
		{
			// Each aisle climbs from the tier below; for tier 1 that is the concourse at z 0.
			double z = 0.9 * k, zBelow = 0.9 * (k - 1);
			// The pitch is 4.5 m: 1.5 m of aisle then 3 m of tier. For example, tier 1 is y 4.5 to
			// 7.5 and its aisle y 3 to 4.5, where the concourse ends.
			double y0 = 4.5 * k;
			m.room("Tier " + k, z, 0, y0, 30, y0 + 3);
			// The aisles are 1.5 m wide, near each end of the 30 m stand.
			m.stairY("Aisle " + k + " W", y0 - 1.5, zBelow, y0, z, 1.0, 2.5);
			m.stairY("Aisle " + k + " E", y0 - 1.5, zBelow, y0, z, 27.5, 29.0);
			// Spectators fill x 3 to 27, between the two aisles.
			m.occs("T" + k + "-", PER_TIER, m.defProfile(), m.gotoExits(), z, 3, y0, 27, y0 + 3, 1.6);
		}
	}
}
