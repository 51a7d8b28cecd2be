package inferno.data2;

import java.io.Serializable;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

/**
 * An edge of the navigation mesh with the (at most two) triangles on its sides. Going from
 * {@code base.n1} to {@code base.n2}, {@link #t1} lies on the left and {@link #t2} on the right;
 * either is null where the mesh ends. Door edges belong to a door node ({@link #getDoor()}) and
 * join the triangles of the two rooms the door connects; exit door edges have a triangle on one
 * side only.
 */
public class WingedEdge implements Serializable {
    static final long serialVersionUID = 1L;

    public enum Type {
        /** Edge between two triangles that can be crossed freely. */
        OPEN,
        /** Wall: the edge cannot be crossed. */
        BOUNDARY,
        /** Part of a door between two rooms. */
        DOOR,
        /** Part of a door leading out of the model. */
        EXIT_DOOR;
    }

    /** The two end vertices of an edge. */
    public static final class Base implements Serializable {
        static final long serialVersionUID = 1L;

        public final MeshVertex n1, n2;

        public Base(MeshVertex n1, MeshVertex n2) {
            this.n1 = n1;
            this.n2 = n2;
        }
    }

    public final int id;
    public final Base base;
    /**
     * Public and not final, because the constructor leaves the sides unset and they are assigned
     * afterwards.
     */
    public Tri t1, t2;
    private Type d_type;
    private ANode d_door;

    public WingedEdge(int id, MeshVertex n1, MeshVertex n2, Type type, ANode door) {
        this.id = id;
        this.base = new Base(n1, n2);
        d_type = type;
        d_door = door;
    }

    public Type getType() {
        return d_type;
    }

    public Point3d p1() {
        return base.n1.p;
    }

    public Point3d p2() {
        return base.n2.p;
    }

    public double length() {
        return base.n1.p.distance(base.n2.p);
    }

    public Point3d getMidpoint() {
        Point3d mid = new Point3d();
        mid.interpolate(base.n1.p, base.n2.p, 0.5);
        return mid;
    }

    public boolean isDoor() {
        return d_type == Type.DOOR || d_type == Type.EXIT_DOOR;
    }

    public boolean isExitDoor() {
        return d_type == Type.EXIT_DOOR;
    }

    public boolean isBoundary() {
        return d_type == Type.BOUNDARY;
    }

    /** @return the door node this edge belongs to, or null if it is not a door edge. */
    public ANode getDoor() {
        return d_door;
    }

    /** @return the node of the first triangle, or null. */
    public ANode getNode1() {
        return t1 != null ? t1.node : null;
    }

    /** @return the node of the second triangle, or null. */
    public ANode getNode2() {
        return t2 != null ? t2.node : null;
    }

    /** @return the triangle on this edge that belongs to the given node, or null. */
    public Tri getTri(ANode node) {
        if (t1 != null && t1.node == node)
            return t1;
        if (t2 != null && t2.node == node)
            return t2;
        return null;
    }

    /** @return the triangle on the other side of the edge from the given one (null if none). */
    public Tri getAdjTri(Tri tri) {
        // A null tri matches a missing side: with t1 null it returns t2.
        if (tri == t1)
            return t2;
        if (tri == t2)
            return t1;
        return null;
    }

    /** @return the triangle reached by crossing the edge in the given direction (may be null). */
    public Tri getDestTri(DoorDir dir) {
        // Any direction other than TO_1 gives t2.
        return dir == DoorDir.TO_1 ? t1 : t2;
    }

    /** @return the direction that leads from the given triangle across the edge. */
    public DoorDir getDirFrom(Tri tri) {
        // A triangle that is not on this edge gets TO_1.
        return tri == t1 ? DoorDir.TO_2 : DoorDir.TO_1;
    }

    /**
     * Signed side of a point, in the horizontal plane: positive on the side of {@link #t1} (left of
     * n1 to n2), negative on the side of {@link #t2}, 0 within the tolerance of the edge's line.
     * The value is the cross product of the edge vector and the vector to the point.
     */
    public double whichSide(Point3d p, double tol) {
        Point3d a = base.n1.p, b = base.n2.p;
        // This is twice the signed area, that is, the distance from the line times the edge
        // length. So tol is compared against that product, not a plain distance. Example: n1
        // (0,0), n2 (2,0), p (0,1) give 2, on t1's side.
        double cross = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
        if (Math.abs(cross) <= tol)
            return 0.0;
        return cross;
    }

    /**
     * For an exit door edge, the direction that leads out of the model, towards the side without a
     * triangle.
     */
    public DoorDir getExitDir() {
        // This only has meaning for exit doors, where the missing side is the way out. With both
        // sides present it returns TO_2.
        return t1 == null ? DoorDir.TO_1 : DoorDir.TO_2;
    }

    /**
     * For a door edge whose door only lets occupants through one way, the direction allowed.
     * Empty for edges that are not doors or for doors open both ways.
     */
    public Optional<DoorDir> getSafeDir() {
        if (d_door == null)
            return Optional.empty();
        Vector2d dir = d_door.getDoorDirection();
        if (dir == null)
            return Optional.empty();
        // The left normal of n1->n2 points towards t1.
        double nx = -(base.n2.p.y - base.n1.p.y);
        // Example: n1 (0,0), n2 (1,0) give the normal (0,1). A door direction (0,-1) then gives
        // dot -1, so only TO_2 is allowed.
        double ny = base.n2.p.x - base.n1.p.x;
        double dot = nx * dir.x + ny * dir.y;
        // A door direction that runs along the edge gives no one-way rule.
        if (dot == 0)
            return Optional.empty();
        return Optional.of(dot > 0 ? DoorDir.TO_1 : DoorDir.TO_2);
    }

    /**
     * @param obeyOneway whether a one-way door holds the occupant to its direction
     * @return whether the edge may be crossed in the given direction at all (door state included).
     */
    public boolean canCross(DoorDir dir, boolean obeyOneway) {
        // && binds tighter than ||. Walls never pass, and a side without a triangle passes only on
        // exit door edges. A closed door blocks both ways; the one-way rule applies only when
        // obeyOneway is set.
        if (d_type == Type.BOUNDARY || getDestTri(dir) == null && d_type != Type.EXIT_DOOR)
            return false;
        if (d_door != null) {
            if (!d_door.isOpen())
                return false;
            Optional<DoorDir> safe = getSafeDir();
            if (obeyOneway && safe.isPresent() && safe.get() != dir)
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return String.format("WingedEdge[%d %s %s-%s]", id, d_type, base.n1, base.n2);
    }
}
