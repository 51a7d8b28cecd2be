package inferno.test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import merlin.Intl;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

/** A suite of test problems, run as a program: each problem is run in turn, its result printed,
 * and the count of passed and failed problems printed last.
 * <pre>
 * java inferno.test.ITestSuite [-out DIR] [-suite CLASS] [PATTERN...]
 * </pre>
 * The suite is {@link NightlyTests} unless another class implementing this interface is named.
 * Outputs go to DIR (default "nightly-out" in the working folder), one folder per group. With
 * patterns given, only the problems whose "group/name" contains a match of one of them run. The
 * exit status is 0 when every problem that ran passed, 1 otherwise.
 */
public interface ITestSuite
{

	public static final String DEF_SUITE = "inferno.test.NightlyTests";

	public static final String DEF_OUT_DIR = "nightly-out";



	/** The problems of the suite, in the order they run. */
	public Collection<Prob> getTests();



	/** Runs the problems that any of the patterns find (all when there are none), printing each
	 * result; returns the results. */
	public static List<Prob.Result> run(ITestSuite suite, File outDir, List<Pattern> patterns)
	{
		List<Prob.Result> results = new ArrayList<>();
		for (Prob prob : suite.getTests())
		{
			// find matches anywhere in the id, so "door" selects every problem containing it. With
			// no patterns, every problem runs.
			if (!patterns.isEmpty() && patterns.stream().noneMatch(p -> p.matcher(prob.getId()).find()))
				continue;
			Prob.Result result = prob.run(outDir);
			System.out.println(result);
			// Flushed, so each result shows as soon as its problem ends, even if a later one
			// hangs.
			System.out.flush();
			results.add(result);
		}
		return results;
	}



	public static void main(String[] args) throws Exception
	{
		String suiteName = DEF_SUITE;
		File outDir = new File(DEF_OUT_DIR);
		List<Pattern> patterns = new ArrayList<>();
		for (int m = 0; m < args.length; m++)
		{
			// A trailing "-out" or "-suite" with no value falls through and is taken as a pattern.
			if (args[m].equals("-out") && m + 1 < args.length)
				outDir = new File(args[++m]);
			else if (args[m].equals("-suite") && m + 1 < args.length)
				suiteName = args[++m];
			else
				patterns.add(Pattern.compile(args[m]));
		}

		// the unit systems are made before any model, as TestSim does
		SIUS.getInstance();
		EnglishUS.getInstance();

		// The named class needs a public no-argument constructor.
		ITestSuite suite = (ITestSuite) Class.forName(suiteName).getDeclaredConstructor().newInstance();
		List<Prob.Result> results = run(suite, outDir, patterns);

		int passed = 0, failed = 0;
		System.out.println();
		for (Prob.Result result : results)
		{
			if (result.passed())
			{
				passed++;
			}
			else
			{
				failed++;
				System.out.println(String.format(Intl.intl("failed: %s"), result.prob.getId()));
			}
		}
		// not translated: this closing line is read by tools
		System.out.println(String.format("%d passed, %d failed", passed, failed));
		// 0 also when no problem ran, as nothing failed.
		System.exit(failed == 0 ? 0 : 1);
	}

}
