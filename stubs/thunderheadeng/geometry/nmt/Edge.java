// Replacement for the maker's library class thunderheadeng.geometry.nmt.Edge (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/**
 * A straight edge between two vertices. Any number of faces may use it (non-manifold): faces
 * lists each face using it once, even a face that runs along both its sides.
 */
public class Edge extends AModelObj
{
    private static final long serialVersionUID = 1L;

    public Vertex v1;
    public Vertex v2;
    /** The edge's geometry, from v1 (t = 0) to v2 (t = 1). */
    public IParametric3D curve;
    public final List<Face> faces = new ArrayList<>(2);

    public Edge(Vertex v1, Vertex v2)
    {
        this.v1 = v1;
        this.v2 = v2;
        updateCurve();
    }

    void updateCurve()
    {
        curve = new LineSeg3D(v1.loc, v2.loc);
    }

    /** The vertex at the other end. */
    Vertex other(Vertex v)
    {
        return v == v1 ? v2 : v1;
    }

    double length()
    {
        return v1.loc.distance(v2.loc);
    }

    /** True if the edge's bounds come within tol of the box. */
    boolean near(AABox box, double tol)
    {
        return Math.max(v1.loc.x, v2.loc.x) >= box.getMinX() - tol && Math.min(v1.loc.x, v2.loc.x) <= box.getMaxX() + tol
                && Math.max(v1.loc.y, v2.loc.y) >= box.getMinY() - tol && Math.min(v1.loc.y, v2.loc.y) <= box.getMaxY() + tol
                && Math.max(v1.loc.z, v2.loc.z) >= box.getMinZ() - tol && Math.min(v1.loc.z, v2.loc.z) <= box.getMaxZ() + tol;
    }

    /** True if p lies in the edge's bounds grown by tol. */
    boolean near(Point3d p, double tol)
    {
        return p.x >= Math.min(v1.loc.x, v2.loc.x) - tol && p.x <= Math.max(v1.loc.x, v2.loc.x) + tol
                && p.y >= Math.min(v1.loc.y, v2.loc.y) - tol && p.y <= Math.max(v1.loc.y, v2.loc.y) + tol
                && p.z >= Math.min(v1.loc.z, v2.loc.z) - tol && p.z <= Math.max(v1.loc.z, v2.loc.z) + tol;
    }

    /** Adds the edge's bounds to box and returns it. */
    public AABox getBoundingBox(AABox box)
    {
        box.add(v1.loc);
        box.add(v2.loc);
        return box;
    }

    @Override
    public String toString()
    {
        return "Edge[" + v1.loc + " - " + v2.loc + "]";
    }
}
