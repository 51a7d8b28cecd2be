// Replacement for the maker's 3D renderer class thunderheadeng.scene3d.picking.PlanarConstraint (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/** Holds picked points on a plane (x*X + y*Y + z*Z + w = 0). */
public class PlanarConstraint extends AConstraint {
    public final Plane3d plane;

    public PlanarConstraint(Plane3d plane) {
        this.plane = plane;
    }

    @Override
    GeomType geomType() {
        return GeomType.FACE;
    }

    private Vector3d normal() {
        Vector3d n = new Vector3d(plane.x, plane.y, plane.z);
        n.normalize();
        return n;
    }

    /** @return where the ray crosses the plane, or null if it is parallel or points away */
    @Override
    public IsectInfo intersect(Point3d rayBegin, Vector3d rayDirN) {
        double nd = plane.x * rayDirN.x + plane.y * rayDirN.y + plane.z * rayDirN.z;
        double no = plane.x * rayBegin.x + plane.y * rayBegin.y + plane.z * rayBegin.z + plane.w;
        if (Math.abs(nd) <= 1e-12)
            return null;
        double t = -no / nd;
        if (t < 0)
            return null;
        return new IsectInfo(this, along(rayBegin, rayDirN, t), GeomType.FACE, -1, normal(), t);
    }

    @Override
    IsectInfo pickPoint(Point3d rayBegin, Vector3d rayDirN) {
        return intersect(rayBegin, rayDirN);
    }

    @Override
    Point3d project(Point3d p) {
        double len2 = plane.x * plane.x + plane.y * plane.y + plane.z * plane.z;
        double d = (plane.x * p.x + plane.y * p.y + plane.z * p.z + plane.w) / len2;
        return new Point3d(p.x - d * plane.x, p.y - d * plane.y, p.z - d * plane.z);
    }
}
