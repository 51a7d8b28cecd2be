// Replacement for the maker's library class thunderheadeng.geometry.objs.transform.ScaleXform (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/** A scale along the x, y and z axes about {@code center}. */
public class ScaleXform implements ITransform
{
    private static final long serialVersionUID = 1L;

    public final Point3d center;
    public final double x;
    public final double y;
    public final double z;

    public ScaleXform(double x, double y, double z)
    {
        this(new Point3d(), x, y, z);
    }

    public ScaleXform(Point3d center, double x, double y, double z)
    {
        this.center = new Point3d(center);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        double sx = x, sy = y, sz = z;
        if (inverse) {
            if (x == 0 || y == 0 || z == 0) throw new IllegalStateException("singular scale has no inverse");
            sx = 1 / x;
            sy = 1 / y;
            sz = 1 / z;
        }
        // p' = S (p - c) + c
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.m00 = sx;
        m.m11 = sy;
        m.m22 = sz;
        m.m03 = center.x - sx * center.x;
        m.m13 = center.y - sy * center.y;
        m.m23 = center.z - sz * center.z;
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        return x == 1 && y == 1 && z == 1;
    }

    @Override
    public boolean isInvertible()
    {
        return x != 0 && y != 0 && z != 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ScaleXform)) return false;
        ScaleXform s = (ScaleXform) obj;
        return s.center.equals(center) && s.x == x && s.y == y && s.z == z;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), center, x, y, z);
    }

    @Override
    public String toString()
    {
        return "Scale[center=" + center + ", " + x + ", " + y + ", " + z + "]";
    }
}
