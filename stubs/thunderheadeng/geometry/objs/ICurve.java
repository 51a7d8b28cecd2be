// Replacement for the maker's library class thunderheadeng.geometry.objs.ICurve (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A curve primitive parameterized over t in [0, 1]. */
public interface ICurve extends IPrimitive
{
    /** Direction along a curve. */
    enum Orient
    {
        POSITIVE, NEGATIVE;
    }

    /** Line segments (a mesh of type 1) approximating the curve within error. */
    Mesh getSegments(double error);

    /** The point of the curve nearest p (tol bounds the approximation of non-linear curves). */
    Point3d project(Point3d p, double tol);
}
