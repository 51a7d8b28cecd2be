// Replacement for the maker's library class thunderheadeng.geometry.objs.ICurve (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A curve primitive parameterized over t in [0, 1]. */
public interface ICurve extends IPrimitive
{
    /** Direction along a curve. */
    enum Orient
    {
        POSITIVE, NEGATIVE;

        public Orient flip()
        {
            return this == POSITIVE ? NEGATIVE : POSITIVE;
        }
    }

    /** The point at parameter t. */
    Point3d getPoint(double t);

    /** The tangent at parameter t, pointing along orient, of unit length when normalize. */
    Vector3d getTangent(double t, Orient orient, boolean normalize);

    /** Line segments (a mesh of type 1) approximating the curve within error. */
    Mesh getSegments(double error);

    /** The point of the curve nearest p (tol bounds the approximation of non-linear curves). */
    Point3d project(Point3d p, double tol);

    /** Length of the curve. */
    default double getLength()
    {
        Mesh segs = getSegments(1e-6);
        double len = 0;
        for (int m = 0; m + 1 < segs.indices.length; m += 2) {
            len += segs.vertices[segs.indices[m]].distance(segs.vertices[segs.indices[m + 1]]);
        }
        return len;
    }
}
