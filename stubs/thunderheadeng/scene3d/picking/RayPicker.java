// Replacement for the maker's 3D renderer class thunderheadeng.scene3d.picking.RayPicker (not
// served by any registry): runs a ray pick over a pick root. Used by the navigation tools and the
// handle manager.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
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
     * Picks along the ray rayBegin + t * rayDirN, 0 <= t <= maxDist, without snapping: only
     * geometry the ray itself touches is hit.
     *
     * @see #pick(IPickRoot, Point3d, Vector3d, double, SnapMode, IIsectFilter, DoubleUnaryOperator)
     */
    public static List<IsectInfo> pick(IPickRoot root, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            SnapMode mode, IIsectFilter filter) {
        return pick(root, rayBegin, rayDirN, maxDist, mode, filter, null);
    }

    /**
     * Picks along the ray rayBegin + t * rayDirN, 0 <= t <= maxDist, snapping to vertices and
     * edges near the ray.
     *
     * @param mode ANY ignores the filter; FILTERED_ONE_PASS keeps only hits the filter accepts;
     *        FILTERED_TWO_PASS does the same, but falls back to any hit when none is accepted
     * @param filter the filter of the filtered modes (null accepts everything)
     * @param snapTol gives the snap tolerance (world length, e.g. the size of a few pixels) at a
     *        distance t along the ray; null for no snapping. Vertex and edge primitives within the
     *        tolerance of the ray are hit, and a face hit also gives a hit on the face's nearest
     *        outline vertex (type {@link GeomType#ALL}) and outline edge (type
     *        {@link GeomType#FACE_EDGE}) within the tolerance, if the filter takes vertices or
     *        edges of the object
     * @return the hits: vertices, then edges, then faces, each nearest (then preferred) first;
     *         hidden hits (behind faces of occluding objects) and hits outside the
     *         configuration's clipping region are left out
     */
    public static List<IsectInfo> pick(IPickRoot root, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            SnapMode mode, IIsectFilter filter, DoubleUnaryOperator snapTol) {
        IIsectFilter f = mode == null || mode == SnapMode.ANY ? null : filter;
        List<IsectInfo> hits = pickOnce(root, rayBegin, rayDirN, maxDist, f, snapTol);
        if (hits.isEmpty() && mode == SnapMode.FILTERED_TWO_PASS && f != null)
            hits = pickOnce(root, rayBegin, rayDirN, maxDist, null, snapTol);
        return hits;
    }

    /** The pure kind of geometry of a hit (a face-outline vertex is a vertex, and so on). */
    private static GeomType kindOf(GeomType t) {
        return t.fromVertex ? GeomType.VERTEX : t.fromEdge ? GeomType.EDGE : GeomType.FACE;
    }

    /**
     * The filter used while collecting: the given one, also letting through the faces of objects
     * whose vertices or edges it takes (face hits give the snaps to their outline); such faces are
     * dropped again after the snaps are found.
     */
    private static IIsectFilter collectFilter(IIsectFilter f, boolean snapping) {
        if (f == null || !snapping)
            return f;
        return new IIsectFilter() {
            @Override
            public boolean acceptPickObject(Object obj) {
                return f.acceptPickObject(obj);
            }

            @Override
            public boolean acceptGeomType(GeomType type) {
                return f.acceptGeomType(type)
                    || type == GeomType.FACE && (f.acceptGeomType(GeomType.VERTEX) || f.acceptGeomType(GeomType.EDGE));
            }

            @Override
            public boolean accept(Object obj, GeomType type) {
                return f.accept(obj, type)
                    || type == GeomType.FACE && (f.accept(obj, GeomType.VERTEX) || f.accept(obj, GeomType.EDGE));
            }
        };
    }

    private static List<IsectInfo> pickOnce(IPickRoot root, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            IIsectFilter filter, DoubleUnaryOperator snapTol) {
        List<IsectInfo> hits = new ArrayList<>();
        // snaps found on a face's outline, with the face hit they come from
        Map<IsectInfo, IsectInfo> derived = new IdentityHashMap<>();
        IIsectFilter collect = collectFilter(filter, snapTol != null);
        IPickSession session = root.beginPicking();
        session.begin();
        try {
            ITest<AABox> test = snapTol != null ? new ConeTest(rayBegin, rayDirN, maxDist, snapTol)
                : new RayAABoxTest(rayBegin, rayDirN, maxDist, 1e-6);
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
                    session.pickPoints(obj, col, collect, rayBegin, rayDirN, maxDist, test);
                    if (snapTol != null)
                        for (FaceHit fh : col.faces)
                            for (IsectInfo snap : outlineSnaps(fh, filter, rayBegin, rayDirN, maxDist, snapTol)) {
                                col.hits.add(snap);
                                derived.put(snap, fh.info);
                            }
                    for (IsectInfo hit : col.hits)
                        if (clip == null || clip.contains(hit.isectPoint))
                            hits.add(hit);
                }
            }
            removeOccluded(session, hits, derived.keySet());
            // an outline snap stays only while the face hit it comes from is visible
            List<IsectInfo> kept = new ArrayList<>(hits);
            hits.removeIf(h -> derived.containsKey(h) && !containsSame(kept, derived.get(h)));
            // faces let through only to find outline snaps are dropped
            if (filter != null && collect != filter)
                hits.removeIf(h -> !derived.containsKey(h) && h.searchType == GeomType.FACE
                    && !filter.accept(h.obj, GeomType.FACE));
            hits.sort(order(session));
        } finally {
            session.end();
        }
        return hits;
    }

    private static boolean containsSame(List<IsectInfo> list, IsectInfo info) {
        for (IsectInfo i : list)
            if (i == info)
                return true;
        return false;
    }

    /**
     * The snaps a face hit gives: the outline vertex of the face nearest the ray, and the point of
     * the outline edge nearest the ray, each only if within the snap tolerance of the ray and
     * taken by the filter.
     */
    private static List<IsectInfo> outlineSnaps(FaceHit fh, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, DoubleUnaryOperator snapTol) {
        List<IsectInfo> snaps = new ArrayList<>(2);
        boolean vertices = filter == null || filter.accept(fh.info.obj, GeomType.VERTEX);
        boolean edges = filter == null || filter.accept(fh.info.obj, GeomType.EDGE);
        if (!vertices && !edges)
            return snaps;
        IFace face = fh.getPrim != null ? fh.getPrim.get() : null;
        if (face == null)
            return snaps;
        List<Point3d[]> outline = outlineEdges(face);
        double len2 = rayDirN.lengthSquared();
        if (vertices) {
            Point3d best = null;
            double bestT = 0, bestRel = Double.POSITIVE_INFINITY;
            for (Point3d[] e : outline) {
                Point3d v = e[0];
                Vector3d w = new Vector3d();
                w.sub(v, rayBegin);
                double t = w.dot(rayDirN) / len2;
                if (t < 0 || t > maxDist)
                    continue;
                double tol = snapTol.applyAsDouble(t);
                double d = v.distance(pointOnRay(rayBegin, rayDirN, t));
                if (d <= tol && d / Math.max(tol, 1e-300) < bestRel) {
                    bestRel = d / Math.max(tol, 1e-300);
                    best = v;
                    bestT = t;
                }
            }
            if (best != null)
                snaps.add(new IsectInfo(fh.info.obj, new Point3d(best), GeomType.ALL, fh.info.primIx, fh.info.normal,
                    bestT));
        }
        if (edges) {
            Point3d best = null;
            double bestT = 0, bestRel = Double.POSITIVE_INFINITY;
            for (Point3d[] e : outline) {
                double[] ts = closestRaySeg(rayBegin, rayDirN, e[0], e[1]);
                double t = ts[0];
                if (t < 0 || t > maxDist)
                    continue;
                Point3d q = new Point3d();
                q.interpolate(e[0], e[1], ts[1]);
                double tol = snapTol.applyAsDouble(t);
                double d = q.distance(pointOnRay(rayBegin, rayDirN, t));
                if (d <= tol && d / Math.max(tol, 1e-300) < bestRel) {
                    bestRel = d / Math.max(tol, 1e-300);
                    best = q;
                    bestT = t;
                }
            }
            if (best != null)
                snaps.add(new IsectInfo(fh.info.obj, best, GeomType.FACE_EDGE, fh.info.primIx, fh.info.normal, bestT));
        }
        return snaps;
    }

    /**
     * The outline edges of a face (outer boundary and holes): the triangle edges of its
     * triangulation that belong to one triangle only; or, if it has no triangles, the loop of its
     * points.
     */
    static List<Point3d[]> outlineEdges(IFace face) {
        Map<List<Point3d>, Point3d[]> edges = new LinkedHashMap<>();
        Map<List<Point3d>, Integer> count = new HashMap<>();
        Mesh tris = face.triangulate(1e-6);
        if (tris != null && tris.indices != null)
            for (int m = 0; m + 2 < tris.indices.length; m += 3)
                for (int k = 0; k < 3; k++) {
                    Point3d a = tris.vertices[tris.indices[m + k]];
                    Point3d b = tris.vertices[tris.indices[m + (k + 1) % 3]];
                    List<Point3d> key = compare(a, b) <= 0 ? List.of(a, b) : List.of(b, a);
                    edges.putIfAbsent(key, new Point3d[] {a, b});
                    count.merge(key, 1, Integer::sum);
                }
        List<Point3d[]> outline = new ArrayList<>();
        for (Map.Entry<List<Point3d>, Point3d[]> e : edges.entrySet())
            if (count.get(e.getKey()) == 1)
                outline.add(e.getValue());
        if (outline.isEmpty()) {
            Point3d[] pts = face.getPoints();
            if (pts != null)
                for (int m = 0; m < pts.length && pts.length > 1; m++)
                    outline.add(new Point3d[] {pts[m], pts[(m + 1) % pts.length]});
        }
        return outline;
    }

    private static int compare(Point3d a, Point3d b) {
        int c = Double.compare(a.x, b.x);
        if (c == 0)
            c = Double.compare(a.y, b.y);
        if (c == 0)
            c = Double.compare(a.z, b.z);
        return c;
    }

    private static Point3d pointOnRay(Point3d begin, Vector3d dir, double t) {
        return new Point3d(begin.x + t * dir.x, begin.y + t * dir.y, begin.z + t * dir.z);
    }

    /** Parameters {t on the ray, s in [0, 1] on the segment a-b} of the closest points. */
    private static double[] closestRaySeg(Point3d o, Vector3d d, Point3d a, Point3d b) {
        Vector3d v = new Vector3d(), w = new Vector3d();
        v.sub(b, a);
        w.sub(o, a);
        double uu = d.dot(d), uv = d.dot(v), vv = v.dot(v), uw = d.dot(w), vw = v.dot(w);
        double den = uu * vv - uv * uv;
        double s = den > 1e-20 * uu * Math.max(vv, 1e-300) ? (uu * vw - uv * uw) / den : 0;
        s = Math.max(0, Math.min(1, s));
        Vector3d toQ = new Vector3d(a.x + s * v.x - o.x, a.y + s * v.y - o.y, a.z + s * v.z - o.z);
        double t = uu > 0 ? toQ.dot(d) / uu : 0;
        return new double[] {t, s};
    }

    /**
     * Bounds test of a ray with a snap tolerance that grows along it: a box passes if the ray
     * comes within the tolerance (taken at the far side of the box) of it. Vertex and edge
     * primitives are hit when within this tolerance of the ray.
     */
    static final class ConeTest implements ITest<AABox> {
        private final Point3d d_begin;
        private final Vector3d d_dir;
        private final double d_maxT;
        private final DoubleUnaryOperator d_tol;

        ConeTest(Point3d begin, Vector3d dir, double maxT, DoubleUnaryOperator tol) {
            d_begin = new Point3d(begin);
            d_dir = new Vector3d(dir);
            d_maxT = maxT;
            d_tol = tol;
        }

        @Override
        public Containment test(AABox bounds) {
            if (!bounds.isValid())
                return Containment.OUTSIDE;
            // farthest distance of the box from the ray start bounds the ray distance of any hit
            double dx = Math.max(Math.abs(bounds.getMinX() - d_begin.x), Math.abs(bounds.getMaxX() - d_begin.x));
            double dy = Math.max(Math.abs(bounds.getMinY() - d_begin.y), Math.abs(bounds.getMaxY() - d_begin.y));
            double dz = Math.max(Math.abs(bounds.getMinZ() - d_begin.z), Math.abs(bounds.getMaxZ() - d_begin.z));
            double far = Math.sqrt(dx * dx + dy * dy + dz * dz) / Math.max(d_dir.length(), 1e-300);
            double tol = Math.max(1e-6, d_tol.applyAsDouble(Math.min(far, d_maxT)));
            RayAABoxTest ray = new RayAABoxTest(d_begin, d_dir, Math.min(d_maxT, far + tol), tol);
            return ray.hits(bounds) ? Containment.INTERSECTS : Containment.OUTSIDE;
        }
    }

    /**
     * Drops the hits of occlusion targets lying behind the nearest face of an occlusion source
     * (face-outline snaps, in exempt, go with their face instead).
     */
    private static void removeOccluded(IPickSession session, List<IsectInfo> hits, java.util.Set<IsectInfo> exempt) {
        double nearestFace = Double.POSITIVE_INFINITY;
        for (IsectInfo h : hits)
            if (h.searchType == GeomType.FACE && !(h.obj instanceof ISnapConstraint) && session.isOcclusionSource(h.obj))
                nearestFace = Math.min(nearestFace, h.dist);
        double limit = nearestFace + Math.max(1e-9, SAME_DIST * nearestFace);
        hits.removeIf(h -> !exempt.contains(h) && h.dist > limit && session.isOcclusionTarget(h.obj, false));
    }

    /** Vertices (also face-outline vertices) 0, edges (also face-outline edges) 1, faces 2. */
    private static int kindRank(GeomType t) {
        return t.fromVertex ? 0 : t.fromEdge ? 1 : 2;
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
        /** The face hits, with their faces (for the snaps to their outlines). */
        final List<FaceHit> faces = new ArrayList<>();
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
            IsectInfo info = new IsectInfo(obj, new Point3d(p), GeomType.FACE, primIx, n, p.distance(d_rayBegin));
            hits.add(info);
            faces.add(new FaceHit(info, getPrim));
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

    /** A face hit and its face. */
    static final class FaceHit {
        final IsectInfo info;
        final Supplier<IFace> getPrim;

        FaceHit(IsectInfo info, Supplier<IFace> getPrim) {
            this.info = info;
            this.getPrim = getPrim;
        }
    }
}
