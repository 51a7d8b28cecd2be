package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Minor custom polygon geometry problems: occupants find their way out of a triangular room, a
 * U-shaped room whose exit is at the end of the other arm, and a room joined to another along a
 * slanted wall.
 */
public class Geometry
{
	private static final String GROUP = "Geometry";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "triangle", Geometry::triangle, Prob.allCompleted(6), Prob.exitTime(3, 30)),
			// round the inner wall: 18 m at least
			new Prob(GROUP, "u_shape", Geometry::uShape, Prob.allCompleted(4), Prob.firstExitTime(14, 35),
					Prob.exitTime(17, 50)),
			new Prob(GROUP, "slanted_door", Geometry::slanted, Prob.allCompleted(4), Prob.usage("Slanted Door", 4, 4),
					Prob.exitTime(4, 40)));
	}

	static void triangle(ProbModel m)
	{
		// A right triangle with legs of 12 m along y = 0 and 9 m along x = 0; the exit sits on the
		// 12 m leg.
		m.poly("Triangle", 0.0, 0, 0, 12, 0, 0, 9);
		m.door("Exit", 5, 0, 6, 0);
		m.occs("P", 6, m.defProfile(), m.gotoExits(), 0.0, 0.5, 3, 4.5, 5, 0.8);
	}

	static void uShape(ProbModel m)
	{
		m.poly("U", 0.0, 0, 0, 10, 0, 10, 10, 7, 10, 7, 2, 3, 2, 3, 10, 0, 10);
		m.door("Exit", 8, 10, 9, 10);
		// They start at the top of the west arm and the exit is at the top of the east arm, so
		// they must go down and round the inner wall.
		m.occs("P", 4, m.defProfile(), m.gotoExits(), 0.0, 0, 8, 3, 10, 0.7);
	}

	static void slanted(ProbModel m)
	{
		// two rooms meeting along the wall from (6, 0) to (4, 8)
		m.poly("West", 0.0, 0, 0, 6, 0, 4, 8, 0, 8);
		m.poly("East", 0.0, 6, 0, 12, 0, 12, 8, 4, 8);
		// Both ends lie on the shared wall x = 6 - y/4, so the door joins the two rooms.
		m.door("Slanted Door", 5.5, 2, 5, 4);
		m.door("Exit", 12, 3.5, 12, 4.5);
		m.occs("P", 4, m.defProfile(), m.gotoExits(), 0.0, 0.5, 2, 3, 6, 1.0);
	}
}
