// Replacement for the maker's library class thunderheadeng.geometry.objs.transform.RotateXform (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.util.Objects;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A right-handed rotation by {@code angle} radians about an axis through {@code center}. */
public class RotateXform implements ITransform
{
    private static final long serialVersionUID = 1L;

    public final Point3d center;
    /** Unit rotation axis. */
    public final Vector3d axis;
    public final double angle;

    public RotateXform(Point3d center, Vector3d axis, double angle)
    {
        this.center = new Point3d(center);
        this.axis = new Vector3d(axis);
        if (this.axis.lengthSquared() > 0) this.axis.normalize();
        else this.axis.set(0, 0, 1);
        this.angle = angle;
    }

    public RotateXform(Vector3d axis, double angle)
    {
        this(new Point3d(), axis, angle);
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        Matrix3d rot = new Matrix3d();
        rot.set(new AxisAngle4d(axis, inverse ? -angle : angle));
        // p' = R (p - c) + c
        Vector3d c = new Vector3d(center);
        Vector3d rc = new Vector3d(c);
        rot.transform(rc);
        Vector3d t = new Vector3d(c);
        t.sub(rc);
        return new Matrix4d(rot, t, 1.0);
    }

    @Override
    public boolean isIdentity()
    {
        return Math.abs(Math.IEEEremainder(angle, 2 * Math.PI)) < 1e-15;
    }

    @Override
    public boolean isInvertible()
    {
        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof RotateXform)) return false;
        RotateXform r = (RotateXform) obj;
        return r.center.equals(center) && r.axis.equals(axis) && r.angle == angle;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), center, axis, angle);
    }

    @Override
    public String toString()
    {
        return "Rotate[center=" + center + ", axis=" + axis + ", angle=" + angle + "]";
    }
}
