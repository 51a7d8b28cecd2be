package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;

/** IMO test 10 (MSC.1/Circ.1533): exit route allocation. Twelve cabins along a corridor, one
 * person each; the persons of the four cabins at the west end are assigned the main exit at the
 * far (east) end of the corridor, the others the secondary exit at the west end. Each exit is used
 * by exactly the persons assigned to it.
 */
public class IMO_10
{
	private static final String GROUP = "IMO_10";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "cabin_allocation", IMO_10::cabins, Prob.allCompleted(12), Prob.usage("Main Exit", 4, 4),
					Prob.usage("Secondary Exit", 8, 8), Prob.exitTime(10, 90)));
	}

	static void cabins(ProbModel m)
	{
		m.room("Corridor", 0, 4, 24, 6);
		EgressDoor main = m.door("Main Exit", 24, 4, 24, 6);
		EgressDoor secondary = m.door("Secondary Exit", 0, 4, 0, 6);
		Behavior toMain = m.behavior("Main", new GotoExits(Set.of(main)));
		Behavior toSecondary = m.behavior("Secondary", new GotoExits(Set.of(secondary)));
		// Six pairs of cabins, each 4 m wide, face each other across the corridor (y = 4 to 6).
		// Each cabin has a 1 m door in the middle of its corridor wall.
		for (int k = 0; k < 6; k++)
		{
			double x0 = 4 * k;
			m.room("Cabin S" + (k + 1), x0, 0, x0 + 4, 4);
			m.room("Cabin N" + (k + 1), x0, 6, x0 + 4, 10);
			m.door("Cabin Door S" + (k + 1), x0 + 1.5, 4, x0 + 2.5, 4);
			m.door("Cabin Door N" + (k + 1), x0 + 1.5, 6, x0 + 2.5, 6);
			// k < 2 picks the cabins at x = 0 to 8, two south and two north, which gives the four
			// persons the main exit expects. The other eight use the secondary exit.
			Behavior behavior = k < 2 ? toMain : toSecondary;
			m.occ("S" + (k + 1), m.defProfile(), behavior, x0 + 2, 2);
			m.occ("N" + (k + 1), m.defProfile(), behavior, x0 + 2, 8);
		}
	}
}
