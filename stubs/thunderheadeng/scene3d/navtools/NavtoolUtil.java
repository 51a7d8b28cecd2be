// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.navtools.NavtoolUtil (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.ISnapConstraint;

/** Helpers for navigation and drawing tools. */
public final class NavtoolUtil {
    private NavtoolUtil() {
    }

    /**
     * @return a tool function that pans the view while the middle mouse button is dragged and
     *         passes every other mouse event to draw
     */
    public static <T extends CursorTool> AToolFunction<T> newPannableDrawTool(AToolFunction<T> draw) {
        return new Pannable<>(draw);
    }

    private static final class Pannable<T extends CursorTool> extends AToolFunction<T> {
        private final AToolFunction<T> d_draw;
        private int d_lastX, d_lastY;
        private boolean d_panning;

        Pannable(AToolFunction<T> draw) {
            d_draw = draw;
        }

        @Override
        public Cursor getCursor(T tool) {
            return d_panning ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : d_draw.getCursor(tool);
        }

        @Override
        public void mousePressed(T tool, MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON2) {
                d_panning = true;
                d_lastX = e.getX();
                d_lastY = e.getY();
            } else
                d_draw.mousePressed(tool, e);
        }

        @Override
        public void mouseDragged(T tool, MouseEvent e) {
            if (d_panning && (e.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0) {
                pan(tool.getView(), d_lastX, d_lastY, e.getX(), e.getY());
                d_lastX = e.getX();
                d_lastY = e.getY();
                tool.repaintSurface();
            } else
                d_draw.mouseDragged(tool, e);
        }

        @Override
        public void mouseMoved(T tool, MouseEvent e) {
            d_draw.mouseMoved(tool, e);
        }

        @Override
        public void mouseReleased(T tool, MouseEvent e) {
            if (d_panning && e.getButton() == MouseEvent.BUTTON2)
                d_panning = false;
            else
                d_draw.mouseReleased(tool, e);
        }

        @Override
        public String getStatusMessage(T tool) {
            return d_draw.getStatusMessage(tool);
        }

        @Override
        public ISnapConstraint getSnapConstraint(T tool) {
            return d_draw.getSnapConstraint(tool);
        }
    }

    /**
     * Moves the camera of the scene so the point under pixel (x0, y0) (on the camera's reference
     * plane) comes under pixel (x1, y1).
     */
    static void pan(ModelScene scene, int x0, int y0, int x1, int y1) {
        Camera cam = scene.getCamera();
        Plane3d plane = cam.getRefPlane();
        Point3d p0 = onPlane(scene, plane, x0, y0), p1 = onPlane(scene, plane, x1, y1);
        if (p0 == null || p1 == null)
            return;
        Vector3d v = new Vector3d();
        v.sub(p0, p1);
        cam.translate(v);
    }

    /** The point of the plane under pixel (x, y), or null. */
    static Point3d onPlane(ModelScene scene, Plane3d plane, double x, double y) {
        Point3d b = new Point3d();
        Vector3d d = new Vector3d();
        scene.getPickRay(x, y, b, d);
        return rayPlane(b, d, plane);
    }

    /** Where the ray b + t d (t >= 0) crosses the plane, or null. */
    static Point3d rayPlane(Point3d b, Vector3d d, Plane3d plane) {
        double nd = plane.x * d.x + plane.y * d.y + plane.z * d.z;
        if (Math.abs(nd) < 1e-12)
            return null;
        double t = -(plane.x * b.x + plane.y * b.y + plane.z * b.z + plane.w) / nd;
        if (t < 0)
            return null;
        Point3d p = new Point3d();
        p.scaleAdd(t, d, b);
        return p;
    }
}
