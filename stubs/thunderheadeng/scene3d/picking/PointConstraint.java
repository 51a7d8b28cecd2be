// Replacement for the maker's 3D renderer class thunderheadeng.scene3d.picking.PointConstraint (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Holds picked points at one point. */
public class PointConstraint extends AConstraint {
    public final Point3d point;

    public PointConstraint(Point3d point) {
        this.point = new Point3d(point);
    }

    @Override
    GeomType geomType() {
        return GeomType.VERTEX;
    }

    /** @return the point itself, at the ray distance of its nearest approach */
    @Override
    public IsectInfo intersect(Point3d rayBegin, Vector3d rayDirN) {
        double t = rayParam(rayBegin, rayDirN, point);
        return new IsectInfo(this, new Point3d(point), GeomType.VERTEX, -1, null, t);
    }

    @Override
    IsectInfo pickPoint(Point3d rayBegin, Vector3d rayDirN) {
        return nearRay(rayBegin, rayDirN, point) ? intersect(rayBegin, rayDirN) : null;
    }

    @Override
    Point3d project(Point3d p) {
        return new Point3d(point);
    }
}
