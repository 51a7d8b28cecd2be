// Replacement for the maker's library class thunderheadeng.geometry.objs.IPlanarFace (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/** A face lying in a plane. */
public interface IPlanarFace extends IFace
{
    /** A polygon for the face, curved boundaries approximated within edgeError. */
    IPolygon toPoly(double edgeError);

    /** The plane of the face; its normal points to the front for ccw, to the back otherwise. */
    Plane3d getPlane(boolean ccw);

    /** Unit normal of the face (front for ccw). */
    default Vector3d getNormal(boolean ccw)
    {
        return getPlane(ccw).getNormal();
    }

    @Override
    default Point3d project(Point3d p)
    {
        return getPlane(true).project(p);
    }
}
