// Replacement for the maker's library class thunderheadeng.geometry.TrimmedCurve3D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The part of another curve between parameters t0 and t1, reparametrized to 0..1. */
public class TrimmedCurve3D implements IParametric3D
{
    private static final long serialVersionUID = 1L;

    public final IParametric3D curve;
    public final double t0;
    public final double t1;

    public TrimmedCurve3D(IParametric3D curve, double t0, double t1)
    {
        this.curve = curve;
        this.t0 = t0;
        this.t1 = t1;
    }

    private double map(double t)
    {
        return t0 + t * (t1 - t0);
    }

    @Override
    public Point3d get(double t)
    {
        return curve.get(map(t));
    }

    @Override
    public Vector3d getTangent(double t)
    {
        Vector3d v = curve.getTangent(map(t));
        v.scale(t1 - t0);
        return v;
    }

    @Override
    public boolean isLinear()
    {
        return curve.isLinear();
    }

    @Override
    public double length()
    {
        if (curve.isLinear()) return get(0).distance(get(1));
        return toCurve().length();
    }

    @Override
    public double getClosestT(Point3d p)
    {
        if (curve.isLinear()) return Inter3D.nearestTOnLineSeg(get(0), get(1), p);
        return Spline3D.closestT(this, p);
    }

    @Override
    public TrimmedCurve3D reverse()
    {
        return new TrimmedCurve3D(curve, t1, t0);
    }

    @Override
    public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform)
    {
        return toCurve().projectToPlane(plane, wlXform);
    }

    /** The trimmed part as a curve of its own (a segment or a Bezier curve). */
    public IParametric3D toCurve()
    {
        if (curve.isLinear()) return new LineSeg3D(get(0), get(1));
        if (curve instanceof Spline3D) return ((Spline3D) curve).trim(t0, t1);
        if (curve instanceof TrimmedCurve3D) {
            TrimmedCurve3D inner = (TrimmedCurve3D) curve;
            return new TrimmedCurve3D(inner.curve, inner.map(t0), inner.map(t1)).toCurve();
        }
        // any other curve: a cubic through four of its points
        Point3d a = get(0), b = get(1.0 / 3), c = get(2.0 / 3), d = get(1);
        // control points of the cubic interpolating a, b, c, d at t = 0, 1/3, 2/3, 1
        Point3d c1 = new Point3d(), c2 = new Point3d();
        c1.x = (-5 * a.x + 18 * b.x - 9 * c.x + 2 * d.x) / 6;
        c1.y = (-5 * a.y + 18 * b.y - 9 * c.y + 2 * d.y) / 6;
        c1.z = (-5 * a.z + 18 * b.z - 9 * c.z + 2 * d.z) / 6;
        c2.x = (2 * a.x - 9 * b.x + 18 * c.x - 5 * d.x) / 6;
        c2.y = (2 * a.y - 9 * b.y + 18 * c.y - 5 * d.y) / 6;
        c2.z = (2 * a.z - 9 * b.z + 18 * c.z - 5 * d.z) / 6;
        return new Spline3D.Cubic(a, c1, c2, d);
    }
}
