package merlin.data.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import inferno.sim.occsource.IOccSourceFlowrate;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * A flow rate given as intervals of time, each with a rate; in each interval the rate times its
 * length (rounded to a whole number) of occupants are released, each at a random time within the
 * interval. The seed of a simulation fixes the times, e.g. a step function of 1 pers/s for 10 s
 * every 30 s.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RandomizedImpulseFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	/**
	 * How release times are spread within an interval.
	 */
	public enum Distribution {
		/** Every time in the interval is equally likely. */
		UNIFORM;
	}

	/**
	 * A span of time with a rate.
	 */
	public static class Interval implements Serializable {
		private static final long serialVersionUID = 1L;

		public final UnitDouble start;
		public final UnitDouble length;
		public final UnitDouble rate;

		public Interval(UnitDouble start, UnitDouble length, UnitDouble rate) {
			this.start = Objects.requireNonNull(start, "start");
			this.length = Objects.requireNonNull(length, "length");
			this.rate = Objects.requireNonNull(rate, "rate");
		}

		/**
		 * The whole number of occupants released in the interval: the rate times the length,
		 * rounded.
		 */
		public int getCount() {
			// Read in occupants per second and seconds whatever the stored units; e.g. 0.5 pers/s
			// for 3 s gives 1.5, rounded to 2; a negative product gives 0.
			double count = rate.getValue(Function1dUnits.FLOW_RATE) * length.getValue(Function1dUnits.TIME);
			return (int) Math.max(0, Math.round(count));
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Interval other && start.equals(other.start) && length.equals(other.length)
					&& rate.equals(other.rate);
		}

		@Override
		public int hashCode() {
			return Objects.hash(start, length, rate);
		}

		@Override
		public String toString() {
			return "[" + start + " + " + length + ": " + rate + "]";
		}
	}

	public final Distribution distribution;
	/**
	 * The intervals as given (unmodifiable).
	 */
	public final List<Interval> intervals;

	public RandomizedImpulseFunction1d(Distribution distribution, List<Interval> intervals) {
		this.distribution = Objects.requireNonNull(distribution, "distribution");
		// Copied, so later changes to the caller's list do not reach this function.
		this.intervals = Collections.unmodifiableList(new ArrayList<>(intervals));
	}

	/**
	 * The release times (in seconds, ascending) the seed gives.
	 */
	private double[] getReleaseTimes(long seed) {
		// One generator for all intervals, drawn in the given interval order: the same seed and
		// order always give the same times, but reordering the intervals changes them.
		Random rand = new Random(seed);
		List<Double> times = new ArrayList<>();
		for (Interval interval : intervals) {
			double start = interval.start.getValue(Function1dUnits.TIME);
			// A negative length counts as zero, putting all of that interval's occupants at its
			// start.
			double length = Math.max(0, interval.length.getValue(Function1dUnits.TIME));
			int count = interval.getCount();
			for (int i = 0; i < count; ++i) {
				switch (distribution) {
				case UNIFORM:
					// e.g. start 30 s, length 10 s: times fall from 30 s up to but not including
					// 40 s.
					times.add(start + rand.nextDouble() * length);
					break;
				}
			}
		}
		double[] result = times.stream().mapToDouble(Double::doubleValue).toArray();
		// Overlapping or unordered intervals mix their times, so they are sorted for the impulse
		// flow.
		Arrays.sort(result);
		return result;
	}

	// Sums the same rounded counts getReleaseTimes uses, so it matches the number of release times
	// for any seed.
	private int getTotalCount() {
		int total = 0;
		for (Interval interval : intervals)
			total += interval.getCount();
		return total;
	}

	/**
	 * The interval count and occupant total, e.g. "10 intervals, 100 occupants".
	 */
	@Override
	public String format(Function<? super Unit, ? extends Unit> displayUnit) {
		// A single interval is shown by its own rate, length and start instead of totals.
		if (intervals.size() == 1) {
			Interval iv = intervals.get(0);
			return String.format(Intl.intl("%1$s for %2$s from %3$s"),
					Global.format(iv.rate, displayUnit.apply(iv.rate.getUnit())),
					Global.format(iv.length, displayUnit.apply(iv.length.getUnit())),
					Global.format(iv.start, displayUnit.apply(iv.start.getUnit())));
		}
		return String.format(Intl.intl("%1$d intervals, %2$d occupants"), intervals.size(), getTotalCount());
	}

	/**
	 * The mean rate: each interval's rate within it (summed where intervals overlap), zero
	 * elsewhere.
	 */
	@Override
	public DoubleUnaryOperator toInfernoFunction(Unit xUnit, Unit yUnit) {
		// breakpoints: every interval start and end, with the summed rate just after each
		List<Double> cuts = new ArrayList<>();
		for (Interval iv : intervals) {
			double a = iv.start.getValue(xUnit);
			cuts.add(a);
			cuts.add(a + iv.length.getValue(xUnit));
		}
		if (cuts.isEmpty())
			return new Function1dSim(new double[] { 0 }, new double[] { 0 });
		// Sorted so the steps go in time order; a time shared by several starts or ends gives
		// repeated steps at the same rate.
		Collections.sort(cuts);
		double[] xs = new double[2 * cuts.size()];
		double[] ys = new double[2 * cuts.size()];
		// The rate before the first start is zero.
		double prev = 0;
		for (int i = 0; i < cuts.size(); ++i) {
			double x = cuts.get(i);
			double rate = 0;
			for (Interval iv : intervals) {
				double a = iv.start.getValue(xUnit);
				double b = a + iv.length.getValue(xUnit);
				// Half-open: an interval counts at its start but not at its end, so the rate drops
				// exactly where it ends.
				if (a <= x && x < b)
					rate += iv.rate.getValue(yUnit);
			}
			// a step at each breakpoint: the rate before it, then the rate after it
			xs[2 * i] = x;
			ys[2 * i] = prev;
			xs[2 * i + 1] = x;
			ys[2 * i + 1] = rate;
			prev = rate;
		}
		// e.g. 1 pers/s from 0 s for 10 s: cuts {0, 10} give points (0, 0), (0, 1), (10, 1), (10,
		// 0), so 1 inside and 0 from 10 s on. The integral is the unrounded rate times length, so
		// it can differ from the released count by getCount's rounding.
		return new Function1dSim(xs, ys);
	}

	/**
	 * Each interval's occupants released at the random times the seed gives; the flow ends with
	 * the last one.
	 */
	@Override
	public IOccSourceFlowrate toInfernoOccSourceFlowrate(long seed) {
		// The seed fixes the times; with no intervals the flow is empty and ends at zero.
		return new OccFlowrate.Impulses(getReleaseTimes(seed));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RandomizedImpulseFunction1d other && distribution == other.distribution
				&& intervals.equals(other.intervals);
	}

	@Override
	public int hashCode() {
		return 31 * distribution.hashCode() + intervals.hashCode();
	}

	@Override
	public String toString() {
		return "RandomizedImpulseFunction1d[" + distribution + ", " + intervals + "]";
	}
}
