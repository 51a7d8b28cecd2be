package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;

/** Tests for elevators staggered over a tower: a low-rise car serves the lobby and floors 2 and 3,
 * a high-rise car the lobby and floor 4 only. The occupants of each floor ride their own car, and
 * everyone gets down.
 */
public class ElevatorTowerStagger
{
	private static final String GROUP = "ElevatorTowerStagger";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "low_and_high_rise", ElevatorTowerStagger::tower, Prob.allCompleted(9),
					Prob.usage("High Door 2", 3, 3), Prob.usage("Low Door 1", 6, 6), Prob.usage("High Door 1", 3, 3),
					Prob.exitTime(15, 400)));
	}

	static void tower(ProbModel m)
	{
		double h = 3.5;
		for (int k = 0; k < 4; k++)
			m.room(k == 0 ? "Lobby" : "Floor " + (k + 1), k * h, 0, 0, 10, 8);
		m.door("Exit", 0.0, 0, 3.5, 0, 4.5);
		// The low car stops at the lobby and floors 2 and 3, and the high car only at the lobby
		// and floor 4. Their shafts do not overlap (y 1 to 3 and y 5 to 7).
		Elevator low = m.elevator("Low", ProbModel.rect(10, 1, 12.5, 3), new double[] { 10, 1.4, 10, 2.6 }, 0, h, 2 * h);
		Elevator high = m.elevator("High", ProbModel.rect(10, 5, 12.5, 7), new double[] { 10, 5.4, 10, 6.6 }, 0, 3 * h);
		for (int k = 1; k < 4; k++)
		{
			// k = 1 and 2 (floors 2 and 3) ride the low car, and k = 3 (floor 4) the high one.
			// That puts 6 through Low Door 1 and 3 through each high door.
			Elevator car = k < 3 ? low : high;
			m.occs("F" + (k + 1) + "-", 3, m.defProfile(),
					m.behavior("Ride Down " + (k + 1), new GotoElevators(Set.of(car)), new GotoExits()), k * h, 2, 1, 8, 7, 1.5);
		}
	}
}
