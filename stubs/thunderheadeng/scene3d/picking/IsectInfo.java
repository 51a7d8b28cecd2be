// Replacement for the maker's 3D renderer class thunderheadeng.scene3d.picking.IsectInfo (not served
// by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** One point found by a pick: what was hit, where, and on which kind of geometry. */
public class IsectInfo {
    /** The object hit (a model object, a handle, a snap guide, ...). */
    public final Object obj;
    /** The point hit. */
    public final Point3d isectPoint;
    /** The kind of geometry hit. */
    public final GeomType searchType;
    /** Index of the primitive hit in the object's geometry, -1 if none. */
    public final int primIx;
    /** Normal of the face hit, null if not a face. */
    public final Vector3d normal;
    /** Distance along the pick ray to the point. */
    public final double dist;

    public IsectInfo(Object obj, Point3d isectPoint, GeomType searchType, int primIx, Vector3d normal, double dist) {
        this.obj = obj;
        this.isectPoint = isectPoint;
        this.searchType = searchType;
        this.primIx = primIx;
        this.normal = normal;
        this.dist = dist;
    }

    /** @return the same hit moved to the point p (given by the constraint source) */
    public IsectInfo moveTo(Point3d p, Object source) {
        return new IsectInfo(source != null ? source : obj, p, searchType, primIx, normal, dist);
    }

    @Override
    public String toString() {
        return "IsectInfo[" + isectPoint + " on " + searchType + " of " + obj + "]";
    }
}
