package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/**
 * The edges of a door taken together as one line, so points can be sampled along the whole door
 * by the fraction of its length.
 */
public class DoorGeom implements Serializable {
    static final long serialVersionUID = 1L;

    public final List<WingedEdge> edges;
    /** cumulative length at the end of each edge */
    private final double[] d_cumLen;

    public DoorGeom(List<WingedEdge> edges) {
        // The list is copied, so later changes to the caller's list do not change the door.
        this.edges = Collections.unmodifiableList(new ArrayList<>(edges));
        d_cumLen = new double[edges.size()];
        double len = 0;
        for (int m = 0; m < edges.size(); m++) {
            // Example: edges of length 2 and 3 give d_cumLen [2, 5], total 5.
            len += edges.get(m).length();
            d_cumLen[m] = len;
        }
    }

    /** Total length of the door's edges. */
    public double getLength() {
        // A door with no edges has length 0.
        return d_cumLen.length == 0 ? 0 : d_cumLen[d_cumLen.length - 1];
    }

    /**
     * @param t fraction of the total length, 0..1
     * @return the index of the edge the point falls on and the point
     */
    public Pair<Integer, Point3d> get(double t) {
        // Null, not an exception, for a door with no edges.
        if (edges.isEmpty())
            return null;
        t = Math.max(0, Math.min(1, t));
        double total = getLength();
        double target = t * total;
        int ix = 0;
        // Picks the first edge whose end reaches the target. Example: with [2, 5], t = 0.5 gives
        // target 2.5, edge 1 and s = (2.5 - 2) / 3 ≈ 0.17. A target of exactly 2 stays on edge 0.
        while (ix < d_cumLen.length - 1 && d_cumLen[ix] < target)
            ix++;
        WingedEdge edge = edges.get(ix);
        double start = ix == 0 ? 0 : d_cumLen[ix - 1];
        double len = d_cumLen[ix] - start;
        // A zero-length edge yields its midpoint instead of dividing by zero.
        double s = len > 0 ? (target - start) / len : 0.5;
        Point3d p = new Point3d();
        p.interpolate(edge.p1(), edge.p2(), Math.max(0, Math.min(1, s)));
        return new Pair<>(ix, p);
    }
}
