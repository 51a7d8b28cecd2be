// Replacement for the maker's library class thunderheadeng.geometry.TriSurface (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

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

    /** @return true when the surface has no triangle (or none of positive area) */
    public boolean isEmpty()
    {
        return tris.isEmpty() || !(totalWeight > 0);
    }

    /**
     * @return a generator of points spread uniformly over the surface: a triangle is picked with
     *         a chance proportional to its area, then a uniform point inside it
     */
    public Supplier<Point3d> getPointGenerator(Random rand)
    {
        int n = tris.size();
        double[] cumul = new double[n];
        double sum = 0;
        for (int m = 0; m < n; ++m) {
            sum += weights.get(m);
            cumul[m] = sum;
        }
        final double total = sum;
        return () -> {
            double w = rand.nextDouble() * total;
            int ix = Arrays.binarySearch(cumul, w);
            if (ix < 0)
                ix = -ix - 1;
            if (ix >= n)
                ix = n - 1;
            Point3d[] t = tris.get(ix);
            double r1 = rand.nextDouble();
            double r2 = rand.nextDouble();
            if (r1 + r2 > 1) {
                r1 = 1 - r1;
                r2 = 1 - r2;
            }
            return new Point3d(
                t[0].x + r1 * (t[1].x - t[0].x) + r2 * (t[2].x - t[0].x),
                t[0].y + r1 * (t[1].y - t[0].y) + r2 * (t[2].y - t[0].y),
                t[0].z + r1 * (t[1].z - t[0].z) + r2 * (t[2].z - t[0].z));
        };
    }
}
