// Replacement for the maker's library class thunderheadeng.geometry.Spline3D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Bezier curves in 3D: {@link Quadratic} (one control point) and {@link Cubic} (two). */
public abstract class Spline3D implements IParametric3D
{
    private static final long serialVersionUID = 1L;

    protected static final int SAMPLES = 64;

    /** Control points, start and end included. */
    protected abstract Point3d[] ctrl();

    /** A curve of the same kind with the given control points. */
    protected abstract Spline3D create(Point3d[] ctrl);

    /** Evaluates the Bezier polynomial with the given coefficients at t. */
    static double deCasteljau(double[] c, double t)
    {
        double[] b = c.clone();
        for (int r = 1; r < b.length; ++r) {
            for (int m = 0; m < b.length - r; ++m) b[m] = b[m] * (1 - t) + b[m + 1] * t;
        }
        return b.length == 0 ? 0 : b[0];
    }

    /** Control points of the part of the Bezier curve between t0 and t1. */
    static Point3d[] subCurve(Point3d[] ctrl, double t0, double t1)
    {
        Point3d[] right = split(ctrl, t0, false);
        double u = t0 >= 1 ? 0 : (t1 - t0) / (1 - t0);
        return split(right, u, true);
    }

    private static Point3d[] split(Point3d[] ctrl, double t, boolean left)
    {
        int n = ctrl.length;
        Point3d[] b = new Point3d[n];
        for (int m = 0; m < n; ++m) b[m] = new Point3d(ctrl[m]);
        Point3d[] result = new Point3d[n];
        for (int r = 0; r < n; ++r) {
            if (left) result[r] = new Point3d(b[0]);
            else result[n - 1 - r] = new Point3d(b[n - 1 - r]);
            for (int m = 0; m < n - 1 - r; ++m) b[m].interpolate(b[m], b[m + 1], t);
        }
        return result;
    }

    @Override
    public Point3d get(double t)
    {
        Point3d[] c = ctrl();
        double[] x = new double[c.length], y = new double[c.length], z = new double[c.length];
        for (int m = 0; m < c.length; ++m) {
            x[m] = c[m].x;
            y[m] = c[m].y;
            z[m] = c[m].z;
        }
        return new Point3d(deCasteljau(x, t), deCasteljau(y, t), deCasteljau(z, t));
    }

    @Override
    public Vector3d getTangent(double t)
    {
        Point3d[] c = ctrl();
        int n = c.length - 1;
        double[] x = new double[n], y = new double[n], z = new double[n];
        for (int m = 0; m < n; ++m) {
            x[m] = n * (c[m + 1].x - c[m].x);
            y[m] = n * (c[m + 1].y - c[m].y);
            z[m] = n * (c[m + 1].z - c[m].z);
        }
        return new Vector3d(deCasteljau(x, t), deCasteljau(y, t), deCasteljau(z, t));
    }

    @Override
    public boolean isLinear()
    {
        Point3d[] c = ctrl();
        Point3d a = c[0], b = c[c.length - 1];
        double len = a.distance(b);
        for (int m = 1; m < c.length - 1; ++m) {
            double d = len == 0 ? c[m].distance(a)
                    : Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c[m])).length() / len;
            if (d > 1e-12) return false;
        }
        return true;
    }

    @Override
    public double length()
    {
        double len = 0;
        Point3d prev = get(0);
        for (int m = 1; m <= SAMPLES; ++m) {
            Point3d p = get((double) m / SAMPLES);
            len += prev.distance(p);
            prev = p;
        }
        return len;
    }

    @Override
    public double getClosestT(Point3d p)
    {
        return closestT(this, p);
    }

    /** Nearest-point parameter of any curve: sampling, then a ternary search around the best sample. */
    static double closestT(IParametric3D curve, Point3d p)
    {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int m = 0; m <= SAMPLES; ++m) {
            double d = curve.get((double) m / SAMPLES).distanceSquared(p);
            if (d < bestD) {
                bestD = d;
                best = m;
            }
        }
        double lo = Math.max(0, (best - 1.0) / SAMPLES), hi = Math.min(1, (best + 1.0) / SAMPLES);
        for (int it = 0; it < 60; ++it) {
            double a = lo + (hi - lo) / 3, b = hi - (hi - lo) / 3;
            if (curve.get(a).distanceSquared(p) <= curve.get(b).distanceSquared(p)) hi = b;
            else lo = a;
        }
        return (lo + hi) * 0.5;
    }

    @Override
    public Spline3D reverse()
    {
        Point3d[] c = ctrl();
        Point3d[] r = new Point3d[c.length];
        for (int m = 0; m < c.length; ++m) r[m] = c[c.length - 1 - m];
        return create(r);
    }

    /** The part of the curve between t0 and t1, as a curve of the same kind. */
    public Spline3D trim(double t0, double t1)
    {
        return create(subCurve(ctrl(), t0, t1));
    }

    @Override
    public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform)
    {
        Point3d[] c = ctrl();
        Point2d[] p = new Point2d[c.length];
        for (int m = 0; m < c.length; ++m) {
            Point3d l = Util3D.xform(wlXform, c[m]);
            p[m] = new Point2d(l.x, l.y);
        }
        if (p.length == 3) return new Spline2D.Quadratic(p[0], p[1], p[2]);
        return new Spline2D.Cubic(p[0], p[1], p[2], p[3]);
    }

    public static class Quadratic extends Spline3D
    {
        private static final long serialVersionUID = 1L;

        private final Point3d d_p1, d_c1, d_p2;

        public Quadratic(Point3d p1, Point3d c1, Point3d p2)
        {
            d_p1 = new Point3d(p1);
            d_c1 = new Point3d(c1);
            d_p2 = new Point3d(p2);
        }

        @Override
        protected Point3d[] ctrl()
        {
            return new Point3d[] { d_p1, d_c1, d_p2 };
        }

        @Override
        protected Spline3D create(Point3d[] c)
        {
            return new Quadratic(c[0], c[1], c[2]);
        }

        public Point3d getP1() { return new Point3d(d_p1); }
        /** The control point. */
        public Point3d getC1() { return new Point3d(d_c1); }
        /** A quadratic has one control point: the same as {@link #getC1()}. */
        public Point3d getC2() { return new Point3d(d_c1); }
        public Point3d getP2() { return new Point3d(d_p2); }
    }

    public static class Cubic extends Spline3D
    {
        private static final long serialVersionUID = 1L;

        private final Point3d d_p1, d_c1, d_c2, d_p2;

        public Cubic(Point3d p1, Point3d c1, Point3d c2, Point3d p2)
        {
            d_p1 = new Point3d(p1);
            d_c1 = new Point3d(c1);
            d_c2 = new Point3d(c2);
            d_p2 = new Point3d(p2);
        }

        @Override
        protected Point3d[] ctrl()
        {
            return new Point3d[] { d_p1, d_c1, d_c2, d_p2 };
        }

        @Override
        protected Spline3D create(Point3d[] c)
        {
            return new Cubic(c[0], c[1], c[2], c[3]);
        }

        public Point3d getP1() { return new Point3d(d_p1); }
        public Point3d getC1() { return new Point3d(d_c1); }
        public Point3d getC2() { return new Point3d(d_c2); }
        public Point3d getP2() { return new Point3d(d_p2); }
    }
}
