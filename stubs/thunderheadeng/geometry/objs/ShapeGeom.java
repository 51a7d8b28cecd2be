// Replacement for the maker's library class thunderheadeng.geometry.objs.ShapeGeom (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A 2d shape placed in 3d: the shape lies in the local x-y plane and lwXform maps local to world
 * coordinates. An {@link Area} is a filled face; any other shape is its outline, a curve.
 */
public class ShapeGeom extends APrimitive implements IPlanarFace, ICurve
{
    private static final long serialVersionUID = 1L;

    /** Flatness (in local units) used when no error is given. */
    private static final double DEF_FLATNESS = 1e-3;

    public final Shape shape;
    public final Matrix4d lwXform;

    public ShapeGeom(Shape shape, Matrix4d lwXform)
    {
        this.shape = shape;
        this.lwXform = new Matrix4d(lwXform);
    }

    @Override
    public byte getPrimType()
    {
        return shape instanceof Area ? PRIM_FACE : PRIM_CURVE;
    }

    /** True if this shape is of the asked primitive kind (IFace for areas, ICurve otherwise). */
    boolean isOfType(Class<?> type)
    {
        boolean face = getPrimType() == PRIM_FACE;
        if (face && type.isAssignableFrom(ICurve.class) && !type.isAssignableFrom(IFace.class)) return false;
        if (!face && type.isAssignableFrom(IFace.class) && !type.isAssignableFrom(ICurve.class)) return false;
        return true;
    }

    /** The sub paths of the shape in local 2d, flattened within flatness; closed ones flagged. */
    private List<double[]> subPaths(double flatness, List<Boolean> closed)
    {
        List<double[]> result = new ArrayList<>();
        PathIterator it = shape.getPathIterator(null, Math.max(flatness, 1e-9));
        double[] c = new double[6];
        List<Double> cur = null;
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    if (cur != null && cur.size() >= 4) {
                        result.add(toArray(cur));
                        closed.add(false);
                    }
                    cur = new ArrayList<>();
                    cur.add(c[0]);
                    cur.add(c[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    if (cur == null) cur = new ArrayList<>();
                    cur.add(c[0]);
                    cur.add(c[1]);
                    break;
                case PathIterator.SEG_CLOSE:
                    if (cur != null && cur.size() >= 4) {
                        // drop a repeated start point
                        int n = cur.size();
                        if (cur.get(0).equals(cur.get(n - 2)) && cur.get(1).equals(cur.get(n - 1))) {
                            cur.remove(n - 1);
                            cur.remove(n - 2);
                        }
                        result.add(toArray(cur));
                        closed.add(true);
                    }
                    cur = null;
                    break;
                default:
                    break;
            }
            it.next();
        }
        if (cur != null && cur.size() >= 4) {
            result.add(toArray(cur));
            closed.add(false);
        }
        return result;
    }

    private static double[] toArray(List<Double> list)
    {
        double[] a = new double[list.size()];
        for (int m = 0; m < a.length; ++m) a[m] = list.get(m);
        return a;
    }

    private Point3d toWorld(double x, double y)
    {
        Point3d p = new Point3d(x, y, 0);
        lwXform.transform(p);
        return p;
    }

    private Point3d[] toWorld(double[] xy)
    {
        Point3d[] pts = new Point3d[xy.length / 2];
        for (int m = 0; m < pts.length; ++m) pts[m] = toWorld(xy[2 * m], xy[2 * m + 1]);
        return pts;
    }

    /** Loops of the shape in world coordinates, grouped as outer loop followed by its holes. */
    private List<Point3d[][]> faceGroups(double error)
    {
        List<Boolean> closed = new ArrayList<>();
        List<double[]> paths = subPaths(error > 0 ? error : DEF_FLATNESS, closed);
        List<double[]> loops = new ArrayList<>();
        for (int m = 0; m < paths.size(); ++m) {
            if (paths.get(m).length >= 6) loops.add(paths.get(m));
        }
        // nesting depth decides outer loops (even) and holes (odd)
        int n = loops.size();
        int[] depth = new int[n];
        int[] parent = new int[n];
        java.util.Arrays.fill(parent, -1);
        for (int a = 0; a < n; ++a) {
            double px = loops.get(a)[0], py = loops.get(a)[1];
            double bestArea = Double.MAX_VALUE;
            for (int b = 0; b < n; ++b) {
                if (a == b || !contains(loops.get(b), px, py)) continue;
                depth[a]++;
                double area = Math.abs(area(loops.get(b)));
                if (area < bestArea) {
                    bestArea = area;
                    parent[a] = b;
                }
            }
        }
        List<Point3d[][]> groups = new ArrayList<>();
        for (int a = 0; a < n; ++a) {
            if (depth[a] % 2 != 0) continue;
            List<Point3d[]> group = new ArrayList<>();
            group.add(toWorld(ccw(loops.get(a), true)));
            for (int h = 0; h < n; ++h) {
                if (depth[h] % 2 != 0 && parent[h] == a) group.add(toWorld(ccw(loops.get(h), false)));
            }
            groups.add(group.toArray(new Point3d[0][]));
        }
        return groups;
    }

    private static double area(double[] xy)
    {
        double a = 0;
        int n = xy.length / 2;
        for (int m = 0; m < n; ++m) {
            int k = (m + 1) % n;
            a += xy[2 * m] * xy[2 * k + 1] - xy[2 * k] * xy[2 * m + 1];
        }
        return 0.5 * a;
    }

    private static double[] ccw(double[] xy, boolean ccw)
    {
        if ((area(xy) >= 0) == ccw) return xy;
        int n = xy.length / 2;
        double[] r = new double[xy.length];
        for (int m = 0; m < n; ++m) {
            r[2 * m] = xy[2 * (n - 1 - m)];
            r[2 * m + 1] = xy[2 * (n - 1 - m) + 1];
        }
        return r;
    }

    private static boolean contains(double[] xy, double x, double y)
    {
        boolean inside = false;
        int n = xy.length / 2;
        for (int m = 0, k = n - 1; m < n; k = m++) {
            double ax = xy[2 * m], ay = xy[2 * m + 1], bx = xy[2 * k], by = xy[2 * k + 1];
            if ((ay > y) != (by > y) && x < ax + (y - ay) * (bx - ax) / (by - ay)) inside = !inside;
        }
        return inside;
    }

    @Override
    public Point3d[] getPoints()
    {
        List<Point3d> pts = new ArrayList<>();
        List<Boolean> closed = new ArrayList<>();
        for (double[] path : subPaths(DEF_FLATNESS, closed)) {
            for (Point3d p : toWorld(path)) pts.add(p);
        }
        return pts.toArray(new Point3d[0]);
    }

    // ---- face

    @Override
    public Mesh triangulate(double error)
    {
        List<Point3d> verts = new ArrayList<>();
        List<Integer> ix = new ArrayList<>();
        for (Point3d[][] group : faceGroups(error)) {
            Mesh m = PolyUtil.triangulate(group);
            int base = verts.size();
            for (Point3d p : m.vertices) verts.add(p);
            for (int i : m.indices) ix.add(base + i);
        }
        return new Mesh(verts.toArray(new Point3d[0]), ix.stream().mapToInt(Integer::intValue).toArray(), Mesh.TRIANGLES);
    }

    @Override
    public IPolygon toPoly(double edgeError)
    {
        List<Point3d[][]> groups = faceGroups(edgeError);
        Point3d[][] best = null;
        double bestArea = -1;
        for (Point3d[][] group : groups) {
            double a = PolyUtil.getArea(new NGon(group));
            if (a > bestArea) {
                bestArea = a;
                best = group;
            }
        }
        return best != null ? new NGon(best) : new NGon(new Point3d[0]);
    }

    @Override
    public Plane3d getPlane(boolean ccw)
    {
        Point3d o = toWorld(0, 0), px = toWorld(1, 0), py = toWorld(0, 1);
        Vector3d u = new Vector3d(), v = new Vector3d(), n = new Vector3d();
        u.sub(px, o);
        v.sub(py, o);
        n.cross(u, v);
        if (!ccw) n.negate();
        return new Plane3d(n, o);
    }

    @Override
    public Point3d project(Point3d p)
    {
        return getPlane(true).project(p);
    }

    // ---- curve

    @Override
    public Mesh getSegments(double error)
    {
        List<Point3d> verts = new ArrayList<>();
        List<Integer> ix = new ArrayList<>();
        List<Boolean> closed = new ArrayList<>();
        List<double[]> paths = subPaths(error > 0 ? error : DEF_FLATNESS, closed);
        for (int m = 0; m < paths.size(); ++m) {
            Point3d[] pts = toWorld(paths.get(m));
            int base = verts.size();
            for (Point3d p : pts) verts.add(p);
            int segs = closed.get(m) ? pts.length : pts.length - 1;
            for (int k = 0; k < segs; ++k) {
                ix.add(base + k);
                ix.add(base + (k + 1) % pts.length);
            }
        }
        return new Mesh(verts.toArray(new Point3d[0]), ix.stream().mapToInt(Integer::intValue).toArray(), Mesh.LINES);
    }

    @Override
    public Point3d project(Point3d p, double tol)
    {
        return asPolyLine().project(p, tol);
    }

    /** The outline as one chain of points (sub paths joined). */
    private PolyLine asPolyLine()
    {
        List<Point3d> pts = new ArrayList<>();
        List<Boolean> closed = new ArrayList<>();
        List<double[]> paths = subPaths(DEF_FLATNESS, closed);
        for (int m = 0; m < paths.size(); ++m) {
            Point3d[] p = toWorld(paths.get(m));
            for (Point3d q : p) pts.add(q);
            if (closed.get(m) && p.length > 0) pts.add(p[0]);
        }
        return new PolyLine(pts.toArray(new Point3d[0]));
    }

    @Override
    public ShapeGeom transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        Matrix4d m = ti.getMatrix();
        m.mul(lwXform);
        return new ShapeGeom(shape, m);
    }

    // ---- serialization: shapes (areas in particular) are written as their path

    private Object writeReplace() throws ObjectStreamException
    {
        return new SerialForm(this);
    }

    private static final class SerialForm implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private final boolean d_area;
        private final int d_winding;
        private final int[] d_types;
        private final double[] d_coords;
        private final Matrix4d d_lwXform;

        SerialForm(ShapeGeom geom)
        {
            d_area = geom.shape instanceof Area;
            d_lwXform = geom.lwXform;
            PathIterator it = geom.shape.getPathIterator(null);
            d_winding = it.getWindingRule();
            List<Integer> types = new ArrayList<>();
            List<Double> coords = new ArrayList<>();
            double[] c = new double[6];
            while (!it.isDone()) {
                int type = it.currentSegment(c);
                types.add(type);
                int n = type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO ? 2
                        : type == PathIterator.SEG_QUADTO ? 4 : type == PathIterator.SEG_CUBICTO ? 6 : 0;
                for (int k = 0; k < n; ++k) coords.add(c[k]);
                it.next();
            }
            d_types = types.stream().mapToInt(Integer::intValue).toArray();
            d_coords = toArray(coords);
        }

        private Object readResolve() throws ObjectStreamException
        {
            Path2D.Double path = new Path2D.Double(d_winding);
            int k = 0;
            for (int type : d_types) {
                switch (type) {
                    case PathIterator.SEG_MOVETO: path.moveTo(d_coords[k], d_coords[k + 1]); k += 2; break;
                    case PathIterator.SEG_LINETO: path.lineTo(d_coords[k], d_coords[k + 1]); k += 2; break;
                    case PathIterator.SEG_QUADTO:
                        path.quadTo(d_coords[k], d_coords[k + 1], d_coords[k + 2], d_coords[k + 3]);
                        k += 4;
                        break;
                    case PathIterator.SEG_CUBICTO:
                        path.curveTo(d_coords[k], d_coords[k + 1], d_coords[k + 2], d_coords[k + 3], d_coords[k + 4], d_coords[k + 5]);
                        k += 6;
                        break;
                    default: path.closePath(); break;
                }
            }
            return new ShapeGeom(d_area ? new Area(path) : path, d_lwXform);
        }
    }

    @Override
    public String toString()
    {
        return "ShapeGeom[" + shape.getClass().getSimpleName() + "]";
    }
}
