package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.value.ConstVariant;

/** Tests of blocked (closed) doors: occupants go round a closed door to an open one, however near
 * the closed one is; with the only way out closed, nobody completes.
 */
public class BlockedDoor
{
	private static final String GROUP = "BlockedDoor";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "near_exit_closed", BlockedDoor::nearExitClosed, Prob.allCompleted(10),
					Prob.usage("Near Exit", 0, 0), Prob.usage("Far Exit", 10, 10), Prob.exitTime(8, 60)),
			new Prob(GROUP, "inner_door_closed", BlockedDoor::innerDoorClosed, Prob.allCompleted(10),
					Prob.usage("Inner Door", 0, 0), Prob.usage("Hall Door", 10, 10), Prob.exitTime(12, 90)),
			new Prob(GROUP, "only_exit_closed", BlockedDoor::onlyExitClosed, Prob.completed(0)).maxTime(60));
	}

	static void close(EgressDoor door)
	{
		// The door has no direction for the whole run, so it stays closed throughout.
		door.setState(new ConstVariant<>(EgressDoorDir.NONE));
	}

	/** A room with a closed exit next to the occupants and an open one at its far side. */
	static void nearExitClosed(ProbModel m)
	{
		m.room("Room", 0, 0, 10, 10);
		// This exit is on the wall x = 0, right beside the block of occupants at (0, 0)-(4, 3).
		close(m.door("Near Exit", 0, 1, 0, 2));
		m.door("Far Exit", 5, 10, 6, 10);
		// A spacing of 0.8 over a width of 4 gives two rows of five.
		m.occs("P", 10, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 4, 3, 0.8);
	}

	/** A room whose way out is through a hall beside it: the inner door next to the occupants is
	 * closed, the one further on open. */
	static void innerDoorClosed(ProbModel m)
	{
		m.room("Room", 0, 0, 10, 10);
		m.room("Hall", 10, 0, 14, 10);
		// This door is on the wall x = 10 that Room and Hall share, next to the occupants at x = 6
		// to 10.
		close(m.door("Inner Door", 10, 1, 10, 2));
		m.door("Hall Door", 10, 8, 10, 9);
		m.door("Hall Exit", 14, 4.5, 14, 5.5);
		m.occs("P", 10, m.defProfile(), m.gotoExits(), 0.0, 6, 0, 10, 3, 0.8);
	}

	static void onlyExitClosed(ProbModel m)
	{
		m.room("Room", 0, 0, 10, 10);
		close(m.door("Exit", 10, 4.5, 10, 5.5));
		// The default spacing of 0.6 over a width of 4 gives one row of five. Nobody can leave, so
		// the run ends at its 60 s limit.
		m.occs("P", 5, 1, 1, 5, 5);
	}
}
