package merlin.actions.floorextract;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;

/**
 * Start of a floor extraction: the search region as a single horizontal face, in which the lines
 * projected from the imported geometry are then added until a face closes around the pick point.
 */
public class ExtractFloor2DSel {

    /**
     * Relative margin added around the region, so that geometry lying on the border of the
     * bounding box does not merge with the region's edges.
     */
    private static final double MARGIN = 0.01;

    /**
     * Static helpers only; no instances.
     */
    private ExtractFloor2DSel() { }

    /**
     * @param globalBB bounds of the geometry that may bound the face
     * @param z height of the floor to extract
     * @param outerid group of the region's face, edges and vertices
     * @return a model holding a rectangle at height z over the XY extent of globalBB (slightly
     *         enlarged), or null when the bounds are empty
     */
    public static Model getStartModel(AABox globalBB, double z, int outerid) {
        return getStartModel(globalBB, new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, z)), outerid);
    }

    /**
     * As {@link #getStartModel(AABox, double, int)}, with the rectangle on a plane facing up
     * (its corners straight above or below those of the horizontal one).
     */
    public static Model getStartModel(AABox globalBB, Plane3d plane, int outerid) {
        // Without bounds there is no region. Callers must handle the null.
        if (globalBB == null || !globalBB.isValid())
            return null;
        // The margin scales with the larger XY side but is never under 1e-3. A 20 x 8 box gets
        // 0.2; a single point gets 1e-3, so the rectangle still has area.
        double margin = Math.max(MARGIN * Math.max(globalBB.getWidth(), globalBB.getDepth()), 1e-3);
        double x0 = globalBB.getMinX() - margin;
        double y0 = globalBB.getMinY() - margin;
        double x1 = globalBB.getMaxX() + margin;
        double y1 = globalBB.getMaxY() + margin;

        Point3d[] corners = {
            onPlane(plane, x0, y0),
            onPlane(plane, x1, y0),
            onPlane(plane, x1, y1),
            onPlane(plane, x0, y1)
        };
        Model model = new Model();
        // A rectangle the model rejects as a face yields null as well.
        if (!model.addPolygonFace(outerid, plane, corners))
            return null;
        return model;
    }

    /** The point of the plane at (x, y). */
    public static Point3d onPlane(Plane3d plane, double x, double y) {
        // Solves x*plane.x + y*plane.y + z*plane.z + plane.w = 0 for z, so plane.z must not be
        // zero.
        return new Point3d(x, y, -(plane.x * x + plane.y * y + plane.w) / plane.z);
    }
}
