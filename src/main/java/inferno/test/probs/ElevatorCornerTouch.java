package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;

/** Tests for an elevator whose shaft touches a room at its corner: the shaft stands in the corner
 * outside the rooms, its wall in line with theirs, and its door opens right beside the corner.
 * The occupants still find the door and ride down.
 */
public class ElevatorCornerTouch
{
	private static final String GROUP = "ElevatorCornerTouch";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "corner_shaft", ElevatorCornerTouch::building, Prob.allCompleted(3),
					Prob.usage("Car Door 2", 3, 3), Prob.exitTime(15, 200)));
	}

	static void building(ProbModel m)
	{
		m.room("Lobby", 0.0, 0, 0, 10, 6);
		m.door("Exit", 0.0, 0, 2.5, 0, 3.5);
		m.room("Upper", 4.0, 0, 0, 10, 6);
		// the shaft's north wall runs on from the rooms' north walls
		Elevator car = m.elevator("Car", ProbModel.rect(10, 4, 12.5, 6), new double[] { 10, 4.9, 10, 6 }, 0.0, 4.0);
		// The occupants start on the upper floor (elevation 4.0). The usage counts read Car Door 1
		// as the lobby stop and Car Door 2 as the upper one.
		m.occs("P", 3, m.defProfile(), m.behavior("Ride Down", new GotoElevators(Set.of(car)), new GotoExits()), 4.0,
				2, 1, 8, 5, 1.5);
	}
}
