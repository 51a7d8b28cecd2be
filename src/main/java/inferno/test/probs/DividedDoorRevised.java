package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Test for the divided door model: a wide opening made of two doors side by side, with a wall
 * stub between them; the crowd divides between the two halves, and together they pass it about as
 * fast as one door of their combined width.
 */
public class DividedDoorRevised
{
	private static final String GROUP = "DividedDoorRevised";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "two_halves", m -> room(m, true), Prob.allCompleted(40), Prob.usage("Left Half", 8, 32),
					Prob.usage("Right Half", 8, 32), Prob.exitTime(10, 90)),
			new Prob(GROUP, "whole", m -> room(m, false), Prob.allCompleted(40), Prob.usage("Whole", 40, 40),
					Prob.exitTime(10, 90)));
	}

	static void room(ProbModel m, boolean divided)
	{
		m.room("Room", 0, 0, 8, 8);
		if (divided)
		{
			// Each half is 1 m wide with a 0.2 m stub between them. That matches the 2 m of the
			// whole door.
			m.door("Left Half", 8, 2.9, 8, 3.9);
			m.door("Right Half", 8, 4.1, 8, 5.1);
		}
		else
		{
			m.door("Whole", 8, 3.0, 8, 5.0);
		}
		m.occs("P", 40, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 6, 8, 0.75);
	}
}
