// Replacement for the maker's library class thunderheadeng.geometry.nmt.Edge (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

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
    public Vertex other(Vertex v)
    {
        return v == v1 ? v2 : v1;
    }

    public double length()
    {
        return v1.loc.distance(v2.loc);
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
