package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A vertex of the navigation mesh, shared by the triangles and edges that meet at it.
 */
public class MeshVertex implements Serializable {
    static final long serialVersionUID = 1L;

    /** Index of the vertex in the mesh's point list. */
    public final int id;
    /**
     * The point object itself, not a copy; the builder passes its own points here.
     */
    public final Point3d p;

    public MeshVertex(int id, Point3d p) {
        this.id = id;
        this.p = p;
    }

    @Override
    public String toString() {
        return String.format("v%d(%.3f, %.3f, %.3f)", id, p.x, p.y, p.z);
    }
}
