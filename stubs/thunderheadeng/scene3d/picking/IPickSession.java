// Replacement for the maker's 3D renderer interface thunderheadeng.scene3d.picking.IPickSession (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** The state of one pick (or a series of picks): what is visible, pickable and preferred. */
public interface IPickSession {
    boolean isActive();

    /** Starts picking; calls may nest and must be paired with {@link #end()}. */
    void begin();

    void end();

    IPickConfig[] getPickConfigs();

    boolean isVisible(IPickConfig config, Object o);

    boolean isWireframe(IPickConfig config, Object o);

    /**
     * @param occludeGuides true if snap guides are to be hidden by faces in front of them too
     * @return true if o is hidden by faces in front of it
     */
    boolean isOcclusionTarget(Object o, boolean occludeGuides);

    /** @return true if the faces of o hide what is behind them */
    boolean isOcclusionSource(Object o);

    /** Orders objects hit at the same place: the smaller is preferred. */
    int compare(Object o1, Object o2);

    void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter postCull, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester);

    void pickBox(IPickable obj, IBoxCollector result, IIsectFilter postCull, ConvexHull region);

    /** Directions of the angled snap guides, in degrees from the X axis in the horizontal plane. */
    double[] SNAP_ANGLES = {0, 45, 90, 135};

    /**
     * Adds the snap guides of the tool in use: unless a handle is being dragged, lines through the
     * tool's angled snap basis point at {@link #SNAP_ANGLES} in the horizontal plane.
     *
     * @param test the pick test (guides are unbounded, so every guide is marked as intersecting)
     * @param result receives the guides
     * @param camera the camera of the view
     * @param modifying true while a handle is dragged (no guides then)
     * @param basis gives the point the guides go through, or null for none
     */
    static void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result, Camera camera, boolean modifying,
            Supplier<? extends Point3d> basis) {
        if (modifying || basis == null)
            return;
        Point3d origin = basis.get();
        if (origin == null)
            return;
        for (double deg : SNAP_ANGLES) {
            double a = Math.toRadians(deg);
            result.mark(new LineConstraint(origin, new Vector3d(Math.cos(a), Math.sin(a), 0)), Containment.INTERSECTS);
        }
    }
}
