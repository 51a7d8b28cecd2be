package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

/** Tests for a lecture hall: 60 seated occupants in rows with a centre aisle leave by two doors at
 * the front and one at the back; every door takes a share.
 */
public class LectureHall
{
	private static final String GROUP = "LectureHall";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "three_doors", LectureHall::hall, Prob.allCompleted(60), Prob.usage("Front Left", 5, 40),
					Prob.usage("Front Right", 5, 40), Prob.usage("Back", 5, 40), Prob.exitTime(10, 120)));
	}

	static void hall(ProbModel m)
	{
		m.room("Hall", 0, 0, 16, 14);
		m.door("Front Left", 0, 0.5, 0, 1.7);
		m.door("Front Right", 16, 0.5, 16, 1.7);
		m.door("Back", 7.4, 14, 8.6, 14);
		// six rows of ten, five each side of the aisle
		for (int row = 0; row < 6; row++)
		{
			// Rows are 1.6 m apart, from y = 3 to y = 11.
			double y = 3 + 1.6 * row;
			for (int seat = 0; seat < 5; seat++)
			{
				// The left block spans x = 2 to 6 and the right block x = 10 to 14, leaving the
				// aisle between them. The back door is centred on the aisle at x = 8.
				m.occ("L" + (row + 1) + "-" + (seat + 1), 2.0 + 1.0 * seat, y);
				m.occ("R" + (row + 1) + "-" + (seat + 1), 10.0 + 1.0 * seat, y);
			}
		}
	}
}
