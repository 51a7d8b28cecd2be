package inferno.data2;

import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import thunderheadeng.geometry.AABox;

/**
 * A triangle of the navigation mesh. Its vertices run counter-clockwise seen from above; edge m
 * ({@link #eu}[m]) runs from vertex m to vertex m+1 and {@link #t}[m] is the triangle across it
 * (null at walls and where the mesh ends). Every triangle belongs to one room-like node.
 */
public class Tri implements Serializable {
    static final long serialVersionUID = 1L;

    /** The kind of ground a triangle stands for, which sets the occupants' speed rules. */
    public enum Terrain {
        OPEN,
        STAIR,
        RAMP;
    }

    public final int id;
    public final ANode node;
    public final Terrain terrain;
    public final MeshVertex[] v;
    public final EdgeUse[] eu = new EdgeUse[3];
    public final Tri[] t = new Tri[3];
    /** Plane of the triangle: (x, y, z) is the unit normal (pointing up) and w = -normal·p. */
    public final Vector4d plane;
    /** Texture coordinates of the vertices, or null for untextured triangles. */
    public final Point2f[] uv;
    /** Search connections to other triangles, set up by the elevator model for path planning. */
    public PathGen.SearchConnection[] searchConnections;

    private final AABox d_bounds;
    private final double d_area;
    private List<Blockage> d_blockages = Collections.emptyList();

    public Tri(int id, ANode node, Terrain terrain, MeshVertex v0, MeshVertex v1, MeshVertex v2, Point2f[] uv) {
        this.id = id;
        this.node = node;
        this.terrain = terrain;
        this.v = new MeshVertex[] { v0, v1, v2 };
        this.uv = uv;

        // The normal comes from (v1 - v0) × (v2 - v0), and counter-clockwise vertices seen from
        // above make it point up. Its length is twice the area. Example: (0,0,0), (2,0,0), (0,2,0)
        // give (0,0,4), area 2 and plane (0,0,1,0).
        Vector3d e1 = new Vector3d();
        e1.sub(v1.p, v0.p);
        Vector3d e2 = new Vector3d();
        e2.sub(v2.p, v0.p);
        Vector3d n = new Vector3d();
        n.cross(e1, e2);
        double len = n.length();
        d_area = 0.5 * len;
        // A degenerate triangle has no normal of its own. It gets (0,0,1), which makes a
        // horizontal plane through v0.
        if (len > 0)
            n.scale(1.0 / len);
        else
            n.set(0, 0, 1);
        // w = -n·v0, so that n·p + w = 0 for every point p of the plane.
        plane = new Vector4d(n.x, n.y, n.z, -(n.x * v0.p.x + n.y * v0.p.y + n.z * v0.p.z));
        d_bounds = new AABox(v0.p, v1.p, v2.p);
    }

    public double getArea() {
        return d_area;
    }

    public AABox getBounds() {
        return d_bounds;
    }

    public Point3d getCentroid() {
        return new Point3d((v[0].p.x + v[1].p.x + v[2].p.x) / 3.0, (v[0].p.y + v[1].p.y + v[2].p.y) / 3.0,
                (v[0].p.z + v[1].p.z + v[2].p.z) / 3.0);
    }

    public Vector3d getNormal() {
        return new Vector3d(plane.x, plane.y, plane.z);
    }

    /** @return the height of the triangle's plane above the given horizontal location. */
    public double getZ(double x, double y) {
        // A vertical plane has no single height above a location, so the centroid's height is used
        // instead of dividing by about zero.
        if (Math.abs(plane.z) < 1e-12)
            return getCentroid().z;
        return -(plane.x * x + plane.y * y + plane.w) / plane.z;
    }

    /** @return the given point moved vertically onto the triangle's plane. */
    public Point3d toPlane(Point3d p) {
        return new Point3d(p.x, p.y, getZ(p.x, p.y));
    }

    /**
     * @return whether the point lies inside the triangle seen from above, within the given
     *         horizontal tolerance.
     */
    public boolean contains2D(Point3d p, double tol) {
        for (int m = 0; m < 3; m++) {
            Point3d a = v[m].p, b = v[(m + 1) % 3].p;
            double ex = b.x - a.x, ey = b.y - a.y;
            double len = Math.sqrt(ex * ex + ey * ey);
            // Edges with no horizontal length, such as one vertex straight above another, are
            // skipped rather than divided by zero.
            if (len == 0)
                continue;
            // This is the signed horizontal distance of p from the edge line, positive to its
            // left, which is the inside for counter-clockwise vertices. A positive tol admits
            // points just outside; a negative one demands a margin inside.
            double cross = (ex * (p.y - a.y) - ey * (p.x - a.x)) / len;
            if (cross < -tol)
                return false;
        }
        return true;
    }

    /** @return the distance from the point to the triangle's plane, measured vertically. */
    public double getVerticalDist(Point3d p) {
        return Math.abs(p.z - getZ(p.x, p.y));
    }

    /** @return the point of the triangle closest to p. */
    public Point3d closestPoint(Point3d p) {
        // The regions are tested in turn: vertex a, vertex b, edge ab, vertex c, edge ac, edge bc,
        // then the inside. Each edge test relies on the vertex tests before it having failed, so
        // the order must stay.
        Point3d a = v[0].p, b = v[1].p, c = v[2].p;
        Vector3d ab = new Vector3d(), ac = new Vector3d(), ap = new Vector3d();
        ab.sub(b, a);
        ac.sub(c, a);
        ap.sub(p, a);
        double d1 = ab.dot(ap), d2 = ac.dot(ap);
        if (d1 <= 0 && d2 <= 0)
            return new Point3d(a);
        Vector3d bp = new Vector3d();
        bp.sub(p, b);
        double d3 = ab.dot(bp), d4 = ac.dot(bp);
        if (d3 >= 0 && d4 <= d3)
            return new Point3d(b);
        double vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            double w = d1 / (d1 - d3);
            return point(a, ab, w, null, 0);
        }
        Vector3d cp = new Vector3d();
        cp.sub(p, c);
        double d5 = ab.dot(cp), d6 = ac.dot(cp);
        if (d6 >= 0 && d5 <= d6)
            return new Point3d(c);
        double vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            double w = d2 / (d2 - d6);
            return point(a, ac, w, null, 0);
        }
        double va = d3 * d6 - d5 * d4;
        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
            double w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            Vector3d bc = new Vector3d();
            bc.sub(c, b);
            return point(b, bc, w, null, 0);
        }
        // Inside the triangle, vb and vc over the sum are the barycentric weights of b and c,
        // giving a + ab·v + ac·w.
        double denom = 1.0 / (va + vb + vc);
        return point(a, ab, vb * denom, ac, vc * denom);
    }

    /**
     * Returns a + su·u + sw·w; a null w drops the second term.
     */
    private static Point3d point(Point3d a, Vector3d u, double su, Vector3d w, double sw) {
        Point3d r = new Point3d(a);
        r.scaleAdd(su, u, r);
        if (w != null)
            r.scaleAdd(sw, w, r);
        return r;
    }

    /** The blockages that cover this triangle. */
    public List<Blockage> getBlockages() {
        return d_blockages;
    }

    public void addBlockage(Blockage b) {
        // The shared empty list cannot be added to, so a list of its own is made at the first
        // blockage. Duplicates are skipped.
        if (d_blockages.isEmpty())
            d_blockages = new ArrayList<>(1);
        if (!d_blockages.contains(b))
            d_blockages.add(b);
    }

    public void removeBlockage(Blockage b) {
        // When the last blockage goes, the shared empty list is restored.
        if (d_blockages.remove(b) && d_blockages.isEmpty())
            d_blockages = Collections.emptyList();
    }

    @Override
    public String toString() {
        return String.format("Tri[%d %s]", id, node != null ? node.name : "-");
    }
}
