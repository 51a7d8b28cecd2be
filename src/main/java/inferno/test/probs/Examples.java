package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merlin.Intl;

/** Example tests: a small office floor and a two-storey building, and every model (.pth file) in
 * the folder named by the system property {@value #EXAMPLES_DIR_PROP}, if set. Each must run to
 * completion with every occupant out.
 */
public class Examples
{
	private static final String GROUP = "Examples";

	/** System property naming a folder of example models to run as well. */
	public static final String EXAMPLES_DIR_PROP = "inferno.test.examples";

	public static List<Prob> getTestProbs()
	{
		List<Prob> probs = new ArrayList<>();
		probs.add(new Prob(GROUP, "office", Examples::office, Prob.allCompleted(24), Prob.exitTime(8, 90)));
		probs.add(new Prob(GROUP, "two_storey", Examples::twoStorey, Prob.allCompleted(20), Prob.usage("Stair", 10, 10),
				Prob.exitTime(10, 150)));

		// With the property unset, only the two built-in tests run.
		String dir = System.getProperty(EXAMPLES_DIR_PROP);
		// listFiles gives null when the path is not a readable folder, and then no file tests are
		// added. The name filter ignores case.
		File[] files = dir != null ? new File(dir).listFiles((d, name) -> name.toLowerCase().endsWith(".pth")) : null;
		if (files != null)
		{
			// Sorting keeps the order of the file tests the same from run to run.
			Arrays.sort(files);
			for (File file : files)
			{
				// Drops the four-character .pth extension, which the filter guarantees in some
				// letter case.
				String name = file.getName().substring(0, file.getName().length() - 4);
				// File models have no usage or time bounds. They pass only when every agent that
				// ever existed has completed.
				probs.add(new Prob(GROUP, name, file, Prob.that(Intl.intl("every occupant completes"),
						kb -> kb.getCompletedOccs().size() == kb.getAllAgentsEver().size())));
			}
		}
		return probs;
	}

	/** Four offices off a corridor, six people in each, the corridor open at both ends. */
	static void office(ProbModel m)
	{
		m.room("Corridor", 0, 5, 24, 7);
		m.door("West Exit", 0, 5, 0, 7);
		m.door("East Exit", 24, 5, 24, 7);
		for (int k = 0; k < 4; k++)
		{
			// Offices are 6 m wide, with x0 = 0, 6, 12, 18. Even ones lie south of the corridor
			// with their door in its wall at y = 5; odd ones lie north with their door at y = 7.
			double x0 = 6 * k;
			boolean south = k % 2 == 0;
			double y0 = south ? 0 : 7, y1 = south ? 5 : 12, yd = south ? 5 : 7;
			m.room("Office " + (k + 1), x0, y0, x0 + 6, y1);
			m.door("Office Door " + (k + 1), x0 + 2.5, yd, x0 + 3.5, yd);
			m.occs("O" + (k + 1) + "-", 6, m.defProfile(), m.gotoExits(), 0.0, x0 + 1, y0 + 1, x0 + 5, y1 - 1, 1.2);
		}
	}

	/** A ground floor with its exit, and an upper floor whose stair comes down through the ground
	 * floor's north wall; ten people on each floor. */
	static void twoStorey(ProbModel m)
	{
		// This is the stair's horizontal length for a 3 m rise at the model's stair slope; the
		// upper floor begins where the stair ends.
		double h = 3.0, run = h / ProbModel.STAIR_RISE * ProbModel.STAIR_RUN;
		m.room("Ground", 0.0, 0, 0, 12, 8);
		m.door("Exit", 0.0, 0, 3, 0, 5);
		m.stairY("Stair", 8, 0.0, 8 + run, h, 9, 11);
		m.room("Upper", h, 0, 8 + run, 12, 16 + run);
		m.occs("G", 10, m.defProfile(), m.gotoExits(), 0.0, 1, 1, 8, 7, 1.2);
		m.occs("U", 10, m.defProfile(), m.gotoExits(), h, 1, 9 + run, 8, 15 + run, 1.2);
	}
}
