// Part of the replacement for the maker's 3D renderer package thunderheadeng.scene3d.picking (not
// served by any registry): the shared code of the point, line and plane constraints.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * A geometric constraint that can also be picked as a snap guide: the pick ray hits it where
 * {@link #pickPoint} says.
 */
abstract class AConstraint implements ISnapConstraint, IPickable {
    /** Hits on guides are accepted within this angle (radians, about 0.3 degrees) of the ray. */
    static final double PICK_ANGLE = 0.005;

    /** The kind of geometry this constraint is (vertex, edge, face). */
    abstract GeomType geomType();

    /** @return the point of the constraint the ray hits within the pick tolerance, or null */
    abstract IsectInfo pickPoint(Point3d rayBegin, Vector3d rayDirN);

    /** @return the point of the constraint nearest p */
    abstract Point3d project(Point3d p);

    @Override
    public IsectInfo constrain(IsectInfo snap) {
        return snap.moveTo(project(snap.isectPoint), null);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
        if (filter != null && !filter.accept(this, geomType()))
            return;
        IsectInfo hit = pickPoint(rayBegin, rayDirN);
        if (hit != null && hit.dist <= maxDist)
            isects.addInfinite(this, hit.isectPoint, geomType(), null);
    }

    /** A constraint has no extent, so a region pick never selects it. */
    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dprops) {
    }

    /** Parameter t of the point of the ray nearest p (not below 0). */
    static double rayParam(Point3d rayBegin, Vector3d rayDirN, Point3d p) {
        Vector3d v = new Vector3d();
        v.sub(p, rayBegin);
        return Math.max(0, v.dot(rayDirN) / rayDirN.lengthSquared());
    }

    /** The point rayBegin + t * rayDirN. */
    static Point3d along(Point3d rayBegin, Vector3d rayDirN, double t) {
        Point3d p = new Point3d(rayDirN);
        p.scale(t);
        p.add(rayBegin);
        return p;
    }

    /** True if p is within the pick angle of the ray. */
    static boolean nearRay(Point3d rayBegin, Vector3d rayDirN, Point3d p) {
        double t = rayParam(rayBegin, rayDirN, p);
        Point3d q = along(rayBegin, rayDirN, t);
        double tol = Math.max(1e-9, PICK_ANGLE * t * rayDirN.length());
        return q.distance(p) <= tol;
    }
}
