// Part of the replacement for the maker's library package thunderheadeng.geometry.objs (not served by any registry): ray and box picking over primitives, written from the callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;

/** Ray picking, box picking and searching over the primitives of geometry. */
final class Picking
{
    private static final double FACE_ERROR = 1e-6;
    private static final double NEAR_TOL = 1e-6;

    private Picking()
    {
    }

    private static final class Cancel extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        final CancelObjectPicking cause;

        Cancel(CancelObjectPicking cause)
        {
            this.cause = cause;
        }
    }

    static void pickPoints(IGeom geom, IIsectCollector isects, Object source, IElemSource<Boolean> creases,
            Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
    {
        GeomUtil.forEachPrimitive(geom,
            (ix, prim) -> pickPrim(prim, ix, isects, source, creases, rayBegin, rayDirN, maxDist, tester));
    }

    static void pickBox(IGeom geom, Object source, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
    {
        try {
            GeomUtil.forEachPrimitive(geom, (ix, prim) -> {
                try {
                    boxPrim(prim, ix, source, region, isects);
                } catch (CancelObjectPicking e) {
                    throw new Cancel(e);
                }
            });
        } catch (Cancel e) {
            throw e.cause;
        }
    }

    static void find(IGeom geom, ITest<AABox> test, IResult<? super IGeom.FoundPrimitive> result)
    {
        GeomUtil.forEachPrimitive(geom, (ix, prim) -> {
            Containment c = test.test(prim.getBoundingBox(new AABox()));
            if (c != Containment.OUTSIDE) result.mark(new IGeom.FoundPrimitive(prim, ix), c);
        });
    }

    static void getAll(IGeom geom, IResult<? super IPrimitive> result)
    {
        GeomUtil.forEachPrimitive(geom, (ix, prim) -> result.mark(prim, Containment.INSIDE));
    }

    /** Reports the hit of one primitive, if any. */
    static void pickPrim(IPrimitive prim, int primIx, IIsectCollector isects, Object source,
            IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
    {
        isects.validate();
        if (tester != null && tester.test(prim.getBoundingBox(new AABox())) == Containment.OUTSIDE) return;
        IPrimElements elements = Elements.primElements(primIx, prim, creases);
        switch (prim.getPrimType()) {
            case IGeom.PRIM_FACE: {
                IFace face = (IFace) prim;
                Mesh tris = face.triangulate(FACE_ERROR);
                double bestT = Double.MAX_VALUE;
                Vector3d bestN = null;
                for (int m = 0; m + 2 < tris.indices.length; m += 3) {
                    Point3d a = tris.vertices[tris.indices[m]], b = tris.vertices[tris.indices[m + 1]],
                            c = tris.vertices[tris.indices[m + 2]];
                    double t = rayTriangle(rayBegin, rayDirN, a, b, c);
                    if (t >= 0 && t <= maxDist && t < bestT) {
                        bestT = t;
                        bestN = triNormal(a, b, c);
                    }
                }
                if (bestN != null) {
                    Point3d p = pointOnRay(rayBegin, rayDirN, bestT);
                    Vector3d normal = bestN;
                    isects.addFace(source, p, primIx, () -> face, () -> new Vector3d(normal), elements);
                }
                break;
            }
            case IGeom.PRIM_CURVE: {
                Mesh segs = ((ICurve) prim).getSegments(FACE_ERROR);
                Point3d best = null;
                double bestT = Double.MAX_VALUE;
                for (int m = 0; m + 1 < segs.indices.length; m += 2) {
                    Point3d a = segs.vertices[segs.indices[m]], b = segs.vertices[segs.indices[m + 1]];
                    double[] ts = closestRaySeg(rayBegin, rayDirN, a, b);
                    if (ts[0] < 0 || ts[0] > maxDist) continue;
                    Point3d q = new Point3d(a.x + ts[1] * (b.x - a.x), a.y + ts[1] * (b.y - a.y), a.z + ts[1] * (b.z - a.z));
                    if (isNear(q, rayBegin, rayDirN, ts[0], tester) && ts[0] < bestT) {
                        bestT = ts[0];
                        best = q;
                    }
                }
                if (best != null) isects.addNonFace(source, best, IGeom.PRIM_CURVE, primIx, elements);
                break;
            }
            default: {
                for (Point3d q : prim.getPoints()) {
                    Vector3d d = new Vector3d();
                    d.sub(q, rayBegin);
                    double t = d.dot(rayDirN);
                    if (t < 0 || t > maxDist) continue;
                    if (isNear(q, rayBegin, rayDirN, t, tester)) {
                        isects.addNonFace(source, new Point3d(q), IGeom.PRIM_POINT, primIx, elements);
                        break;
                    }
                }
                break;
            }
        }
    }

    private static boolean isNear(Point3d q, Point3d rayBegin, Vector3d dir, double t, ITest<AABox> tester)
    {
        if (tester != null) return tester.test(new AABox(q)) != Containment.OUTSIDE;
        return q.distance(pointOnRay(rayBegin, dir, t)) <= NEAR_TOL;
    }

    private static Point3d pointOnRay(Point3d begin, Vector3d dir, double t)
    {
        return new Point3d(begin.x + t * dir.x, begin.y + t * dir.y, begin.z + t * dir.z);
    }

    static Vector3d triNormal(Point3d a, Point3d b, Point3d c)
    {
        Vector3d u = new Vector3d(), v = new Vector3d(), n = new Vector3d();
        u.sub(b, a);
        v.sub(c, a);
        n.cross(u, v);
        if (n.lengthSquared() > 0) n.normalize();
        return n;
    }

    /** Ray parameter of the hit with a triangle (either side), or -1 (Moeller-Trumbore). */
    static double rayTriangle(Point3d o, Vector3d d, Point3d a, Point3d b, Point3d c)
    {
        Vector3d e1 = new Vector3d(), e2 = new Vector3d(), p = new Vector3d(), s = new Vector3d(), q = new Vector3d();
        e1.sub(b, a);
        e2.sub(c, a);
        p.cross(d, e2);
        double det = e1.dot(p);
        double scale = e1.length() * e2.length() * d.length();
        if (Math.abs(det) <= 1e-14 * Math.max(scale, 1e-300)) return -1;
        double inv = 1 / det;
        s.sub(o, a);
        double u = s.dot(p) * inv;
        if (u < -1e-9 || u > 1 + 1e-9) return -1;
        q.cross(s, e1);
        double v = d.dot(q) * inv;
        if (v < -1e-9 || u + v > 1 + 1e-9) return -1;
        return e2.dot(q) * inv;
    }

    /** Parameters {t on the ray, s in [0, 1] on the segment} of the closest points. */
    static double[] closestRaySeg(Point3d o, Vector3d d, Point3d a, Point3d b)
    {
        Vector3d u = new Vector3d(d), v = new Vector3d(), w = new Vector3d();
        v.sub(b, a);
        w.sub(o, a);
        double uu = u.dot(u), uv = u.dot(v), vv = v.dot(v), uw = u.dot(w), vw = v.dot(w);
        double den = uu * vv - uv * uv;
        double s = den > 1e-20 ? (uu * vw - uv * uw) / den : 0;
        s = Math.max(0, Math.min(1, s));
        // best ray parameter for that segment point
        Vector3d toQ = new Vector3d(a.x + s * v.x - o.x, a.y + s * v.y - o.y, a.z + s * v.z - o.z);
        double t = uu > 0 ? toQ.dot(u) / uu : 0;
        return new double[] { t, s };
    }

    /** Reports a primitive lying in or crossing the region. */
    static void boxPrim(IPrimitive prim, int primIx, Object source, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking
    {
        Containment c = region.test(prim.getBoundingBox(new AABox()));
        if (c == Containment.OUTSIDE) return;
        if (c == Containment.INSIDE) {
            isects.add(source, primIx, prim, Containment.INSIDE);
            return;
        }
        List<Point3d[]> pieces = new ArrayList<>();
        switch (prim.getPrimType()) {
            case IGeom.PRIM_FACE: {
                Mesh tris = ((IFace) prim).triangulate(FACE_ERROR);
                for (int m = 0; m + 2 < tris.indices.length; m += 3) {
                    pieces.add(new Point3d[] { tris.vertices[tris.indices[m]], tris.vertices[tris.indices[m + 1]],
                        tris.vertices[tris.indices[m + 2]] });
                }
                break;
            }
            case IGeom.PRIM_CURVE: {
                Mesh segs = ((ICurve) prim).getSegments(FACE_ERROR);
                for (int m = 0; m + 1 < segs.indices.length; m += 2) {
                    pieces.add(new Point3d[] { segs.vertices[segs.indices[m]], segs.vertices[segs.indices[m + 1]] });
                }
                break;
            }
            default:
                for (Point3d p : prim.getPoints()) pieces.add(new Point3d[] { p });
                break;
        }
        boolean all = true, any = false;
        Plane3d[] planes = region.getPlanes();
        for (Point3d[] piece : pieces) {
            for (Point3d p : piece) {
                if (!region.contains(p)) all = false;
            }
            if (!any && !clip(piece, planes).isEmpty()) any = true;
        }
        if (pieces.isEmpty()) return;
        if (all) isects.add(source, primIx, prim, Containment.INSIDE);
        else if (any) isects.add(source, primIx, prim, Containment.INTERSECTS);
    }

    /** Clips a point, segment or convex polygon to the back sides of the planes. */
    private static List<Point3d> clip(Point3d[] piece, Plane3d[] planes)
    {
        List<Point3d> poly = new ArrayList<>(java.util.Arrays.asList(piece));
        for (Plane3d plane : planes) {
            if (poly.isEmpty()) break;
            List<Point3d> out = new ArrayList<>();
            int n = poly.size();
            if (n == 1) {
                if (plane.distance(poly.get(0)) <= 0) out.add(poly.get(0));
            } else {
                int edges = n == 2 ? 1 : n;
                for (int m = 0; m < edges; ++m) {
                    Point3d a = poly.get(m), b = poly.get((m + 1) % n);
                    double da = plane.distance(a), db = plane.distance(b);
                    if (da <= 0) out.add(a);
                    if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                        double t = da / (da - db);
                        out.add(new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z)));
                    }
                    if (n == 2 && db <= 0) out.add(b);
                }
            }
            poly = out;
        }
        return poly;
    }
}
