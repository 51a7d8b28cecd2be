// Replacement for the maker's library class thunderheadeng.geometry.GeomConstants (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Shared constant points and unit vectors. Callers must not modify them. */
public final class GeomConstants
{
    public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
    public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
    public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
    public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
    public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);

    private GeomConstants()
    {
    }
}
