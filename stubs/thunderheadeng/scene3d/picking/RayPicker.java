// Part of the stand-in for the maker's 3D renderer package thunderheadeng.scene3d.picking (not
// served by any registry): runs a ray pick over a pick root. Used by the navigation tools and the
// handle manager.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.navtools.SnapMode;

/** Finds what a pick ray hits among the objects of a pick root. */
public final class RayPicker {
    private RayPicker() {
    }

    /** Hits closer than this (relative to the distance) count as being at the same place. */
    private static final double SAME_DIST = 1e-6;

    /**
     * Picks along the ray rayBegin + t * rayDirN, 0 <= t <= maxDist.
     *
     * @param mode ANY ignores the filter; FILTERED_ONE_PASS keeps only hits the filter accepts;
     *        FILTERED_TWO_PASS does the same, but falls back to any hit when none is accepted
     * @param filter the filter of the filtered modes (null accepts everything)
     * @return the hits: vertices, then edges, then faces, each nearest (then preferred) first;
     *         hidden hits (behind faces of occluding objects) and hits outside the
     *         configuration's clipping region are left out
     */
    public static List<IsectInfo> pick(IPickRoot root, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            SnapMode mode, IIsectFilter filter) {
        IIsectFilter f = mode == null || mode == SnapMode.ANY ? null : filter;
        List<IsectInfo> hits = pickOnce(root, rayBegin, rayDirN, maxDist, f);
        if (hits.isEmpty() && mode == SnapMode.FILTERED_TWO_PASS && f != null)
            hits = pickOnce(root, rayBegin, rayDirN, maxDist, null);
        return hits;
    }

    private static List<IsectInfo> pickOnce(IPickRoot root, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            IIsectFilter filter) {
        List<IsectInfo> hits = new ArrayList<>();
        IPickSession session = root.beginPicking();
        session.begin();
        try {
            RayAABoxTest test = new RayAABoxTest(rayBegin, rayDirN, maxDist, 1e-6);
            for (IPickConfig config : session.getPickConfigs()) {
                List<IPickable> found = new ArrayList<>();
                config.find(test, (obj, ctmt) -> {
                    if (ctmt.touches() && !found.contains(obj))
                        found.add(obj);
                }, false);
                ConvexHull clip = config.getClippingRegion();
                for (IPickable obj : found) {
                    if (!session.isVisible(config, obj))
                        continue;
                    Collector col = new Collector(rayBegin);
                    session.pickPoints(obj, col, filter, rayBegin, rayDirN, maxDist, test);
                    for (IsectInfo hit : col.hits)
                        if (clip == null || clip.contains(hit.isectPoint))
                            hits.add(hit);
                }
            }
            removeOccluded(session, hits);
            hits.sort(order(session));
        } finally {
            session.end();
        }
        return hits;
    }

    /** Drops the hits of occlusion targets lying behind the nearest face of an occlusion source. */
    private static void removeOccluded(IPickSession session, List<IsectInfo> hits) {
        double nearestFace = Double.POSITIVE_INFINITY;
        for (IsectInfo h : hits)
            if (h.searchType == GeomType.FACE && !(h.obj instanceof ISnapConstraint) && session.isOcclusionSource(h.obj))
                nearestFace = Math.min(nearestFace, h.dist);
        double limit = nearestFace + Math.max(1e-9, SAME_DIST * nearestFace);
        hits.removeIf(h -> h.dist > limit && session.isOcclusionTarget(h.obj, false));
    }

    private static int kindRank(GeomType t) {
        return t.fromVertex && !t.fromEdge ? 0 : t.fromEdge && !t.fromFace ? 1 : 2;
    }

    /** Vertices first, then edges, then faces (snapping prefers points and lines); then nearest first. */
    private static Comparator<IsectInfo> order(IPickSession session) {
        return (a, b) -> {
            int k = Integer.compare(kindRank(a.searchType), kindRank(b.searchType));
            if (k != 0)
                return k;
            double tol = Math.max(1e-9, SAME_DIST * Math.max(a.dist, b.dist));
            if (Math.abs(a.dist - b.dist) > tol)
                return Double.compare(a.dist, b.dist);
            return session.compare(a.obj, b.obj);
        };
    }

    /** Collects hits as {@link IsectInfo}, with their distance from the ray start. */
    static final class Collector implements IIsectCollector {
        final List<IsectInfo> hits = new ArrayList<>();
        private final Point3d d_rayBegin;

        Collector(Point3d rayBegin) {
            d_rayBegin = rayBegin;
        }

        @Override
        public void validate() throws CancellationException {
        }

        @Override
        public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
                IPrimElements faceElements, IPrimProps faceProps) {
            Vector3d n = getNormal != null ? getNormal.get() : null;
            hits.add(new IsectInfo(obj, new Point3d(p), GeomType.FACE, primIx, n, p.distance(d_rayBegin)));
        }

        @Override
        public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
            hits.add(new IsectInfo(obj, new Point3d(p), type, primIx, null, p.distance(d_rayBegin)));
        }

        @Override
        public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
            hits.add(new IsectInfo(obj, new Point3d(p), type, -1, null, p.distance(d_rayBegin)));
        }
    }
}
