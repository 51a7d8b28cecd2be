// Replacement for the maker's library class thunderheadeng.geometry.AABox (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * An axis-aligned box. A new box with no points is empty (invalid): its minimum is above its
 * maximum, and adding points or boxes grows it. As a search test it accepts the bounds it
 * overlaps.
 */
public class AABox implements ITest<AABox>, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private double minX, minY, minZ, maxX, maxY, maxZ;

    /** An empty box. */
    public AABox()
    {
        reset();
    }

    /** A box holding one point. */
    public AABox(Tuple3d p)
    {
        reset();
        add(p);
    }

    /** The box with corners min and max (corners given the other way round work too). */
    public AABox(Tuple3d min, Tuple3d max)
    {
        reset();
        add(min);
        add(max);
    }

    public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
    {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** The bounds of the points. */
    public AABox(Tuple3d... points)
    {
        reset();
        for (Tuple3d p : points) add(p);
    }

    public AABox(AABox other)
    {
        set(other);
    }

    /** Makes the box empty. */
    public void reset()
    {
        minX = minY = minZ = Double.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Double.NEGATIVE_INFINITY;
    }

    public void set(Tuple3d min, Tuple3d max)
    {
        minX = min.x;
        minY = min.y;
        minZ = min.z;
        maxX = max.x;
        maxY = max.y;
        maxZ = max.z;
    }

    public void set(AABox other)
    {
        minX = other.minX;
        minY = other.minY;
        minZ = other.minZ;
        maxX = other.maxX;
        maxY = other.maxY;
        maxZ = other.maxZ;
    }

    /** Grows the box to hold p. */
    public AABox add(Tuple3d p)
    {
        minX = Math.min(minX, p.x);
        minY = Math.min(minY, p.y);
        minZ = Math.min(minZ, p.z);
        maxX = Math.max(maxX, p.x);
        maxY = Math.max(maxY, p.y);
        maxZ = Math.max(maxZ, p.z);
        return this;
    }

    /** Grows the box to hold the other box (an empty box adds nothing). */
    public AABox add(AABox other)
    {
        if (other == null || !other.isValid()) return this;
        minX = Math.min(minX, other.minX);
        minY = Math.min(minY, other.minY);
        minZ = Math.min(minZ, other.minZ);
        maxX = Math.max(maxX, other.maxX);
        maxY = Math.max(maxY, other.maxY);
        maxZ = Math.max(maxZ, other.maxZ);
        return this;
    }

    /** True unless the box is empty. */
    public boolean isValid()
    {
        return minX <= maxX && minY <= maxY && minZ <= maxZ;
    }

    public Point3d getMin()
    {
        return new Point3d(minX, minY, minZ);
    }

    public Point3d getMax()
    {
        return new Point3d(maxX, maxY, maxZ);
    }

    public Point3d getCenter()
    {
        return new Point3d((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    /** Size along x (0 for an empty box). */
    public double getWidth()
    {
        return isValid() ? maxX - minX : 0;
    }

    /** Size along y (0 for an empty box). */
    public double getDepth()
    {
        return isValid() ? maxY - minY : 0;
    }

    /** Size along z (0 for an empty box). */
    public double getHeight()
    {
        return isValid() ? maxZ - minZ : 0;
    }

    /**
     * The box's volume, each side counted as at least minSide so that flat or degenerate boxes
     * still have a size to compare (0 for an empty box).
     */
    public double volume(double minSide)
    {
        if (!isValid())
            return 0;
        return Math.max(maxX - minX, minSide) * Math.max(maxY - minY, minSide) * Math.max(maxZ - minZ, minSide);
    }

    /** True if p lies in the box grown by tol. */
    public boolean contains(Tuple3d p, double tol)
    {
        return p.x >= minX - tol && p.x <= maxX + tol && p.y >= minY - tol && p.y <= maxY + tol
                && p.z >= minZ - tol && p.z <= maxZ + tol;
    }

    public boolean contains(Tuple3d p)
    {
        return contains(p, 0);
    }

    /** True if the other box lies in this box grown by tol. */
    public boolean contains(AABox other, double tol)
    {
        return other.isValid() && other.minX >= minX - tol && other.maxX <= maxX + tol
                && other.minY >= minY - tol && other.maxY <= maxY + tol
                && other.minZ >= minZ - tol && other.maxZ <= maxZ + tol;
    }

    /** True if the boxes overlap or come within tol of each other. */
    public boolean intersects(AABox other, double tol)
    {
        return isValid() && other.isValid() && other.minX <= maxX + tol && other.maxX >= minX - tol
                && other.minY <= maxY + tol && other.maxY >= minY - tol
                && other.minZ <= maxZ + tol && other.maxZ >= minZ - tol;
    }

    /** A copy scaled about its center by the factor, e.g. 1.000001 to allow for round-off. */
    public AABox scale(double factor)
    {
        if (!isValid()) return new AABox();
        double cx = (minX + maxX) * 0.5, cy = (minY + maxY) * 0.5, cz = (minZ + maxZ) * 0.5;
        double hx = (maxX - minX) * 0.5 * factor, hy = (maxY - minY) * 0.5 * factor, hz = (maxZ - minZ) * 0.5 * factor;
        return new AABox(cx - hx, cy - hy, cz - hz, cx + hx, cy + hy, cz + hz);
    }

    /** The eight corners; bit 0 of the index picks max x, bit 1 max y, bit 2 max z. */
    public Point3d[] getCorners()
    {
        Point3d[] c = new Point3d[8];
        for (int m = 0; m < 8; ++m) {
            c[m] = new Point3d((m & 1) == 0 ? minX : maxX, (m & 2) == 0 ? minY : maxY, (m & 4) == 0 ? minZ : maxZ);
        }
        return c;
    }

    /**
     * The six sides as quads, each counter-clockwise seen from outside the box (normals point
     * out): -x, +x, -y, +y, -z, +z. Sides of a flat box have no area.
     */
    public Point3d[][] getFaces()
    {
        Point3d[] c = getCorners();
        int[][] ix = {
            { 0, 4, 6, 2 }, // -x
            { 1, 3, 7, 5 }, // +x
            { 0, 1, 5, 4 }, // -y
            { 2, 6, 7, 3 }, // +y
            { 0, 2, 3, 1 }, // -z
            { 4, 5, 7, 6 }, // +z
        };
        Point3d[][] faces = new Point3d[6][];
        for (int f = 0; f < 6; ++f) {
            faces[f] = new Point3d[4];
            for (int m = 0; m < 4; ++m) faces[f][m] = new Point3d(c[ix[f][m]]);
        }
        return faces;
    }

    /** As a search test: how the bounds relate to this box. */
    @Override
    public Containment test(AABox bounds)
    {
        return classify(this, bounds, 0);
    }

    /** How bounds relate to region grown by tol. */
    static Containment classify(AABox region, AABox bounds, double tol)
    {
        if (!region.intersects(bounds, tol)) return Containment.OUTSIDE;
        if (region.contains(bounds, tol)) return Containment.INSIDE;
        return Containment.INTERSECTS;
    }

    @Override
    public AABox clone()
    {
        return new AABox(this);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof AABox)) return false;
        AABox o = (AABox) obj;
        if (!isValid() && !o.isValid()) return true;
        return minX == o.minX && minY == o.minY && minZ == o.minZ && maxX == o.maxX && maxY == o.maxY && maxZ == o.maxZ;
    }

    @Override
    public int hashCode()
    {
        if (!isValid()) return 0;
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString()
    {
        return isValid() ? "AABox[" + getMin() + " - " + getMax() + "]" : "AABox[empty]";
    }
}
