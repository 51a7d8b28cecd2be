// Replacement for the maker's library class thunderheadeng.geometry.AParametric2D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/** Base of 2D curves: numeric arc length and nearest point from {@link #get(double)}. */
public abstract class AParametric2D implements IParametric2D
{
    private static final long serialVersionUID = 1L;

    protected static final int SAMPLES = 64;

    @Override
    public double length()
    {
        double len = 0;
        Point2d prev = get(0);
        for (int m = 1; m <= SAMPLES; ++m) {
            Point2d p = get((double) m / SAMPLES);
            len += prev.distance(p);
            prev = p;
        }
        return len;
    }

    @Override
    public double getClosestT(Point2d p)
    {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int m = 0; m <= SAMPLES; ++m) {
            double d = get((double) m / SAMPLES).distanceSquared(p);
            if (d < bestD) {
                bestD = d;
                best = m;
            }
        }
        double lo = Math.max(0, (best - 1.0) / SAMPLES), hi = Math.min(1, (best + 1.0) / SAMPLES);
        for (int it = 0; it < 60; ++it) {
            double a = lo + (hi - lo) / 3, b = hi - (hi - lo) / 3;
            if (get(a).distanceSquared(p) <= get(b).distanceSquared(p)) hi = b;
            else lo = a;
        }
        return (lo + hi) * 0.5;
    }

    /** Default path form: a polyline through samples of the curve. */
    @Override
    public void appendToPath(Path2D path)
    {
        for (int m = 1; m <= SAMPLES; ++m) {
            Point2d p = get((double) m / SAMPLES);
            path.lineTo(p.x, p.y);
        }
    }
}
