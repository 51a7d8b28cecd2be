// Replacement for the maker's library class thunderheadeng.geometry.objs.transform.MirrorXform (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.util.Objects;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Plane3d;

/**
 * A reflection through a plane. The plane holds the unit normal in x, y, z and the offset in w
 * (points p on the plane satisfy n.p + w = 0).
 */
public class MirrorXform implements ITransform
{
    private static final long serialVersionUID = 1L;

    public final Plane3d plane;

    public MirrorXform(Plane3d plane)
    {
        double len = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
        if (len == 0) throw new IllegalArgumentException("mirror plane has no normal");
        this.plane = new Plane3d(plane.x / len, plane.y / len, plane.z / len, plane.w / len);
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        // p' = p - 2 (n.p + w) n ; a reflection is its own inverse
        double a = plane.x, b = plane.y, c = plane.z, d = plane.w;
        return new Matrix4d(
            1 - 2 * a * a, -2 * a * b, -2 * a * c, -2 * a * d,
            -2 * b * a, 1 - 2 * b * b, -2 * b * c, -2 * b * d,
            -2 * c * a, -2 * c * b, 1 - 2 * c * c, -2 * c * d,
            0, 0, 0, 1);
    }

    @Override
    public boolean isIdentity()
    {
        return false;
    }

    @Override
    public boolean isInvertible()
    {
        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof MirrorXform && ((MirrorXform) obj).plane.equals(plane);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), plane);
    }

    @Override
    public String toString()
    {
        return "Mirror" + plane;
    }
}
