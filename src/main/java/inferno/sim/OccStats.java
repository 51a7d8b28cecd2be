package inferno.sim;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Statistics over the occupants of a run, for the summary.
 */
public class OccStats implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A number computed for each element (e.g. an occupant's completion time).
	 */
	@FunctionalInterface
	public interface ValueFunction<T> {
		public double getValue(T obj);
	}

	/**
	 * Minimum, maximum (with the elements that have them), average and standard deviation of a
	 * value over a collection. NaN values are left out; an empty collection gives zeros.
	 */
	public static class QuantityStats<T> {
		public final double min, max, avg, stddev;
		public final T minElement, maxElement;
		public final int count;

		public QuantityStats(double min, double max, double avg, double stddev, T minElement, T maxElement, int count) {
			this.min = min;
			this.max = max;
			this.avg = avg;
			this.stddev = stddev;
			this.minElement = minElement;
			this.maxElement = maxElement;
			this.count = count;
		}

		public static <T> QuantityStats<T> getStats(Collection<? extends T> objs, ValueFunction<? super T> func) {
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			T minEl = null, maxEl = null;
			double sum = 0, sumSq = 0;
			int n = 0;
			for (T obj : objs) {
				double v = func.getValue(obj);
				if (Double.isNaN(v))
					continue;
				if (v < min) {
					min = v;
					minEl = obj;
				}
				if (v > max) {
					max = v;
					maxEl = obj;
				}
				sum += v;
				sumSq += v * v;
				n++;
			}
			if (n == 0)
				return new QuantityStats<>(0, 0, 0, 0, null, null, 0);
			double avg = sum / n;
			// sample standard deviation; a single value has none
			double var = n > 1 ? Math.max(0, (sumSq - n * avg * avg) / (n - 1)) : 0;
			return new QuantityStats<>(min, max, avg, Math.sqrt(var), minEl, maxEl, n);
		}
	}

	/**
	 * What the run recorded for one occupant: time spent per trigger (attractor), per occupant
	 * target, in congestion and in contact with others.
	 */
	public static class PerAgentData implements Serializable {
		private static final long serialVersionUID = 1L;

		public final Map<AttractorSim, Double> attractorTime = new LinkedIdentityHashMap<>();
		public final Map<OccTarget, Double> occTargetTimeActive = new LinkedIdentityHashMap<>();
		public final Map<OccTarget, Double> occTargetTimeReserved = new LinkedIdentityHashMap<>();
		/** Time spent in congestion, s. */
		public double congestionTime = 0;
		/** Time spent within the interpersonal reference distance of others, summed over them, s. */
		public double contactTime = 0;
		/** The occupant's places over the trailing congestion averaging time, as {t, x, y, z}. */
		private final ArrayDeque<double[]> d_trail = new ArrayDeque<>();

		/** Adds dt to the time spent following the trigger. */
		public void addAttractorTime(AttractorSim attr, double dt) {
			attractorTime.merge(attr, dt, Double::sum);
		}

		/** Adds dt to the time spent at (active) or holding (reserved) the target. */
		public void addOccTargetTime(OccTarget target, boolean active, double dt) {
			(active ? occTargetTimeActive : occTargetTimeReserved).merge(target, dt, Double::sum);
		}

		/**
		 * Adds dt to the congestion time when the occupant's velocity averaged over the trailing
		 * averaging time (its move over that time) is below the congestion velocity.
		 */
		public void addCongestionTime(double t, Point3d loc, double dt, Param p) {
			d_trail.addLast(new double[] { t, loc.x, loc.y, loc.z });
			while (d_trail.peekFirst()[0] < t - p.low_speed_averaging_time - 1e-9)
				d_trail.removeFirst();
			double[] first = d_trail.peekFirst();
			if (t > first[0] && loc.distance(new Point3d(first[1], first[2], first[3])) < p.low_speed_threshold * (t - first[0]))
				congestionTime += dt;
		}
	}

	/**
	 * @return the travel distances of the occupants that completed.
	 */
	public QuantityStats<OccAgent> getTravelDistanceStats(KB kb) {
		Collection<OccAgent> completed = kb.getCompletedAgents();
		return QuantityStats.getStats(completed, oa -> oa.getOcc().totalDistanceMeters);
	}

	/**
	 * @return how long the occupant was in the simulation: from its creation to when it left, or
	 *         to now.
	 */
	public double getExistanceTime(KB kb, OccAgent oa) {
		double end = oa.isDone() ? oa.getOcc().getTimeDone() : kb.getCurrentSimTime();
		return Math.max(0, end - oa.getCreationTime());
	}
}
