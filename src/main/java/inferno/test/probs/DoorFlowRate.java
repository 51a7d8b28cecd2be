package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests of the flow rate attribute of a door: a door limited to 0.5 pers/s lets 20 occupants out
 * at that rate, where the same door without a limit lets them out faster.
 */
public class DoorFlowRate
{
	private static final String GROUP = "DoorFlowRate";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "limited_0.5", m -> room(m, 0.5), Prob.allCompleted(20), Prob.flow("Exit", 0.4, 0.6),
					Prob.exitTime(38, 120)),
			new Prob(GROUP, "unlimited", m -> room(m, Double.NaN), Prob.allCompleted(20), Prob.flow("Exit", 0.6, 5.0),
					Prob.exitTime(5, 45)));
	}

	/** A room 6 m square with 20 occupants and a 1.2 m exit, of the given flow rate limit (none
	 * for NaN). */
	static void room(ProbModel m, double flow)
	{
		m.room("Room", 0, 0, 6, 6);
		if (Double.isNaN(flow))
			m.door("Exit", 6, 2.4, 6, 3.6);
		else
			m.door("Exit", flow, 0.0, 6, 2.4, 6, 3.6);
		m.occs("P", 20, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 4.8, 6, 0.8);
	}
}
