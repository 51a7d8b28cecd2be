package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;
import inferno.test.Tweaks;

import java.util.List;

/** Tests for crowding at small doors: 30 occupants pressing on a door 0.8 m wide all get
 * through, whether they swarm at it (steering) or flow through it smoothly (door queues), at a
 * flow a small door can carry.
 */
public class CrowdedSmallDoor
{
	private static final String GROUP = "CrowdedSmallDoor";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "swarm", CrowdedSmallDoor::room, Prob.allCompleted(30), Prob.flow("Exit", 0.3, 2.5),
					Prob.exitTime(10, 150))
					.tweak(Tweaks.steering(true)),
			new Prob(GROUP, "smooth", CrowdedSmallDoor::room, Prob.allCompleted(30), Prob.flow("Exit", 0.3, 1.2),
					Prob.exitTime(25, 150))
					.tweak(Tweaks.all(Tweaks.steering(true), Tweaks.doorQueues(true))));
	}

	static void room(ProbModel m)
	{
		m.room("Room", 0, 0, 6, 8);
		// This is the 0.8 m door, centred in the 8 m east wall.
		m.door("Exit", 6, 3.6, 6, 4.4);
		m.occs("P", 30, m.defProfile(), m.gotoExits(), 0.0, 0, 0, 5, 8, 0.7);
	}
}
