// Replacement for the maker's library class thunderheadeng.geometry.nmt.FaceLoop (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * A closed chain of edge uses bounding a face: the outer loop runs counter-clockwise about the
 * face's normal, holes clockwise. An edge inside the face with open space on both sides is passed
 * twice, once each way.
 */
public class FaceLoop implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final List<EdgeUse> edges = new ArrayList<>();
    public Face face;

    /** The loop's corner points, the start of each edge use. */
    List<Point3d> getPoints()
    {
        List<Point3d> pts = new ArrayList<>(edges.size());
        for (EdgeUse eu : edges) pts.add(eu.v1().loc);
        return pts;
    }
}
