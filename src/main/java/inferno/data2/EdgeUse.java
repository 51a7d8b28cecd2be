package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * The use of a {@link WingedEdge} by one triangle: edge m of a triangle runs from its vertex m to
 * vertex m+1 (counter-clockwise seen from above), which is either the edge's own direction (n1 to
 * n2, the triangle is then the edge's t1) or the reverse (the triangle is its t2).
 */
public class EdgeUse implements Serializable {
    static final long serialVersionUID = 1L;

    public final WingedEdge wedge;
    /** True when the triangle runs along the edge from n2 to n1. */
    public final boolean reversed;

    public EdgeUse(WingedEdge wedge, boolean reversed) {
        this.wedge = wedge;
        this.reversed = reversed;
    }

    /** Start point in the triangle's order. */
    public Point3d p1() {
        // Swapping on reversed keeps p1 to p2 in the triangle's counter-clockwise order whichever
        // side it is.
        return reversed ? wedge.base.n2.p : wedge.base.n1.p;
    }

    /** End point in the triangle's order. */
    public Point3d p2() {
        return reversed ? wedge.base.n1.p : wedge.base.n2.p;
    }

    /** The triangle on the other side of the edge, or null. */
    public Tri getAdjTri() {
        // A non-reversed triangle is the edge's t1, so its neighbour is t2, and the other way
        // round.
        return reversed ? wedge.t1 : wedge.t2;
    }
}
