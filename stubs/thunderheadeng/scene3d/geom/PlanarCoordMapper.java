// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.geom.PlanarCoordMapper (not
// served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.elem.Elements;

/**
 * Makes planar texture coordinates: each vertex of a polygon is projected on the coordinate plane
 * most facing the polygon (XY, YZ or XZ), measured from an origin, and divided by the world size
 * of the material's texture, so the texture repeats every "size" in world units.
 */
public class PlanarCoordMapper implements Serializable {
    private static final long serialVersionUID = 1L;

    /** World width and height of a material's texture; not saved (then 1 by 1). */
    private final transient Function<IMaterial, Point2d> d_matSize;
    private final Point3d d_origin;

    /**
     * @param matSize gives the world width and height of a material's texture
     * @param origin where the texture coordinates are 0
     */
    public PlanarCoordMapper(Function<IMaterial, Point2d> matSize, Point3d origin) {
        d_matSize = matSize;
        d_origin = new Point3d(origin);
    }

    /**
     * Gives the texture coordinates of the vertices of the polygon's outer loop.
     *
     * @param type Point2d.class or Point2f.class, the type of the coordinates made
     * @param poly the polygon
     * @param orient CCW for the vertices in stored order, otherwise in reverse order
     * @param props the polygon's display properties (its material sets the texture size)
     * @param result receives one coordinate per vertex
     */
    public <T> void generate(Class<T> type, IPolygon poly, Elements.Orient orient, IPrimProps props,
            Consumer<? super T> result) {
        int n = poly.getNumPoints(0);
        Point3d[] pts = new Point3d[n];
        for (int i = 0; i < n; i++)
            pts[i] = poly.getPoint(0, orient == Elements.Orient.CCW ? i : n - 1 - i);

        // Newell normal of the polygon chooses the projection plane
        Vector3d normal = new Vector3d();
        for (int i = 0; i < n; i++) {
            Point3d a = pts[i], b = pts[(i + 1) % n];
            normal.x += (a.y - b.y) * (a.z + b.z);
            normal.y += (a.z - b.z) * (a.x + b.x);
            normal.z += (a.x - b.x) * (a.y + b.y);
        }
        double ax = Math.abs(normal.x), ay = Math.abs(normal.y), az = Math.abs(normal.z);

        double w = 1, h = 1;
        IMaterial mat = props == null ? null : props.getMaterial();
        if (mat != null && d_matSize != null) {
            Point2d size = d_matSize.apply(mat);
            if (size != null && size.x != 0 && size.y != 0) {
                w = size.x;
                h = size.y;
            }
        }

        for (Point3d p : pts) {
            double dx = p.x - d_origin.x, dy = p.y - d_origin.y, dz = p.z - d_origin.z;
            double u, v;
            if (az >= ax && az >= ay) {
                u = dx;
                v = dy;
            } else if (ax >= ay) {
                u = dy;
                v = dz;
            } else {
                u = dx;
                v = dz;
            }
            u /= w;
            v /= h;
            Object uv = type == Point2f.class ? new Point2f((float) u, (float) v) : new Point2d(u, v);
            result.accept(type.cast(uv));
        }
    }
}
