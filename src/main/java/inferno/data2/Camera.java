package inferno.data2;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * A security camera of the model, passed to the results: its view and, for pan-tilt-zoom cameras,
 * the limits of its motion.
 */
public class Camera extends PropertySet {
    static final long serialVersionUID = 1L;

    public enum Type {
        ORTHO,
        PERSPECTIVE;
    }

    /** Range and maximum speed of one pan, tilt or zoom motion. */
    public static class PTZSpec implements Serializable {
        static final long serialVersionUID = 1L;

        public final double rangeMin;
        public final double rangeMax;
        public final double maxSpeed;

        /**
         * Nothing checks that rangeMin <= rangeMax or that maxSpeed is positive.
         */
        public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
            this.maxSpeed = maxSpeed;
        }
    }

    public static final IPropertySet.Prop<String> PROP_NAME = new IPropertySet.Prop<>("Camera.NAME", "");
    public static final IPropertySet.Prop<Type> PROP_TYPE = new IPropertySet.Prop<>("Camera.TYPE", Type.PERSPECTIVE);
    public static final IPropertySet.Prop<Point3d> PROP_LOC = new IPropertySet.Prop<>("Camera.LOC", new Point3d());
    /**
     * With LOC at the origin, the default camera looks along +x with +z up.
     */
    public static final IPropertySet.Prop<Point3d> PROP_REF = new IPropertySet.Prop<>("Camera.REF", new Point3d(1, 0, 0));
    public static final IPropertySet.Prop<Vector3d> PROP_UP = new IPropertySet.Prop<>("Camera.UP", new Vector3d(0, 0, 1));
    public static final IPropertySet.Prop<Double> PROP_ZOOM = new IPropertySet.Prop<>("Camera.ZOOM", 1.0);
    public static final IPropertySet.Prop<Point2d> PROP_ZOOM_LOC = new IPropertySet.Prop<>("Camera.ZOOM_LOC", new Point2d());
    /** Vertical field of view in radians for perspective cameras, view height for ortho cameras. */
    public static final IPropertySet.Prop<Double> PROP_FOV = new IPropertySet.Prop<>("Camera.FOV", Math.PI / 4);
    public static final IPropertySet.Prop<Boolean> PROP_SECURITY = new IPropertySet.Prop<>("Camera.SECURITY", false);
    /**
     * By default pan is unlimited in range, with a maximum speed of π/4 (45°).
     */
    public static final IPropertySet.Prop<PTZSpec> PROP_PAN_INFO = new IPropertySet.Prop<>("Camera.PAN_INFO",
            new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI / 4));
    /**
     * By default tilt is limited to ±π/2 (±90°).
     */
    public static final IPropertySet.Prop<PTZSpec> PROP_TILT_INFO = new IPropertySet.Prop<>("Camera.TILT_INFO",
            new PTZSpec(-Math.PI / 2, Math.PI / 2, Math.PI / 4));
    /**
     * By default zoom runs from 1 to 10 times, at a speed of 1.
     */
    public static final IPropertySet.Prop<PTZSpec> PROP_ZOOM_INFO = new IPropertySet.Prop<>("Camera.ZOOM_INFO",
            new PTZSpec(1, 10, 1));
    /**
     * Null by default: no pan-tilt-zoom orientation is given unless one is set.
     */
    public static final IPropertySet.Prop<Vector3d> PROP_PTZ_ORIENT = new IPropertySet.Prop<>("Camera.PTZ_ORIENT", null);

    /** All camera properties, in the order they are written to the simulator input. */
    public static final List<IPropertySet.Prop<?>> PROPS = List.of(PROP_NAME, PROP_TYPE, PROP_LOC, PROP_REF, PROP_UP,
            PROP_ZOOM, PROP_ZOOM_LOC, PROP_FOV, PROP_SECURITY, PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO,
            PROP_PTZ_ORIENT);

    public final int id;

    public Camera(int id) {
        this.id = id;
    }
}
