// Replacement for the maker's library class thunderheadeng.geometry.objs.ExtrudedPoly (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;

/**
 * A prism: a polygon swept along a vector. Its faces (bottom, top, then one side per polygon
 * edge) face outwards. Its handles move the corners of the base polygon (within its plane) and
 * the end of the extrusion.
 */
public class ExtrudedPoly extends ACompositeGeom
{
    private static final long serialVersionUID = 1L;

    public final IPolygon base;
    public final Vector3d extrusion;
    private transient List<IPolygon> d_faces;

    public ExtrudedPoly(IPolygon base, Vector3d extrusion)
    {
        this.base = base;
        this.extrusion = new Vector3d(extrusion);
    }

    @Override
    protected List<IPolygon> getParts()
    {
        List<IPolygon> faces = d_faces;
        if (faces == null) {
            faces = buildFaces();
            d_faces = faces;
        }
        return faces;
    }

    private List<IPolygon> buildFaces()
    {
        Point3d[][] loops = PolyUtil.getLoops(base, false);
        List<IPolygon> faces = new ArrayList<>();
        if (loops.length == 0 || loops[0].length < 3) return faces;
        Vector3d dir = new Vector3d(extrusion);
        Vector3d n = PolyUtil.getNormal(loops[0]);
        if (dir.lengthSquared() == 0) dir = n;
        // outer loop counter-clockwise about the extrusion, holes clockwise
        Point3d[][] oriented = new Point3d[loops.length][];
        for (int m = 0; m < loops.length; ++m) {
            boolean ccw = PolyUtil.signedArea(loops[m], dir) >= 0;
            oriented[m] = ccw == (m == 0) ? loops[m] : reverse(loops[m]);
        }
        Point3d[][] bottom = new Point3d[loops.length][], top = new Point3d[loops.length][];
        for (int m = 0; m < loops.length; ++m) {
            bottom[m] = reverse(oriented[m]);
            top[m] = new Point3d[oriented[m].length];
            for (int k = 0; k < top[m].length; ++k) {
                top[m][k] = new Point3d(oriented[m][k]);
                top[m][k].add(extrusion);
            }
        }
        faces.add(new NGon(bottom));
        faces.add(new NGon(top));
        for (int m = 0; m < loops.length; ++m) {
            Point3d[] lo = oriented[m], hi = top[m];
            for (int k = 0; k < lo.length; ++k) {
                int k1 = (k + 1) % lo.length;
                faces.add(new Quad(lo[k], lo[k1], hi[k1], hi[k]));
            }
        }
        return faces;
    }

    private static Point3d[] reverse(Point3d[] loop)
    {
        Point3d[] r = new Point3d[loop.length];
        for (int m = 0; m < loop.length; ++m) r[m] = loop[loop.length - 1 - m];
        return r;
    }

    @Override
    public boolean isShell()
    {
        return true;
    }

    @Override
    public ExtrudedPoly transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        IPolygon newBase = PolyUtil.newPoly(GeomUtil.xform(ti.getMatrix(), PolyUtil.getLoops(base, false)));
        return new ExtrudedPoly(newBase, ti.transformVector(extrusion));
    }

    @Override
    public ExtrudedPoly optimize(IPointOptimizer pointOptimizer)
    {
        IGeom opt = base.optimize(pointOptimizer);
        return opt == base || !(opt instanceof IPolygon) ? this : new ExtrudedPoly((IPolygon) opt, extrusion);
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles)
    {
        for (int loop = 0; loop < base.getNumLoops(); ++loop) {
            for (int ix = 0; ix < base.getNumPoints(loop); ++ix) handles.accept(new CornerHandle(this, loop, ix));
        }
        handles.accept(new ExtrusionHandle(this));
    }

    private static Point3d centroid(IPolygon poly)
    {
        Point3d c = new Point3d();
        int n = poly.getNumPoints(0);
        for (int m = 0; m < n; ++m) c.add(poly.getPoint(0, m));
        if (n > 0) c.scale(1.0 / n);
        return c;
    }

    /** Moves one corner of the base polygon within the base plane. */
    private static final class CornerHandle implements IHandle
    {
        private final int d_loop, d_ix;
        private final Plane3d d_plane;
        private ExtrudedPoly d_geom;

        CornerHandle(ExtrudedPoly geom, int loop, int ix)
        {
            d_geom = geom;
            d_loop = loop;
            d_ix = ix;
            Point3d[] outer = PolyUtil.getLoop(geom.base, 0, false);
            d_plane = new Plane3d(PolyUtil.getNormal(outer), geom.base.getPoint(loop, ix));
        }

        @Override
        public IGeomNode getGeom()
        {
            return GeomNodeUtil.newNode(new Point(d_geom.base.getPoint(d_loop, d_ix)));
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter()
        {
            return null;
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc)
        {
            return new PlanarConstraint(d_plane);
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {
        }

        @Override
        public ExtrudedPoly modify(IsectInfo constraintInfo, Point3d newLoc)
        {
            Point3d[][] loops = PolyUtil.getLoops(d_geom.base, false);
            loops[d_loop][d_ix] = d_plane.isValid() ? d_plane.project(newLoc) : new Point3d(newLoc);
            d_geom = new ExtrudedPoly(PolyUtil.newPoly(loops), d_geom.extrusion);
            return d_geom;
        }

        @Override
        public ExtrudedPoly end()
        {
            return d_geom;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof CornerHandle && ((CornerHandle) obj).d_loop == d_loop && ((CornerHandle) obj).d_ix == d_ix;
        }

        @Override
        public int hashCode()
        {
            return 31 * d_loop + d_ix;
        }
    }

    /** Moves the end of the extrusion along its direction (at the top of the prism's middle). */
    private static final class ExtrusionHandle implements IHandle
    {
        private final Point3d d_baseCenter;
        private final Vector3d d_dir;
        private ExtrudedPoly d_geom;

        ExtrusionHandle(ExtrudedPoly geom)
        {
            d_geom = geom;
            d_baseCenter = centroid(geom.base);
            Vector3d dir = new Vector3d(geom.extrusion);
            if (dir.lengthSquared() == 0) dir = PolyUtil.getNormal(PolyUtil.getLoop(geom.base, 0, false));
            if (dir.lengthSquared() > 0) dir.normalize();
            d_dir = dir;
        }

        private Point3d location()
        {
            Point3d p = new Point3d(d_baseCenter);
            p.add(d_geom.extrusion);
            return p;
        }

        @Override
        public IGeomNode getGeom()
        {
            return GeomNodeUtil.newNode(new Point(location()));
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter()
        {
            return null;
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc)
        {
            return new LineConstraint(location(), d_dir);
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {
        }

        @Override
        public ExtrudedPoly modify(IsectInfo constraintInfo, Point3d newLoc)
        {
            Vector3d d = new Vector3d();
            d.sub(newLoc, d_baseCenter);
            double len = d.dot(d_dir);
            // keep a (tiny) extent so the prism does not collapse
            if (Math.abs(len) < 1e-6) len = len < 0 ? -1e-6 : 1e-6;
            Vector3d ext = new Vector3d(d_dir);
            ext.scale(len);
            d_geom = new ExtrudedPoly(d_geom.base, ext);
            return d_geom;
        }

        @Override
        public ExtrudedPoly end()
        {
            return d_geom;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof ExtrusionHandle;
        }

        @Override
        public int hashCode()
        {
            return ExtrusionHandle.class.hashCode();
        }
    }

    @Override
    public String toString()
    {
        return "ExtrudedPoly[" + base + ", " + extrusion + "]";
    }
}
