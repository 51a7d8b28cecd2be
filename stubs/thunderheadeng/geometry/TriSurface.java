// Replacement for the maker's library class thunderheadeng.geometry.TriSurface (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A set of triangles weighted by area; totalWeight is the total area. */
public class TriSurface implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The triangles, three corners each. */
    private final List<Point3d[]> tris = new ArrayList<>();
    /** Area of each triangle, in the order of tris. */
    private final List<Double> weights = new ArrayList<>();
    /** Sum of the weights. */
    public double totalWeight;

    /** Adds indexed triangles: each three entries of tris index into verts. */
    public void addTris(Point3d[] verts, int[] triIndices)
    {
        for (int m = 0; m + 2 < triIndices.length; m += 3) {
            addTri(verts[triIndices[m]], verts[triIndices[m + 1]], verts[triIndices[m + 2]]);
        }
    }

    /** Adds all triangles of another surface. */
    public void addTris(TriSurface other)
    {
        for (int m = 0; m < other.tris.size(); ++m) {
            tris.add(other.tris.get(m));
            weights.add(other.weights.get(m));
            totalWeight += other.weights.get(m);
        }
    }

    private void addTri(Point3d a, Point3d b, Point3d c)
    {
        double area = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).length() * 0.5;
        tris.add(new Point3d[] { new Point3d(a), new Point3d(b), new Point3d(c) });
        weights.add(area);
        totalWeight += area;
    }
}
