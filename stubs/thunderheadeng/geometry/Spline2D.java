// Replacement for the maker's library class thunderheadeng.geometry.Spline2D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/** Bezier curves in 2D: {@link Quadratic} (one control point) and {@link Cubic} (two). */
public abstract class Spline2D extends AParametric2D
{
    private static final long serialVersionUID = 1L;

    /** Control points, start and end included. */
    protected abstract Point2d[] ctrl();

    @Override
    public Point2d get(double t)
    {
        Point2d[] c = ctrl();
        double[] x = new double[c.length], y = new double[c.length];
        for (int m = 0; m < c.length; ++m) {
            x[m] = c[m].x;
            y[m] = c[m].y;
        }
        return new Point2d(Spline3D.deCasteljau(x, t), Spline3D.deCasteljau(y, t));
    }

    @Override
    public boolean isLinear()
    {
        Point2d[] c = ctrl();
        Point2d a = c[0], b = c[c.length - 1];
        double len = a.distance(b);
        for (int m = 1; m < c.length - 1; ++m) {
            if (len == 0) {
                if (c[m].distance(a) > 1e-12) return false;
            } else if (Math.abs(Util2D.cross(a, b, c[m])) / len > 1e-12) {
                return false;
            }
        }
        return true;
    }

    public static class Quadratic extends Spline2D
    {
        private static final long serialVersionUID = 1L;

        private final Point2d d_p1, d_c1, d_p2;

        public Quadratic(Point2d p1, Point2d c1, Point2d p2)
        {
            d_p1 = new Point2d(p1);
            d_c1 = new Point2d(c1);
            d_p2 = new Point2d(p2);
        }

        @Override
        protected Point2d[] ctrl()
        {
            return new Point2d[] { d_p1, d_c1, d_p2 };
        }

        @Override
        public void appendToPath(Path2D path)
        {
            path.quadTo(d_c1.x, d_c1.y, d_p2.x, d_p2.y);
        }
    }

    public static class Cubic extends Spline2D
    {
        private static final long serialVersionUID = 1L;

        private final Point2d d_p1, d_c1, d_c2, d_p2;

        public Cubic(Point2d p1, Point2d c1, Point2d c2, Point2d p2)
        {
            d_p1 = new Point2d(p1);
            d_c1 = new Point2d(c1);
            d_c2 = new Point2d(c2);
            d_p2 = new Point2d(p2);
        }

        @Override
        protected Point2d[] ctrl()
        {
            return new Point2d[] { d_p1, d_c1, d_c2, d_p2 };
        }

        @Override
        public void appendToPath(Path2D path)
        {
            path.curveTo(d_c1.x, d_c1.y, d_c2.x, d_c2.y, d_p2.x, d_p2.y);
        }
    }
}
