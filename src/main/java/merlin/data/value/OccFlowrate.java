package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;

import inferno.sim.KB;
import inferno.sim.occsource.IOccSourceFlowrate;

/**
 * An occupant source's flow rate as the simulator runs it: a count of occupants due by each time.
 * Every update releases the occupants that have come due since the last one. Times are in
 * seconds of simulation time.
 */
abstract class OccFlowrate implements IOccSourceFlowrate, Serializable {
	private static final long serialVersionUID = 1L;

	/** Guards against a count such as 2.9999999 being taken as 2. */
	private static final double COUNT_TOL = 1e-9;

	/**
	 * Occupants released so far; this state ties the object to one run, and a new flow starts
	 * again from zero.
	 */
	private int d_released = 0;

	/**
	 * The number of occupants due by time t, never decreasing with t (it may have a fraction).
	 */
	protected abstract double countBy(double t);

	/**
	 * The time after which no more occupants come due; infinite when the flow never stops.
	 */
	protected abstract double endTime();

	private int wholeCountBy(double t) {
		// The tolerance lets a count just under a whole number reach it: e.g. 2.9999999999 floors
		// to 3, while 2.5 stays 2.
		return (int) Math.min(Integer.MAX_VALUE, Math.floor(countBy(t) + COUNT_TOL));
	}

	@Override
	public int getMaxCount(double maxTime) {
		return wholeCountBy(maxTime);
	}

	/**
	 * The number of occupants that came due by the current time and were not released yet; they
	 * count as released from now on.
	 */
	@Override
	public int releaseOccs(KB kb, double dt) {
		int due = wholeCountBy(kb.getCurrentSimTime());
		// e.g. at 0.5 pers/s: 1 due by 3 s, 2 by 4 s, so the update at 4 s releases 1.
		int count = due - d_released;
		if (count <= 0)
			return 0;
		d_released = due;
		return count;
	}

	/**
	 * Whether more occupants will still come due.
	 */
	@Override
	public boolean isFlowing(KB kb) {
		double end = endTime();
		if (Double.isInfinite(end))
			return true;
		// Past the end, the flow keeps going until every occupant due by the end has been
		// released, so isFlowing stays true until an update after the end has let them out.
		return kb.getCurrentSimTime() <= end || d_released < wholeCountBy(end);
	}

	@Override
	public double getEndTime(KB kb) {
		return endTime();
	}

	/**
	 * A flow given by a rate in occupants per second; the count due is the rate's integral from
	 * time zero (negative rates count as zero).
	 */
	static final class Rate extends OccFlowrate {
		private static final long serialVersionUID = 1L;

		private final Function1dSim d_rate;

		Rate(Function1dSim rate) {
			d_rate = rate;
		}

		@Override
		protected double countBy(double t) {
			return d_rate.integratePositive(t);
		}

		@Override
		protected double endTime() {
			return d_rate.getPositiveEnd();
		}
	}

	/**
	 * A flow of single occupants each due at a given time.
	 */
	static final class Impulses extends OccFlowrate {
		private static final long serialVersionUID = 1L;

		private final double[] d_times;

		/**
		 * @param times the times occupants come due, ascending
		 */
		Impulses(double[] times) {
			// Cloned and sorted, so the binary search holds for an unsorted caller array, which
			// stays untouched.
			d_times = times.clone();
			Arrays.sort(d_times);
		}

		@Override
		protected double countBy(double t) {
			// the number of times at or before t
			int lo = 0, hi = d_times.length;
			while (lo < hi) {
				// The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
				int mid = (lo + hi) >>> 1;
				if (d_times[mid] <= t)
					lo = mid + 1;
				else
					hi = mid;
			}
			// e.g. times {1, 2, 2, 5} and t = 2 give 3.
			return lo;
		}

		@Override
		protected double endTime() {
			// With no times, or only times before zero, the flow ends at zero.
			return d_times.length == 0 ? 0 : Math.max(0, d_times[d_times.length - 1]);
		}
	}
}
