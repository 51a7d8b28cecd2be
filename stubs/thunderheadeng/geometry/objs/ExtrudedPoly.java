// Replacement for the maker's library class thunderheadeng.geometry.objs.ExtrudedPoly (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A prism: a polygon swept along a vector. Its faces (bottom, top, then one side per polygon
 * edge) face outwards.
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
    public String toString()
    {
        return "ExtrudedPoly[" + base + ", " + extrusion + "]";
    }
}
