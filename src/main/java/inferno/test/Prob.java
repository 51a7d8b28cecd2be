package inferno.test;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.Tag;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;

/** One problem of a test suite: a model (built in code through the model classes, or read from a
 * .pth file), run through the simulator as {@link inferno.TestSim} runs a .pth file, and the checks
 * made on the simulator's results.
 * <p>
 * A model built in code is first written as a .pth file into the output folder of the problem's
 * group, so that a failing problem can be opened and run again on its own.
 */
public class Prob
{

	/** Builds a problem's model into a new, empty model (one floor at Z = 0, the default profile
	 * and the default behavior). Called on the event dispatch thread with the model locked for
	 * writing. */
	public static interface IModel
	{
		public void build(ProbModel m) throws Exception;
	}



	/** A check of a finished run's results: null when it holds, else what is wrong. */
	public static interface ICheck
	{
		public String check(KB kb);
	}



	/** Time after which a run that is still going is cancelled and the problem failed (s). */
	public static final double DEF_WALL_LIMIT = 600.0;

	/** Simulated time after which a run stops when the problem sets no limit of its own (s). */
	public static final double DEF_MAX_TIME = 3600.0;

	private final String d_group;
	private final String d_name;
	private final IModel d_model;
	private final File d_file;
	private final List<ICheck> d_checks;
	private Tweaks.ITweak d_tweaks = null;
	private double d_maxTime = DEF_MAX_TIME;



	/** A problem whose model is built in code. */
	public Prob(String group, String name, IModel model, ICheck... checks)
	{
		this(group, name, model, null, checks);
	}



	/** A problem whose model is read from a .pth file. */
	public Prob(String group, String name, File pthFile, ICheck... checks)
	{
		this(group, name, null, pthFile, checks);
	}



	private Prob(String group, String name, IModel model, File pthFile, ICheck... checks)
	{
		d_group = group;
		d_name = name;
		d_model = model;
		d_file = pthFile;
		// Copied, so the list does not share the caller's varargs array.
		d_checks = new ArrayList<>(Arrays.asList(checks));
	}



	/** "group/name", unique within a suite. */
	public String getId()
	{
		return d_group + "/" + d_name;
	}



	/** Adds tweaks made to the model and knowledge base before the run; returns this problem. */
	public Prob tweak(Tweaks.ITweak tweak)
	{
		// Combined with the tweaks already added, so repeated calls all apply.
		d_tweaks = d_tweaks == null ? tweak : Tweaks.all(d_tweaks, tweak);
		return this;
	}



	/** Sets the simulated time at which the run stops (s); returns this problem. */
	public Prob maxTime(double seconds)
	{
		d_maxTime = seconds;
		return this;
	}



	/**
	 * Runs the problem, with its outputs in the folder of its group under outRoot, and makes its
	 * checks. Never throws: a failure to build, load or run the model fails the problem.
	 */
	public Result run(File outRoot)
	{
		// Made first, so failures from any step below land in it.
		Result result = new Result(this);
		long wall0 = System.nanoTime();
		File dir = new File(outRoot, d_group);
		String fn = d_name + ".pth";
		try
		{
			// An existing folder is fine; a folder that cannot be made shows up as a failure when
			// files are written into it.
			dir.mkdirs();
			File pth = d_file;
			if (d_model != null)
			{
				// A built model overwrites any file of the same name in the group's folder.
				pth = new File(dir, fn);
				MerlinIO.writeModel(pth, buildModel());
			}

			// the same steps as TestSim's run of a .pth file
			KB kb;
			try (InputStream in = new FileInputStream(pth))
			{
				// The run's time limit is passed as a tweak together with the problem's own
				// tweaks.
				kb = ParsePth.load(in, dir, fn, null, Tweaks.all(Tweaks.maxTime(d_maxTime), d_tweaks),
						ParsePth.OPT_PREPARE_VIS);
			}
			kb.init(EmptyTaskProgress.INSTANCE);
			Param p = kb.getParams();
			p.show_vis = false;

			try (PrintStream log = new PrintStream(new File(dir, d_name + ".log")))
			{
				p.out = log;
				p.err = log;

				TimeAccum ticks = new TimeAccum();
				ticks.begin("INFERNO");
				ticks.begin("STARTUP");
				Engine engine = new Engine(kb, p, ticks);
				ticks.end("STARTUP");

				// A daemon timer does not keep the program alive. It is cancelled in finally so it
				// cannot cancel a later problem's engine. The delay is 600 s = 600000 ms.
				Timer watchdog = new Timer(true);
				watchdog.schedule(new TimerTask() {
					@Override public void run()		{ engine.cancel(); }
				}, (long) (DEF_WALL_LIMIT * 1000));
				try
				{
					engine.run(new TeciProps());
					engine.waitUntilFinished(100);
				}
				finally
				{
					watchdog.cancel();
				}
				ticks.end("INFERNO");

				// A cancelled run fails, but its partial results are still recorded and checked
				// below.
				if (engine.wasCanceled())
					result.fail(String.format(Intl.intl("cancelled after %.0f s of wall-clock time"), DEF_WALL_LIMIT));
			}

			result.simTime = kb.getCurrentSimTime();
			result.completed = kb.getCompletedOccs().size();
			result.total = kb.getAllAgentsEver().size();
			for (ICheck check : d_checks)
			{
				String msg = check.check(kb);
				if (msg != null)
					result.fail(msg);
			}
		}
		catch (Throwable t)
		{
			result.fail(t.toString());
			t.printStackTrace();
		}
		// Covers building, loading, running and checking.
		result.wallTime = (System.nanoTime() - wall0) * 1e-9;
		return result;
	}



	/** Builds the model in code, on the event dispatch thread as the model's writes require. */
	private MerlinData buildModel() throws Exception
	{
		MerlinData md = new MerlinData(false);
		// The build runs in a lambda that cannot throw a checked exception. It is kept here and
		// thrown again on the calling thread.
		Exception[] failure = new Exception[1];
		md.ui(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				d_model.build(new ProbModel(md));
			}
			catch (Exception e)
			{
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		// Reached only when the build succeeded.
		md.ui(() -> {
			md.updateSearches();
			md.updateTopology();
		});
		return md;
	}



	@Override
	public String toString()
	{
		return getId();
	}



	/** The outcome of a run. */
	public static class Result
	{
		public final Prob prob;
		public final List<String> failures = new ArrayList<>();
		/** Simulated time at the end of the run (s). */
		public double simTime = Double.NaN;
		/** Wall-clock time of building, loading and running the model (s). */
		public double wallTime = Double.NaN;
		public int completed = 0;
		public int total = 0;

		public Result(Prob prob)
		{
			this.prob = prob;
		}

		public boolean passed()
		{
			return failures.isEmpty();
		}

		void fail(String msg)
		{
			failures.add(msg);
		}

		@Override
		public String toString()
		{
			String status = passed() ? Intl.intl("PASS") : Intl.intl("FAIL");
			String line = String.format(Intl.intl("%s %s  (T=%.1f s, %d/%d completed, %.1f s wall)"), status, prob.getId(),
					simTime, completed, total, wallTime);
			for (String f : failures)
				line += "\n      " + f;
			return line;
		}
	}



	// ================== checks ====================

	/** Checks what the predicate tests; desc says what that is when it fails. */
	public static ICheck that(String desc, Predicate<KB> test)
	{
		// Null means the check holds.
		return kb -> test.test(kb) ? null : desc;
	}



	/** The number of occupants that completed (left the model or reached a completion state). */
	public static ICheck completed(int lo, int hi)
	{
		return kb -> {
			int n = kb.getCompletedOccs().size();
			return inRange(n, lo, hi) ? null
					: String.format(Intl.intl("%d occupants completed, expected %s"), n, range(lo, hi));
		};
	}



	public static ICheck completed(int count)
	{
		return completed(count, count);
	}



	/** Every occupant that took part completed, and there were count of them. */
	public static ICheck allCompleted(int count)
	{
		return kb -> {
			int all = kb.getAllAgentsEver().size();
			int n = kb.getCompletedOccs().size();
			// The count is checked first. How many completed is reported only when the count is
			// right.
			if (all != count)
				return String.format(Intl.intl("%d occupants took part, expected %d"), all, count);
			return n == all ? null : String.format(Intl.intl("%d of %d occupants completed"), n, all);
		};
	}



	/** The time the last occupant completed (s). */
	public static ICheck exitTime(double lo, double hi)
	{
		return kb -> {
			List<Pair<OccAgent, Double>> done = kb.getCompletedOccs();
			if (done.isEmpty())
				return Intl.intl("no occupant completed");
			// The completed list is in completion order, so its last entry is the latest time.
			double t = done.get(done.size() - 1).v2;
			return inRange(t, lo, hi) ? null
					: String.format(Intl.intl("last completion at %.2f s, expected %s"), t, range(lo, hi));
		};
	}



	/** The time the first occupant completed (s). */
	public static ICheck firstExitTime(double lo, double hi)
	{
		return kb -> {
			List<Pair<OccAgent, Double>> done = kb.getCompletedOccs();
			if (done.isEmpty())
				return Intl.intl("no occupant completed");
			double t = done.get(0).v2;
			return inRange(t, lo, hi) ? null
					: String.format(Intl.intl("first completion at %.2f s, expected %s"), t, range(lo, hi));
		};
	}



	/** The time the named occupant completed (s). */
	public static ICheck occTime(String occName, double lo, double hi)
	{
		return kb -> {
			double t = completionTime(kb, occName);
			if (Double.isNaN(t))
				return String.format(Intl.intl("occupant \"%s\" did not complete"), occName);
			return inRange(t, lo, hi) ? null
					: String.format(Intl.intl("\"%s\" completed at %.2f s, expected %s"), occName, t, range(lo, hi));
		};
	}



	/** The named occupant did not complete. */
	public static ICheck notCompleted(String occName)
	{
		return kb -> {
			// A misnamed occupant is reported apart, as its NaN time would otherwise pass.
			if (findAgent(kb, occName) == null)
				return String.format(Intl.intl("no occupant \"%s\""), occName);
			double t = completionTime(kb, occName);
			return Double.isNaN(t) ? null
					: String.format(Intl.intl("\"%s\" completed at %.2f s, expected it not to"), occName, t);
		};
	}



	/** The first named occupant completed before the second. */
	public static ICheck before(String first, String second)
	{
		return kb -> {
			double t1 = completionTime(kb, first), t2 = completionTime(kb, second);
			if (Double.isNaN(t1) || Double.isNaN(t2))
				return String.format(Intl.intl("\"%s\" or \"%s\" did not complete"), first, second);
			return t1 < t2 ? null
					: String.format(Intl.intl("\"%s\" completed at %.2f s, not before \"%s\" at %.2f s"), first, t1, second, t2);
		};
	}



	/** The number of occupants that went through the named door (or stair, room). */
	public static ICheck usage(String compName, int lo, int hi)
	{
		return kb -> {
			ANode node = findNode(kb, compName);
			if (node == null)
				return String.format(Intl.intl("no component \"%s\""), compName);
			int n = node.getTotalUsage();
			return inRange(n, lo, hi) ? null
					: String.format(Intl.intl("\"%s\" used by %d occupants, expected %s"), compName, n, range(lo, hi));
		};
	}



	/** The mean flow rate through the named door, from the first occupant in to the last one out
	 * (pers/s). */
	public static ICheck flow(String doorName, double lo, double hi)
	{
		return kb -> {
			ANode node = findNode(kb, doorName);
			if (node == null)
				return String.format(Intl.intl("no component \"%s\""), doorName);
			double span = node.getTimeLastPersonExited() - node.getTimeFirstPersonEntered();
			// !(span > 0) also catches NaN, when no one entered or left.
			if (!(span > 0))
				return String.format(Intl.intl("no flow through \"%s\""), doorName);
			// For example, 30 occupants over 20 s is 1.5 pers/s.
			double flow = node.getTotalUsage() / span;
			return inRange(flow, lo, hi) ? null
					: String.format(Intl.intl("flow through \"%s\" %.3f pers/s, expected %s"), doorName, flow, range(lo, hi));
		};
	}



	/** The number of occupants having the named tag at the end of the run. */
	public static ICheck tagged(String tagName, int lo, int hi)
	{
		return kb -> {
			int n = 0;
			// Counts matching tags, so an occupant holding the tag twice counts twice.
			for (Occupant occ : kb.getOccs())
				for (Tag tag : occ.getTags())
					if (tagName.equals(tag.name))
						n++;
			return inRange(n, lo, hi) ? null
					: String.format(Intl.intl("%d occupants tagged \"%s\", expected %s"), n, tagName, range(lo, hi));
		};
	}



	/** The number of occupants that took part, including those made during the run. */
	public static ICheck occCount(int lo, int hi)
	{
		return kb -> {
			int n = kb.getAllAgentsEver().size();
			return inRange(n, lo, hi) ? null
					: String.format(Intl.intl("%d occupants took part, expected %s"), n, range(lo, hi));
		};
	}



	/** The simulated time at the end of the run (s). */
	public static ICheck endTime(double lo, double hi)
	{
		return kb -> {
			double t = kb.getCurrentSimTime();
			return inRange(t, lo, hi) ? null
					: String.format(Intl.intl("run ended at %.2f s, expected %s"), t, range(lo, hi));
		};
	}



	// ================== result look-ups ====================

	/** The agent of the named occupant, or null. */
	public static OccAgent findAgent(KB kb, String occName)
	{
		for (OccAgent a : kb.getAllAgentsEver())
			if (occName.equals(a.getName()))
				return a;
		return null;
	}



	/** The time the named occupant completed, NaN when it did not. */
	public static double completionTime(KB kb, String occName)
	{
		// With duplicate names, the first to complete gives the time.
		for (Pair<OccAgent, Double> p : kb.getCompletedOccs())
			if (occName.equals(p.v1.getName()))
				return p.v2;
		return Double.NaN;
	}



	/** The simulator's node for the named component, or null. */
	public static ANode findNode(KB kb, String name)
	{
		for (ANode node : kb.getNodes())
			if (name.equals(node.name))
				return node;
		return null;
	}



	/** The completion times of the occupants, in completion order. */
	public static List<Double> completionTimes(KB kb)
	{
		List<Double> times = new ArrayList<>();
		for (Pair<OccAgent, Double> p : kb.getCompletedOccs())
			times.add(p.v2);
		return Collections.unmodifiableList(times);
	}



	private static boolean inRange(double v, double lo, double hi)
	{
		// Both ends are inclusive. NaN is never in range, so a missing time fails.
		return v >= lo && v <= hi;
	}



	private static String range(double lo, double hi)
	{
		// An exact expectation prints as one value, as "12".
		if (lo == hi)
			return String.format("%s", fmt(lo));
		return String.format(Intl.intl("%s to %s"), fmt(lo), fmt(hi));
	}



	private static String fmt(double v)
	{
		// Whole values print without decimals (5.0 gives "5", 1.25 gives "1.25"). The 1e9 bound
		// keeps the cast to long within range.
		return v == Math.rint(v) && Math.abs(v) < 1e9 ? Long.toString((long) v) : String.format("%.2f", v);
	}

}
