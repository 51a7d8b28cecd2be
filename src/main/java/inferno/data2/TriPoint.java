package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;

/**
 * A location on the navigation mesh: a point together with the triangle it lies in.
 */
public class TriPoint implements Serializable {
    static final long serialVersionUID = 1L;

    public final Tri tri;
    public final Point3d p;

    public TriPoint(Tri tri, Point3d p) {
        this.tri = tri;
        // Copied, so later changes to the caller's point do not move this one.
        this.p = new Point3d(p);
    }

    /** @return the node of the triangle, or null when there is no triangle. */
    public ANode getNode() {
        return tri != null ? tri.node : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof TriPoint))
            return false;
        TriPoint tp = (TriPoint) obj;
        // Triangles match by identity and points by exact coordinates. hashCode uses tri.id, or -1
        // without a triangle, in line with this.
        return tp.tri == tri && tp.p.equals(p);
    }

    @Override
    public int hashCode() {
        return 0x3f5a21 ^ Objects.hash(tri != null ? tri.id : -1, p);
    }

    @Override
    public String toString() {
        return String.format("(%.3f, %.3f, %.3f)@%s", p.x, p.y, p.z, tri);
    }
}
