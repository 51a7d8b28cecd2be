// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.navtools.CursorTool (not served
// by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.RayPicker;

/**
 * A tool that picks points in a view with the mouse. On every mouse event the tool picks the point
 * under the mouse (see {@link #getP1()}): what the pick ray hits in the view's pick root (as set by
 * {@link #setSnapInfo}), held to the tool function's snap constraint; without a hit, the point
 * where the ray crosses the horizontal plane through the camera's reference point. Then the event
 * goes to the tool function.
 */
public class CursorTool implements Tool {
    /** A pick ray: points begin + t * dir, t >= 0 (dir is a unit vector). */
    public static final class Ray {
        public final Point3d begin;
        public final Vector3d dir;

        public Ray(Point3d begin, Vector3d dir) {
            this.begin = begin;
            this.dir = dir;
        }
    }

    /** The point picked under the mouse. */
    public static final class PickPoint {
        /** The point used: the first snap, or the point on the working plane. */
        public final Point3d referenceSnap = new Point3d();
        /**
         * Everything the pick hit (vertices, then edges, then faces, nearest first); when nothing
         * was hit, the point on the snap constraint under the mouse, if any.
         */
        public Collection<IsectInfo> snaps = Collections.emptyList();
        /** Panel pixel of the pick. */
        public int x, y;
        private Collection<IsectInfo> d_finalSnaps = Collections.emptyList();

        /** @return true if the pick hit something (rather than the working plane) */
        public boolean isSnapped() {
            return !snaps.isEmpty();
        }

        /** @return the hits held to (and accepted by) the snap constraint */
        public Collection<IsectInfo> getFinalSnaps() {
            return d_finalSnaps;
        }
    }

    /** Pixels the mouse may move between press and release and still make a click. */
    public static final int DRAG_TOLERANCE = 4;

    /** Picks snap to vertices and edges within this many pixels of the mouse. */
    public static final int SNAP_PIXELS = 5;

    private final IModelView d_mv;
    private final AToolFunction<CursorTool> d_func;
    private final PickPoint d_p1 = new PickPoint();
    private final List<Runnable> d_finishListeners = new ArrayList<>();
    private final MouseAdapter d_mouse = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            d_pressX = e.getX();
            d_pressY = e.getY();
            d_dragX = e.getX();
            d_dragY = e.getY();
            d_pressed = true;
            update(e);
            d_func.mousePressed(CursorTool.this, e);
            afterEvent();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            d_dragX = e.getX();
            d_dragY = e.getY();
            update(e);
            d_func.mouseDragged(CursorTool.this, e);
            afterEvent();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            update(e);
            d_func.mouseMoved(CursorTool.this, e);
            afterEvent();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            d_dragX = e.getX();
            d_dragY = e.getY();
            update(e);
            if (d_cancelOnRightClick && e.getButton() == MouseEvent.BUTTON3 && !dragAboveTolerance(0))
                cancel();
            else
                d_func.mouseReleased(CursorTool.this, e);
            d_pressed = false;
            afterEvent();
        }
    };

    private SnapMode d_snapMode = SnapMode.ANY;
    private IIsectFilter d_snapFilter;
    private boolean d_cancelOnRightClick = true;
    private boolean d_active;
    private boolean d_pressed;
    private int d_pressX, d_pressY, d_dragX, d_dragY;
    private int d_repaintPause;
    private boolean d_repaintPending;
    private String d_status = "";

    /**
     * @param mv the view the tool works in
     * @param func what the tool does with the mouse
     */
    @SuppressWarnings("unchecked")
    public CursorTool(IModelView mv, AToolFunction<? extends CursorTool> func) {
        d_mv = mv;
        d_func = (AToolFunction<CursorTool>) func;
    }

    public IModelView getModelView() {
        return d_mv;
    }

    /** @return the scene the tool works in */
    public ModelScene getView() {
        return d_mv.getMainScene();
    }

    /** @return the point under the mouse */
    public PickPoint getP1() {
        return d_p1;
    }

    /** With true (the default), a right click cancels the tool instead of reaching the function. */
    public void setCancelOnRightClick(boolean cancel) {
        d_cancelOnRightClick = cancel;
    }

    /** Sets how picks use the filter, and the filter (null accepts everything). */
    public void setSnapInfo(SnapMode mode, IIsectFilter filter) {
        d_snapMode = mode != null ? mode : SnapMode.ANY;
        d_snapFilter = filter;
    }

    /** Starts listening to the mouse on the view. */
    public void activate() {
        if (d_active)
            return;
        d_active = true;
        getView().addMouseListener(d_mouse);
        getView().addMouseMotionListener(d_mouse);
    }

    /** Stops listening to the mouse. */
    public void deactivate() {
        if (!d_active)
            return;
        d_active = false;
        getView().removeMouseListener(d_mouse);
        getView().removeMouseMotionListener(d_mouse);
    }

    /**
     * Drops what the tool is doing (the mouse press in progress and the picked point).
     *
     * @return true
     */
    public boolean cancel() {
        d_pressed = false;
        d_p1.snaps = Collections.emptyList();
        d_p1.d_finalSnaps = Collections.emptyList();
        repaintSurface();
        return true;
    }

    /** Ends the tool's job: tells the finish listeners (e.g. to switch back to another tool). */
    public void finish() {
        d_pressed = false;
        for (Runnable r : new ArrayList<>(d_finishListeners))
            r.run();
    }

    /** @param r run each time the tool finishes its job */
    public void addFinishListener(Runnable r) {
        d_finishListeners.add(r);
    }

    /** Holds back repaints until {@link #resumeRepaint()}; calls may nest. */
    public void pauseRepaint() {
        d_repaintPause++;
    }

    public void resumeRepaint() {
        if (d_repaintPause > 0 && --d_repaintPause == 0 && d_repaintPending)
            repaintSurface();
    }

    /** Repaints the view (later, if repaints are paused). */
    public void repaintSurface() {
        if (d_repaintPause > 0) {
            d_repaintPending = true;
            return;
        }
        d_repaintPending = false;
        getView().repaint();
    }

    /**
     * @param tolerance pixels allowed; 0 or less for {@link #DRAG_TOLERANCE}
     * @return true if the mouse moved more than the tolerance since the last press
     */
    public boolean dragAboveTolerance(int tolerance) {
        int tol = tolerance > 0 ? tolerance : DRAG_TOLERANCE;
        return Math.abs(d_dragX - d_pressX) > tol || Math.abs(d_dragY - d_pressY) > tol;
    }

    /** @return the pick ray from the camera through the point p */
    public Ray getPickRay(Point3d p) {
        Point3d b = new Point3d();
        Vector3d d = new Vector3d();
        getView().getCamera().getRayThrough(p, b, d);
        return new Ray(b, d);
    }

    /** @return the pick ray through the panel pixel (x, y) */
    public Ray getPickRay(double x, double y) {
        Point3d b = new Point3d();
        Vector3d d = new Vector3d();
        getView().getPickRay(x, y, b, d);
        return new Ray(b, d);
    }

    /** @return the status bar text of the tool function */
    public String getStatusMessage() {
        return d_status;
    }

    private Unit<?> displayUnit() {
        Unit<?>[] units = d_mv.getLengthUnits();
        if (units == null || units.length == 0)
            return SI.METER;
        return units.length > 1 ? units[1] : units[0];
    }

    private String format(double meters, Unit<?> unit) {
        if (unit.isCompatible(SI.METER))
            return String.format("%.3f", SI.METER.getConverterTo(unit).convert(meters));
        return String.format("%.3f", meters);
    }

    /** @return the point written in the view's length unit, e.g. "(1.000, 2.000, 0.000) m" */
    public String toString(Point3d p) {
        Unit<?> u = displayUnit();
        return "(" + format(p.x, u) + ", " + format(p.y, u) + ", " + format(p.z, u) + ") " + u;
    }

    /** @return the length (in meters) written in the view's length unit, e.g. "2.500 ft" */
    public String toString(double length) {
        Unit<?> u = displayUnit();
        return format(length, u) + " " + u;
    }

    /** Picks the point under the mouse into {@link #getP1()}. */
    protected void update(MouseEvent e) {
        d_p1.x = e.getX();
        d_p1.y = e.getY();
        Ray ray = getPickRay(e.getX(), e.getY());
        ISnapConstraint constraint = d_func.getSnapConstraint(this);

        List<IsectInfo> hits = Collections.emptyList();
        IPickRoot root = d_mv.getPickRoot();
        if (root != null)
            hits = RayPicker.pick(root, ray.begin, ray.dir, Double.MAX_VALUE, d_snapMode, d_snapFilter,
                snapTolerance(e.getX(), e.getY(), ray));

        List<IsectInfo> finals = new ArrayList<>(hits.size());
        for (IsectInfo hit : hits) {
            IsectInfo c = constraint != null ? constraint.constrain(hit) : hit;
            if (c != null)
                finals.add(c);
        }
        if (finals.isEmpty() && constraint != null) {
            IsectInfo c = constraint.intersect(ray.begin, ray.dir);
            if (c != null)
                finals.add(c);
        }
        d_p1.snaps = Collections.unmodifiableList(hits.isEmpty() ? finals : hits);
        d_p1.d_finalSnaps = Collections.unmodifiableList(finals);

        if (!finals.isEmpty())
            d_p1.referenceSnap.set(finals.get(0).isectPoint);
        else {
            Point3d p = workingPlanePoint(ray);
            if (p != null)
                d_p1.referenceSnap.set(p);
        }
    }

    /**
     * The snap tolerance of a pick through pixel (x, y): at a distance t along the pick ray, the
     * world length {@link #SNAP_PIXELS} pixels span there (the gap to the ray through the pixel
     * that many pixels to the side), for perspective and parallel cameras alike.
     */
    private DoubleUnaryOperator snapTolerance(double x, double y, Ray ray) {
        Ray side = getPickRay(x + SNAP_PIXELS, y);
        Vector3d db = new Vector3d();
        db.sub(side.begin, ray.begin);
        Vector3d dd = new Vector3d();
        dd.sub(side.dir, ray.dir);
        return t -> {
            Vector3d gap = new Vector3d();
            gap.scaleAdd(t, dd, db);
            return gap.length();
        };
    }

    /** Where the ray crosses the horizontal plane through the camera's reference point. */
    private Point3d workingPlanePoint(Ray ray) {
        Camera cam = getView().getCamera();
        Point3d ref = cam.getReference();
        Point3d p = NavtoolUtil.rayPlane(ray.begin, ray.dir, new Plane3d(new Vector3d(0, 0, 1), ref));
        if (p == null)
            p = NavtoolUtil.rayPlane(ray.begin, ray.dir, cam.getRefPlane());
        return p;
    }

    private void afterEvent() {
        Cursor c = d_func.getCursor(this);
        getView().setCursor(c != null ? c : Cursor.getDefaultCursor());
        String msg = d_func.getStatusMessage(this);
        d_status = msg != null ? msg : "";
    }
}
