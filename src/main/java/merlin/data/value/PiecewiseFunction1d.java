package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jscience.physics.units.Unit;

import inferno.sim.occsource.IOccSourceFlowrate;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * A function given by points joined by straight lines, e.g. speed as a function of density. Before
 * the first point and after the last one the function keeps the end point's value. Two points at
 * the same x make a step.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PiecewiseFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	/**
	 * One point of the function.
	 */
	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;

		public final UnitDouble x;
		public final UnitDouble y;

		public Entry(UnitDouble x, UnitDouble y) {
			this.x = Objects.requireNonNull(x, "x");
			this.y = Objects.requireNonNull(y, "y");
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Entry other && x.equals(other.x) && y.equals(other.y);
		}

		@Override
		public int hashCode() {
			return 31 * x.hashCode() + y.hashCode();
		}

		@Override
		public String toString() {
			return "(" + x + ", " + y + ")";
		}
	}

	/**
	 * The points in x order (at least one).
	 */
	public final Entry[] entries;

	public PiecewiseFunction1d(Entry... entries) {
		// Function1dSim needs at least one point, so an empty function is refused here rather than
		// when it goes to the simulator.
		if (entries.length == 0)
			throw new IllegalArgumentException("A piecewise function needs at least one point");
		// Cloned so the caller's array keeps its order.
		Entry[] sorted = entries.clone();
		// stable, so the points of a step keep their order
		Arrays.sort(sorted, (a, b) -> a.x.compareTo(b.x));
		this.entries = sorted;
	}

	/**
	 * A function from plain numbers given as x, y pairs, e.g.
	 * {@code newFunction(Unit.ONE, Unit.ONE, 0, 1.0, 1.8, 0.02)}.
	 */
	public static PiecewiseFunction1d newFunction(Unit xUnit, Unit yUnit, double... xy) {
		// An odd count would leave an x without a y; e.g. 4 numbers give 2 points.
		if (xy.length == 0 || xy.length % 2 != 0)
			throw new IllegalArgumentException("Points must be given as x, y pairs");
		Entry[] entries = new Entry[xy.length / 2];
		// Element 2i is the x and 2i + 1 the y of point i.
		for (int i = 0; i < entries.length; ++i)
			entries[i] = new Entry(new UnitDouble(xy[2 * i], xUnit), new UnitDouble(xy[2 * i + 1], yUnit));
		return new PiecewiseFunction1d(entries);
	}

	/**
	 * A function from points given as {x, y} pairs.
	 */
	public static PiecewiseFunction1d newFunction(UnitDouble[][] points) {
		// Each row is read as {x, y}; further elements are ignored, and an empty array is refused
		// by the constructor.
		Entry[] entries = new Entry[points.length];
		for (int i = 0; i < points.length; ++i)
			entries[i] = new Entry(points[i][0], points[i][1]);
		return new PiecewiseFunction1d(entries);
	}

	/**
	 * The points in display units, e.g. "(0.0 m, 0.2 m/s), (5.0 m, 1.2 m/s)".
	 */
	@Override
	public String format(Function<? super Unit, ? extends Unit> displayUnit) {
		String points = Arrays.stream(entries)
				.map(e -> "(" + Global.format(e.x, displayUnit.apply(e.x.getUnit())) + ", "
						+ Global.format(e.y, displayUnit.apply(e.y.getUnit())) + ")")
				.collect(Collectors.joining(", "));
		return String.format(Intl.intl("Piecewise: %s"), points);
	}

	@Override
	public DoubleUnaryOperator toInfernoFunction(Unit xUnit, Unit yUnit) {
		// Each point is converted to the requested units; the order stays the one sorted by stored
		// x.
		double[] xs = new double[entries.length];
		double[] ys = new double[entries.length];
		for (int i = 0; i < entries.length; ++i) {
			xs[i] = entries[i].x.getValue(xUnit);
			ys[i] = entries[i].y.getValue(yUnit);
		}
		return new Function1dSim(xs, ys);
	}

	/**
	 * Occupants come at the rate the function gives for each time, from time zero on; the flow
	 * ends where the rate drops to zero for good.
	 */
	@Override
	public IOccSourceFlowrate toInfernoOccSourceFlowrate(long seed) {
		// Read in occupants per second; parts before time zero release nobody, and a last point
		// above zero makes the flow endless. E.g. (0 s, 1 pers/s), (10 s, 0 pers/s) releases 5
		// occupants, ending at 10 s. The seed plays no part.
		return new OccFlowrate.Rate((Function1dSim) toInfernoFunction(Function1dUnits.TIME, Function1dUnits.FLOW_RATE));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PiecewiseFunction1d other && Arrays.equals(entries, other.entries);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(entries);
	}

	@Override
	public String toString() {
		return "PiecewiseFunction1d" + Arrays.toString(entries);
	}
}
