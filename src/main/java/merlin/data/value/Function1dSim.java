package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

/**
 * The plain-number form of a 1-D function handed to the simulator: straight lines between points
 * (x ascending), the first and last y beyond the ends. Two points at the same x make a step;
 * exactly at that x the later point's y applies.
 */
final class Function1dSim implements DoubleUnaryOperator, Serializable {
	private static final long serialVersionUID = 1L;

	private final double[] d_xs;
	private final double[] d_ys;

	/**
	 * @param xs ascending x values, at least one
	 * @param ys the y value at each x
	 */
	Function1dSim(double[] xs, double[] ys) {
		if (xs.length == 0 || xs.length != ys.length)
			throw new IllegalArgumentException("A function needs one y for each x, and at least one point");
		// Copies, so later writes to the caller's arrays do not change the function.
		d_xs = xs.clone();
		d_ys = ys.clone();
	}

	@Override
	public double applyAsDouble(double x) {
		int n = d_xs.length;
		if (x < d_xs[0])
			return d_ys[0];
		if (x >= d_xs[n - 1])
			return d_ys[n - 1];
		// last point at or before x; the segment from it to the next point holds x
		int i = 0;
		// Stops at the last point at or before x, so at a step the later point wins; e.g. xs {0,
		// 5, 5, 10}, ys {0, 1, 3, 3} at x = 5 lands on the second 5 and gives 3.
		while (i + 1 < n && d_xs[i + 1] <= x)
			++i;
		double x0 = d_xs[i], x1 = d_xs[i + 1];
		if (x1 == x0)
			return d_ys[i + 1];
		// e.g. points (0, 0) and (10, 2) give 1 at x = 5.
		return d_ys[i] + (d_ys[i + 1] - d_ys[i]) * (x - x0) / (x1 - x0);
	}

	/**
	 * The area between the function's positive part and the x axis from 0 to x (negative values
	 * count as zero).
	 */
	double integratePositive(double x) {
		// Nothing counts before time zero, so points at negative x only shape the line.
		if (x <= 0)
			return 0;
		int n = d_xs.length;
		double sum = 0;
		double a = 0;
		// the parts before the first point and after the last one are flat
		if (a < d_xs[0]) {
			double b = Math.min(x, d_xs[0]);
			sum += Math.max(0, d_ys[0]) * (b - a);
			a = b;
		}
		for (int i = 0; i + 1 < n && a < x; ++i) {
			double x0 = d_xs[i], x1 = d_xs[i + 1];
			if (x1 <= a)
				continue;
			double from = Math.max(a, x0), to = Math.min(x, x1);
			// A step has zero width here, so it adds nothing and lineAt is never asked to divide
			// by zero.
			if (to > from)
				sum += positiveLineArea(from, lineAt(i, from), to, lineAt(i, to));
			a = to;
		}
		if (a < x)
			sum += Math.max(0, d_ys[n - 1]) * (x - a);
		return sum;
	}

	/** y on the straight segment from point i to point i+1 (no step handling). */
	private double lineAt(int i, double x) {
		double x0 = d_xs[i], x1 = d_xs[i + 1];
		return d_ys[i] + (d_ys[i + 1] - d_ys[i]) * (x - x0) / (x1 - x0);
	}

	/** The area under the positive part of the straight line from (x0, y0) to (x1, y1). */
	private static double positiveLineArea(double x0, double y0, double x1, double y1) {
		if (y0 >= 0 && y1 >= 0)
			return 0.5 * (y0 + y1) * (x1 - x0);
		if (y0 <= 0 && y1 <= 0)
			return 0;
		// the line crosses zero: only the triangle on the positive side counts
		double xz = x0 + (x1 - x0) * (-y0) / (y1 - y0);
		// e.g. from (0, 2) to (4, -2): the line crosses zero at 2, giving the triangle 0.5 · 2 · 2
		// = 2.
		return y0 > 0 ? 0.5 * y0 * (xz - x0) : 0.5 * y1 * (x1 - xz);
	}

	/**
	 * The x after which the function stays at zero or below, from 0 on; infinite when the last y is
	 * positive.
	 */
	double getPositiveEnd() {
		int n = d_xs.length;
		if (d_ys[n - 1] > 0)
			return Double.POSITIVE_INFINITY;
		// Zero when no y is positive.
		double end = 0;
		// e.g. xs {0, 10, 20}, ys {1, 1, 0}: the second point is positive and its segment reaches
		// zero at 20, so the end is 20.
		for (int i = 0; i < n; ++i) {
			if (d_ys[i] > 0)
				end = Math.max(end, d_xs[Math.min(i + 1, n - 1)]);
		}
		return end;
	}

	@Override
	public String toString() {
		return "Function1dSim[x=" + Arrays.toString(d_xs) + ", y=" + Arrays.toString(d_ys) + "]";
	}
}
