package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * A line that occupants of a queue wait along. Point 0 is the head of the line (next to the
 * services), the last point its tail. The occupants stand one behind the other along it, in the
 * order they joined. The points are given from the tail to the head (the editor keeps a path's
 * nodes head first and InfernoUtil passes them reversed); the names are given head first.
 */
public class QPath implements Serializable {
    static final long serialVersionUID = 1L;

    public final String name;
    public final List<TriPoint> points;
    public final List<String> pointNames;
    /** Whether each segment (point m to m+1) can be walked straight. */
    private final boolean[] d_segmentClear;
    /** Distance along the path from the head to each point, m. */
    private final double[] d_cumLen;

    private boolean d_forceFollowPath;
    private IDistributedVal<UnitDouble> d_customSpacing;
    private List<String> d_restrictedProfiles = Collections.emptyList();
    private QBaseQueue d_queue;
    private final List<OccAgent> d_line = new ArrayList<>();

    public QPath(String name, KB kb, List<TriPoint> points, List<String> pointNames) {
        this.name = name;
        // Reversed on a copy, so the caller's list is left as it was. The names stay in the order
        // given.
        points = new ArrayList<>(points);
        Collections.reverse(points);
        this.points = Collections.unmodifiableList(points);
        this.pointNames = Collections.unmodifiableList(new ArrayList<>(pointNames));
        // d_cumLen[0] stays 0 at the head. Example: points (0,0), (3,4), (3,10) from the head give
        // 0, 5 and 11.
        d_cumLen = new double[points.size()];
        // Without the max, an empty point list would ask for an array of size -1.
        d_segmentClear = new boolean[Math.max(0, points.size() - 1)];
        for (int m = 1; m < points.size(); m++) {
            TriPoint a = points.get(m - 1), b = points.get(m);
            d_cumLen[m] = d_cumLen[m - 1] + a.p.distance(b.p);
            // Without a mesh every segment counts as not clear.
            d_segmentClear[m - 1] = kb.getMesh() != null
                    && !kb.getMesh().isPathObstructed(a.tri, a.p, b.tri, b.p, 0.0, e -> !e.isBoundary());
        }
    }

    void setQueue(QBaseQueue queue) {
        d_queue = queue;
    }

    public void setForceFollowPath(boolean force) {
        d_forceFollowPath = force;
    }

    public void setCustomSpacing(IDistributedVal<UnitDouble> spacing) {
        d_customSpacing = spacing;
    }

    /** @return a spacing drawn from the custom spacing, or the given default, m. */
    public double getSpacing(Random rand, double defaultSpacing) {
        // A new value is drawn on each call, so successive occupants may get different spacings.
        return d_customSpacing != null ? d_customSpacing.getValue(rand).get(SI.METER) : defaultSpacing;
    }

    public void setRestrictedProfiles(Collection<String> profiles) {
        // The collection is copied, so later changes to it do not alter the restriction.
        d_restrictedProfiles = profiles == null || profiles.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(profiles));
    }

    public boolean isRestricted(String profileName) {
        return d_restrictedProfiles.contains(profileName);
    }

    /**
     * @return the location at the given distance from the head along the path (past the tail, the
     *         tail).
     */
    public TriPoint getLocation(double dist) {
        if (points.isEmpty())
            return null;
        // Distances at or below zero, and one-point paths, give the head.
        if (dist <= 0 || points.size() == 1)
            return points.get(0);
        for (int m = 1; m < points.size(); m++) {
            if (dist <= d_cumLen[m]) {
                TriPoint a = points.get(m - 1), b = points.get(m);
                double len = d_cumLen[m] - d_cumLen[m - 1];
                // A zero-length segment gives s = 0 instead of dividing by zero. Example with
                // lengths 0, 5, 11: dist 8 gives s = (8 - 5) / 6 = 0.5 on the second segment. The
                // point takes the triangle of the nearer end, b's at exactly halfway.
                double s = len > 0 ? (dist - d_cumLen[m - 1]) / len : 0;
                Point3d p = new Point3d();
                p.interpolate(a.p, b.p, s);
                return new TriPoint(s < 0.5 ? a.tri : b.tri, p);
            }
        }
        // Reached only for distances past the tail.
        return points.get(points.size() - 1);
    }

    // ---------------------------------------------------------------- the line

    /** The agent gets in line at the tail. @return its place (0 = head) */
    public int join(OccAgent agent) {
        // Joining twice keeps the agent's first place instead of adding it again.
        int ix = d_line.indexOf(agent);
        if (ix >= 0)
            return ix;
        d_line.add(agent);
        return d_line.size() - 1;
    }

    /** @return the agent's place in line (0 = head), or -1. */
    public int getPlace(OccAgent agent) {
        return d_line.indexOf(agent);
    }

    /** The agent leaves the line; those behind it move up. */
    public boolean leave(OccAgent agent) {
        // Places are list indices, so everyone behind the agent moves one place forward.
        return d_line.remove(agent);
    }

    public int size() {
        return d_line.size();
    }

    @Override
    public String toString() {
        return "QPath[" + name + "]";
    }
}
