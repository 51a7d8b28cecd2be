// Replacement for the maker's library class thunderheadeng.geometry.objs.Mesh (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * Indexed primitives of one type over shared vertices: each primitive takes primtype + 1
 * consecutive indices (0 points, 1 line segments, 2 triangles, 3 quads).
 */
public class Mesh extends ACompositeGeom
{
    private static final long serialVersionUID = 1L;

    public static final byte POINTS = 0;
    public static final byte LINES = 1;
    public static final byte TRIANGLES = 2;
    public static final byte QUADS = 3;

    public final Point3d[] vertices;
    public final int[] indices;
    public final byte primtype;

    public Mesh(Point3d[] vertices, int[] indices, byte primtype)
    {
        if (primtype < POINTS || primtype > QUADS) throw new IllegalArgumentException("mesh primitive type " + primtype);
        this.vertices = vertices;
        this.indices = indices;
        this.primtype = primtype;
    }

    /** Indices per primitive. */
    int getPrimSize()
    {
        return primtype + 1;
    }

    /** The primitive type bit of the primitives. */
    byte getPrimTypeBit()
    {
        switch (primtype) {
            case POINTS: return PRIM_POINT;
            case LINES: return PRIM_CURVE;
            default: return PRIM_FACE;
        }
    }

    /** Number of primitives. */
    public int size()
    {
        return indices.length / getPrimSize();
    }

    /** Primitive ix as a geometry object sharing the mesh vertices. */
    public IPrimitive getPrim(int ix)
    {
        int b = ix * getPrimSize();
        switch (primtype) {
            case POINTS: return new Point(vertices[indices[b]]);
            case LINES: return new LineSeg(vertices[indices[b]], vertices[indices[b + 1]]);
            case TRIANGLES: return new Triangle(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]]);
            default: return new Quad(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]], vertices[indices[b + 3]]);
        }
    }

    @Override
    protected List<IPrimitive> getParts()
    {
        int n = size();
        return new AbstractList<IPrimitive>()
        {
            @Override
            public IPrimitive get(int index)
            {
                return getPrim(index);
            }

            @Override
            public int size()
            {
                return n;
            }
        };
    }

    @Override
    public int getNumPrims(int types)
    {
        return (types & getPrimTypeBit()) != 0 ? size() : 0;
    }

    @Override
    public Iterator<Byte> iteratePrimTypes(int offset)
    {
        int n = size();
        Byte type = getPrimTypeBit();
        return new Iterator<Byte>()
        {
            private int d_ix = offset;

            @Override
            public boolean hasNext()
            {
                return d_ix < n;
            }

            @Override
            public Byte next()
            {
                if (d_ix >= n) throw new NoSuchElementException();
                d_ix++;
                return type;
            }
        };
    }

    @Override
    public AABox getBoundingBox(AABox aabb)
    {
        for (int ix : indices) aabb.add(vertices[ix]);
        return aabb;
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.ALL;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.ALL;
    }

    @Override
    public boolean isShell()
    {
        return getPrimTypeBit() == PRIM_FACE && size() > 0;
    }

    @Override
    public Mesh transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        Point3d[] pts = new Point3d[vertices.length];
        for (int m = 0; m < pts.length; ++m) pts[m] = ti.transform(vertices[m]);
        return new Mesh(pts, indices, primtype);
    }

    @Override
    public Mesh optimize(IPointOptimizer pointOptimizer)
    {
        Point3d[] pts = GeomUtil.optimize(pointOptimizer, vertices);
        return pts == vertices ? this : new Mesh(pts, indices, primtype);
    }

    /**
     * Repairs a mesh: merges vertices at equal locations, drops primitives that use a location
     * twice (degenerate ones) and vertices no primitive uses. Returns this when already sound.
     */
    public Mesh fix()
    {
        int size = getPrimSize();
        Map<Point3d, Integer> unique = new HashMap<>();
        int[] remap = new int[vertices.length];
        for (int m = 0; m < vertices.length; ++m) {
            Integer existing = unique.putIfAbsent(new Point3d(vertices[m]), m);
            remap[m] = existing != null ? existing : m;
        }
        int[] kept = new int[indices.length];
        int count = 0;
        for (int b = 0; b + size <= indices.length; b += size) {
            boolean degenerate = false;
            for (int i = 0; i < size && !degenerate; ++i) {
                int vi = indices[b + i];
                if (vi < 0 || vi >= vertices.length) degenerate = true;
                else {
                    for (int j = 0; j < i; ++j) {
                        if (remap[indices[b + j]] == remap[vi]) degenerate = true;
                    }
                }
            }
            if (degenerate) continue;
            for (int i = 0; i < size; ++i) kept[count++] = remap[indices[b + i]];
        }
        // compact the vertices
        int[] newIx = new int[vertices.length];
        Arrays.fill(newIx, -1);
        int numVerts = 0;
        for (int m = 0; m < count; ++m) {
            if (newIx[kept[m]] < 0) newIx[kept[m]] = numVerts++;
        }
        if (count == indices.length && numVerts == vertices.length) {
            boolean same = true;
            for (int m = 0; m < count && same; ++m) same = newIx[kept[m]] == indices[m];
            if (same) return this;
        }
        Point3d[] pts = new Point3d[numVerts];
        for (int m = 0; m < vertices.length; ++m) {
            if (newIx[m] >= 0) pts[newIx[m]] = vertices[m];
        }
        int[] ix = new int[count];
        for (int m = 0; m < count; ++m) ix[m] = newIx[kept[m]];
        return new Mesh(pts, ix, primtype);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || obj.getClass() != getClass()) return false;
        Mesh m = (Mesh) obj;
        return m.primtype == primtype && Arrays.equals(m.indices, indices) && Arrays.equals(m.vertices, vertices);
    }

    @Override
    public int hashCode()
    {
        return 31 * Arrays.hashCode(indices) + primtype;
    }

    @Override
    public String toString()
    {
        return "Mesh[type=" + primtype + ", prims=" + size() + ", vertices=" + vertices.length + "]";
    }
}
