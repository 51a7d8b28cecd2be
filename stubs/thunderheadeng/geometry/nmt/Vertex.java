// Replacement for the maker's library class thunderheadeng.geometry.nmt.Vertex (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A point of the model, shared by the edges that meet there. */
public class Vertex extends AModelObj
{
    private static final long serialVersionUID = 1L;

    public Point3d loc;

    /** Edges ending at this vertex. */
    final List<Edge> edges = new ArrayList<>(4);

    public Vertex(Point3d loc)
    {
        this.loc = new Point3d(loc);
    }

    @Override
    public String toString()
    {
        return "Vertex" + loc;
    }
}
