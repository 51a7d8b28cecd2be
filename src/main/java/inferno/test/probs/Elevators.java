package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.unitsystem.SIUS;

/** Elevator tests: occupants of an upper floor with no stair ride an elevator down to the lobby
 * and leave; a car of nominal load 3 needs two trips for 5 occupants, so they take longer than
 * with a car that takes them all at once.
 */
public class Elevators
{
	private static final String GROUP = "Elevators";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "one_trip", m -> building(m, 17), Prob.allCompleted(5), Prob.usage("Car Door 2", 5, 5),
					Prob.usage("Car Door 1", 5, 5), Prob.exitTime(15, 200)),
			new Prob(GROUP, "two_trips", m -> building(m, 3), Prob.allCompleted(5), Prob.usage("Car Door 1", 5, 5),
					Prob.exitTime(25, 400)));
	}

	/** A lobby with its exit and an upper floor 4 m above it, joined only by an elevator whose
	 * shaft stands against the east walls of both. */
	static void building(ProbModel m, double load)
	{
		m.room("Lobby", 0.0, 0, 0, 10, 6);
		m.door("Exit", 0.0, 0, 2.5, 0, 3.5);
		m.room("Upper", 4.0, 0, 0, 10, 6);
		Elevator car = m.elevator("Car", ProbModel.rect(10, 2, 12.5, 4), new double[] { 10, 2.4, 10, 3.6 }, 0.0, 4.0);
		// A load of 17 takes all five occupants in one trip. A load of 3 needs two trips, 3 and
		// then 2, which is why the two-trip test's lower bound is higher.
		car.setNominalLoad(SIUS.newud(load, 9));
		m.occs("P", 5, m.defProfile(), m.behavior("Ride Down", new GotoElevators(Set.of(car)), new GotoExits()), 4.0,
				2, 1, 8, 5, 1.2);
	}
}
