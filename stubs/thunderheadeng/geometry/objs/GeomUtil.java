// Replacement for the maker's library class thunderheadeng.geometry.objs.GeomUtil (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TranslateXform;

/** Static utilities for geometry objects. */
public final class GeomUtil
{
    private GeomUtil()
    {
    }

    /** Receives primitives with their primitive index. */
    @FunctionalInterface
    public interface PrimVisitor
    {
        void visit(int primIx, IPrimitive prim);
    }

    /**
     * Visits the primitives of a geometry in primitive order (exploding composites) and returns
     * their number. Geometry that cannot be exploded and is no primitive skips its primitives.
     */
    public static int forEachPrimitive(IGeom geom, PrimVisitor visitor)
    {
        return forEachPrimitive(geom, 0, visitor);
    }

    private static int forEachPrimitive(IGeom geom, int offset, PrimVisitor visitor)
    {
        if (geom instanceof IPrimitive) {
            visitor.visit(offset, (IPrimitive) geom);
            return offset + 1;
        }
        if (!geom.canExplode()) return offset + geom.getNumPrims(IGeom.ALL_PRIMS);
        for (IGeom part : geom.explode(new ArrayList<>())) {
            offset = forEachPrimitive(part, offset, visitor);
        }
        return offset;
    }

    /**
     * The parts of a geometry of the given type: the geometry itself if it is one, otherwise the
     * matching parts of its exploded pieces, in primitive order.
     */
    public static <T> List<T> explode(IGeom geom, Class<T> type)
    {
        List<T> result = new ArrayList<>();
        explode(geom, type, result);
        return result;
    }

    private static <T> void explode(IGeom geom, Class<T> type, List<T> result)
    {
        if (geom == null) return;
        if (type.isInstance(geom) && (!(geom instanceof ShapeGeom) || ((ShapeGeom) geom).isOfType(type))) {
            result.add(type.cast(geom));
        } else if (geom.canExplode()) {
            for (IGeom part : geom.explode(new ArrayList<>())) {
                explode(part, type, result);
            }
        }
    }

    /** One geometry for several: the empty geometry for none, the geometry itself for one, else a group. */
    public static IGeom group(Collection<? extends IGeom> geoms)
    {
        if (geoms.isEmpty()) return EmptyGeom.INSTANCE;
        if (geoms.size() == 1) return geoms.iterator().next();
        return new GeomGroup(geoms);
    }

    public static IGeom group(IGeom... geoms)
    {
        return group(Arrays.asList(geoms));
    }

    /** True if the geometry has no primitives. */
    public static boolean isEmpty(IGeom geom)
    {
        return geom == null || geom.getNumPrims(IGeom.ALL_PRIMS) == 0;
    }

    /** Triangles covering all faces of the geometry (curved faces approximated within error). */
    public static List<Triangle> convertToTriangles(double error, IGeom geom)
    {
        List<Triangle> result = new ArrayList<>();
        for (IFace face : explode(geom, IFace.class)) {
            result.addAll(getTriangles(error, face));
        }
        return result;
    }

    /** Triangles covering one face, wound like the face. */
    public static List<Triangle> getTriangles(double error, IFace face)
    {
        if (face instanceof Triangle) return new ArrayList<>(Arrays.asList((Triangle) face));
        Mesh mesh = face.triangulate(error);
        List<Triangle> result = new ArrayList<>(mesh.indices.length / 3);
        for (int m = 0; m + 2 < mesh.indices.length; m += 3) {
            result.add(new Triangle(mesh.vertices[mesh.indices[m]], mesh.vertices[mesh.indices[m + 1]],
                mesh.vertices[mesh.indices[m + 2]]));
        }
        return result;
    }

    /**
     * Line segments: the edges of the geometry's faces, each once, and the curves approximated
     * within error. An edge between two faces in one plane (such as the diagonal of a
     * triangulated polygon) is no edge of the shape and is left out.
     */
    public static List<LineSeg> convertToLineSegs(double error, IGeom geom)
    {
        List<LineSeg> result = new ArrayList<>();
        Map<List<Point3d>, List<Vector3d>> edges = new LinkedHashMap<>();
        for (IFace face : explode(geom, IFace.class)) {
            Point3d[][] loops = getFaceLoops(face, error);
            Vector3d normal = getLoopsNormal(loops);
            for (Point3d[] loop : loops) {
                for (int m = 0; m < loop.length; ++m) {
                    Point3d a = loop[m], b = loop[(m + 1) % loop.length];
                    boolean ab = a.x < b.x || a.x == b.x && (a.y < b.y || a.y == b.y && a.z <= b.z);
                    edges.computeIfAbsent(ab ? List.of(a, b) : List.of(b, a), k -> new ArrayList<>()).add(normal);
                }
            }
        }
        edges.forEach((ends, normals) -> {
            if (normals.size() != 2 || Math.abs(Math.abs(normals.get(0).dot(normals.get(1))) - 1) > 1e-9)
                result.add(new LineSeg(ends.get(0), ends.get(1)));
        });
        for (ICurve curve : explode(geom, ICurve.class)) {
            if (curve instanceof LineSeg) {
                result.add((LineSeg) curve);
                continue;
            }
            Mesh segs = curve.getSegments(error);
            for (int m = 0; m + 1 < segs.indices.length; m += 2) {
                result.add(new LineSeg(segs.vertices[segs.indices[m]], segs.vertices[segs.indices[m + 1]]));
            }
        }
        return result;
    }

    /** The boundary loops of a face (for non-planar faces, its triangles). */
    public static Point3d[][] getFaceLoops(IFace face, double error)
    {
        if (face instanceof IPolygon) return PolyUtil.getLoops((IPolygon) face, false);
        if (face instanceof IPlanarFace) return PolyUtil.getLoops(((IPlanarFace) face).toPoly(error), false);
        Mesh mesh = face.triangulate(error);
        Point3d[][] loops = new Point3d[mesh.indices.length / 3][];
        for (int m = 0; m < loops.length; ++m) {
            loops[m] = new Point3d[] { mesh.vertices[mesh.indices[3 * m]], mesh.vertices[mesh.indices[3 * m + 1]],
                mesh.vertices[mesh.indices[3 * m + 2]] };
        }
        return loops;
    }

    /** Unit normal of the first loop (zero when degenerate or there is none). */
    public static Vector3d getLoopsNormal(Point3d[][] loops)
    {
        return loops.length == 0 ? new Vector3d() : PolyUtil.getNormal(loops[0]);
    }

    public static double triangleArea(Point3d a, Point3d b, Point3d c)
    {
        Vector3d u = new Vector3d(), v = new Vector3d(), n = new Vector3d();
        u.sub(b, a);
        v.sub(c, a);
        n.cross(u, v);
        return 0.5 * n.length();
    }

    /** True if the rotation turns about a vertical axis (or does not turn at all). */
    public static boolean isZRotation(RotateXform r, double tol)
    {
        if (r.isIdentity() || Math.abs(Math.IEEEremainder(r.angle, 2 * Math.PI)) <= tol) return true;
        return Math.abs(r.axis.x) <= tol && Math.abs(r.axis.y) <= tol;
    }

    /**
     * True if every part of the transform passes the test for its kind; parts of other kinds
     * (general matrices) must pass {@code other}.
     */
    public static boolean testTransforms(ITransform xform,
            Predicate<? super TranslateXform> translate, Predicate<? super MirrorXform> mirror,
            Predicate<? super RotateXform> rotate, Predicate<? super ScaleXform> scale,
            Predicate<? super ITransform> other)
    {
        for (ITransform part : TransformUtil.getComponents(xform)) {
            boolean ok;
            if (part instanceof TranslateXform) ok = translate.test((TranslateXform) part);
            else if (part instanceof MirrorXform) ok = mirror.test((MirrorXform) part);
            else if (part instanceof RotateXform) ok = rotate.test((RotateXform) part);
            else if (part instanceof ScaleXform) ok = scale.test((ScaleXform) part);
            else ok = other.test(part);
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Splits a matrix into a scale, then a rotation, then a translation and tests each part; a
     * matrix that is not of that form (a shear) fails. A mirror shows as a negative z scale.
     */
    public static boolean testTransforms(Matrix4d m, Predicate<? super TranslateXform> translate,
            Predicate<? super RotateXform> rotate, Predicate<? super ScaleXform> scale)
    {
        Vector3d[] cols = { new Vector3d(m.m00, m.m10, m.m20), new Vector3d(m.m01, m.m11, m.m21),
            new Vector3d(m.m02, m.m12, m.m22) };
        double[] s = new double[3];
        Vector3d[] r = new Vector3d[3];
        for (int c = 0; c < 3; ++c) {
            s[c] = cols[c].length();
            if (s[c] > 1e-12) {
                r[c] = new Vector3d(cols[c]);
                r[c].scale(1 / s[c]);
            }
        }
        // columns must be orthogonal (no shear)
        for (int a = 0; a < 3; ++a) {
            for (int b = a + 1; b < 3; ++b) {
                if (r[a] != null && r[b] != null && Math.abs(r[a].dot(r[b])) > 1e-9) return false;
            }
        }
        // complete the rotation where a column collapsed
        completeFrame(r);
        Vector3d check = new Vector3d();
        check.cross(r[0], r[1]);
        if (check.dot(r[2]) < 0) {
            r[2].negate();
            s[2] = -s[2];
        }
        Matrix3d rot = new Matrix3d(r[0].x, r[1].x, r[2].x, r[0].y, r[1].y, r[2].y, r[0].z, r[1].z, r[2].z);
        AxisAngle4d aa = new AxisAngle4d();
        aa.set(rot);
        RotateXform rx = new RotateXform(new Vector3d(aa.x, aa.y, aa.z), aa.angle);
        return scale.test(new ScaleXform(s[0], s[1], s[2])) && rotate.test(rx)
            && translate.test(new TranslateXform(m.m03, m.m13, m.m23));
    }

    private static void completeFrame(Vector3d[] r)
    {
        int missing = 0;
        for (Vector3d v : r) if (v == null) missing++;
        if (missing == 3) {
            r[0] = new Vector3d(1, 0, 0);
            r[1] = new Vector3d(0, 1, 0);
            r[2] = new Vector3d(0, 0, 1);
            return;
        }
        if (missing == 2) {
            int have = r[0] != null ? 0 : r[1] != null ? 1 : 2;
            Vector3d axis = Math.abs(r[have].x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
            int next = (have + 1) % 3, last = (have + 2) % 3;
            r[next] = new Vector3d();
            r[next].cross(axis, r[have]);
            r[next].normalize();
            r[last] = new Vector3d();
            r[last].cross(r[have], r[next]);
        }
        for (int c = 0; c < 3; ++c) {
            if (r[c] == null) {
                r[c] = new Vector3d();
                r[c].cross(r[(c + 1) % 3], r[(c + 2) % 3]);
                r[c].normalize();
            }
        }
    }

    /** The point transformed by a matrix. */
    public static Point3d xform(Matrix4d m, Point3d p)
    {
        Point3d r = new Point3d(p);
        m.transform(r);
        return r;
    }

    /** The points transformed by a matrix. */
    public static Point3d[] xform(Matrix4d m, Point3d[] pts)
    {
        Point3d[] r = new Point3d[pts.length];
        for (int k = 0; k < pts.length; ++k) r[k] = xform(m, pts[k]);
        return r;
    }

    /** The loops transformed by a matrix. */
    public static Point3d[][] xform(Matrix4d m, Point3d[][] loops)
    {
        Point3d[][] r = new Point3d[loops.length][];
        for (int k = 0; k < loops.length; ++k) r[k] = xform(m, loops[k]);
        return r;
    }

    /** Shares the points through the optimizer; returns the same array when nothing changes. */
    static Point3d[] optimize(IPointOptimizer opt, Point3d[] pts)
    {
        Point3d[] r = null;
        for (int k = 0; k < pts.length; ++k) {
            Point3d e = (Point3d) opt.getExisting(pts[k]);
            if (e != pts[k]) {
                if (r == null) r = pts.clone();
                r[k] = e;
            }
        }
        return r != null ? r : pts;
    }
}
