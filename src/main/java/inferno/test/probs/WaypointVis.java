package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoWaypoint;

/** Tests for waypoints: an occupant visits the four corners of a room, in order, before it leaves,
 * and waypoints in other rooms lead it through those rooms.
 */
public class WaypointVis
{
	private static final String GROUP = "WaypointVis";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			// round the four sides of 8 m and 9.8 m to the exit: 41.8 m
			new Prob(GROUP, "room_corners", WaypointVis::corners, Prob.allCompleted(1), Prob.exitTime(31, 46)),
			// the back door is crossed in and out again
			new Prob(GROUP, "through_other_room", WaypointVis::otherRoom, Prob.allCompleted(1),
					Prob.usage("Back Door", 2, 2), Prob.exitTime(12, 35)));
	}

	static GotoWaypoint waypoint(EgressRoom room, double x, double y)
	{
		// Waypoints lie on the floor plane (z = 0) with an upward normal, and each belongs to the
		// room passed in.
		return new GotoWaypoint(null, new Point3d(x, y, 0), room, new Vector3d(0, 0, 1), ProbModel.m(0.25));
	}

	static void corners(ProbModel m)
	{
		EgressRoom room = m.room("Room", 0, 0, 10, 10);
		m.door("Exit", 10, 4.5, 10, 5.5);
		// Starting at (1, 1), the occupant goes round the room counterclockwise: (9, 1), (9, 9),
		// (1, 9) and back to (1, 1), then to the exit.
		Behavior tour = m.behavior("Tour", waypoint(room, 9, 1), waypoint(room, 9, 9), waypoint(room, 1, 9),
				waypoint(room, 1, 1), new GotoExits());
		m.occ("P1", m.defProfile(), tour, 1, 1);
	}

	static void otherRoom(ProbModel m)
	{
		m.room("Front", 0, 0, 10, 4);
		EgressRoom back = m.room("Back", 0, 4, 10, 8);
		m.door("Back Door", 4.5, 4, 5.5, 4);
		m.door("Exit", 10, 1.5, 10, 2.5);
		Behavior visit = m.behavior("Visit Back", waypoint(back, 5, 7), new GotoExits());
		// The occupant starts in Front. The waypoint at (5, 7) lies in Back, which it can only
		// reach through Back Door, so the door is crossed twice.
		m.occ("P1", m.defProfile(), visit, 1, 2);
	}
}
