// Replacement for the maker's 3D renderer interface thunderheadeng.scene3d.picking.ISnapConstraint
// (not served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Limits picked points to a set of points (a point, a line, a plane, ...), e.g. while a handle is
 * dragged or while a tool picks points.
 */
public interface ISnapConstraint {
    /**
     * @return where the pick ray rayBegin + t * rayDirN (t >= 0) meets the constraint (for a line,
     *         the point of the line nearest the ray), or null if it does not
     */
    IsectInfo intersect(Point3d rayBegin, Vector3d rayDirN);

    /**
     * @return the point snap (found by a pick) moved onto the constraint, or null if the
     *         constraint rejects it; by default the snap is kept as it is
     */
    default IsectInfo constrain(IsectInfo snap) {
        return snap;
    }
}
