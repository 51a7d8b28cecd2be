// Replacement for the maker's 3D renderer class thunderheadeng.scene3d.picking.LineConstraint (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Holds picked points on an infinite line. */
public class LineConstraint extends AConstraint {
    public final Point3d origin;
    /** Unit direction of the line. */
    public final Vector3d dir;

    public LineConstraint(Point3d origin, Vector3d dir) {
        if (dir.lengthSquared() == 0)
            throw new IllegalArgumentException("line direction is zero");
        this.origin = new Point3d(origin);
        this.dir = new Vector3d(dir);
        this.dir.normalize();
    }

    @Override
    GeomType geomType() {
        return GeomType.EDGE;
    }

    /** @return the point of the line nearest the ray */
    @Override
    public IsectInfo intersect(Point3d rayBegin, Vector3d rayDirN) {
        // closest points of the line origin + s*dir and the ray rayBegin + t*rayDirN
        Vector3d w0 = new Vector3d();
        w0.sub(origin, rayBegin);
        double a = dir.dot(dir), b = dir.dot(rayDirN), c = rayDirN.dot(rayDirN);
        double d = dir.dot(w0), e = rayDirN.dot(w0);
        double denom = a * c - b * b;
        double s, t;
        if (Math.abs(denom) <= 1e-12 * a * c) {
            // ray parallel to the line: every point is as near; take the one level with the ray start
            t = 0;
            s = -d / a;
        } else {
            s = (b * e - c * d) / denom;
            t = (a * e - b * d) / denom;
            if (t < 0) {
                // nearest approach behind the ray start: use the line point nearest the start
                t = 0;
                s = -d / a;
            }
        }
        Point3d p = along(origin, dir, s);
        return new IsectInfo(this, p, GeomType.EDGE, -1, null, t);
    }

    @Override
    IsectInfo pickPoint(Point3d rayBegin, Vector3d rayDirN) {
        IsectInfo hit = intersect(rayBegin, rayDirN);
        return nearRay(rayBegin, rayDirN, hit.isectPoint) ? hit : null;
    }

    @Override
    Point3d project(Point3d p) {
        Vector3d v = new Vector3d();
        v.sub(p, origin);
        Point3d q = new Point3d();
        q.scaleAdd(v.dot(dir), dir, origin);
        return q;
    }
}
