// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.nativebuffered.Camera (not
// served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A camera: it keeps the position, direction and projection it is given, and maps view pixels to
 * pick rays. Nothing is drawn with it.
 */
public abstract class Camera {
    protected final Point3d d_loc = new Point3d(0, 0, 1);
    protected final Point3d d_ref = new Point3d(0, 0, 0);
    protected final Vector3d d_up = new Vector3d(0, 1, 0);
    protected double d_zoom = 1;
    protected final Point2d d_zoomLoc = new Point2d(0, 0);
    protected double d_near = 0.1;
    protected double d_far = Double.POSITIVE_INFINITY;

    /** @return the projection of this camera */
    public abstract CameraRecord.IFrustumRecord getFrustum();

    /** Sets the projection; a projection of the other kind is ignored. */
    protected abstract void setFrustum(CameraRecord.IFrustumRecord frustum);

    public CameraRecord getRecord() {
        return new CameraRecord(d_loc, d_ref, d_up, d_zoom, d_zoomLoc, d_near, d_far, getFrustum());
    }

    public void setRecord(CameraRecord rec) {
        d_loc.set(rec.loc);
        d_ref.set(rec.ref);
        d_up.set(rec.up);
        d_zoom = rec.zoom;
        d_zoomLoc.set(rec.zoomLoc);
        d_near = rec.near;
        d_far = rec.far;
        if (rec.frustum != null)
            setFrustum(rec.frustum);
    }

    public Point3d getLocation() {
        return new Point3d(d_loc);
    }

    public Point3d getReference() {
        return new Point3d(d_ref);
    }

    public Vector3d getUp() {
        return new Vector3d(d_up);
    }

    /** Places the camera at loc, looking at ref, with the given up direction. */
    public void lookAt(Point3d loc, Point3d ref, Vector3d up) {
        d_loc.set(loc);
        d_ref.set(ref);
        d_up.set(up);
    }

    /** Moves the eye and the point looked at by v. */
    public void translate(Vector3d v) {
        d_loc.add(v);
        d_ref.add(v);
    }

    /** @return the unit direction the camera looks in */
    public Vector3d getViewDir() {
        Vector3d f = new Vector3d();
        f.sub(d_ref, d_loc);
        if (f.lengthSquared() == 0)
            f.set(0, 0, -1);
        f.normalize();
        return f;
    }

    /** @return the unit right and up directions of the view: {right, up} */
    protected Vector3d[] getBasis() {
        Vector3d f = getViewDir();
        Vector3d r = new Vector3d();
        r.cross(f, d_up);
        if (r.lengthSquared() < 1e-24) {
            // up parallel to the view: pick any perpendicular
            r.cross(f, Math.abs(f.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0));
        }
        r.normalize();
        Vector3d u = new Vector3d();
        u.cross(r, f);
        u.normalize();
        return new Vector3d[] {r, u};
    }

    /** @return the plane through the point looked at, facing the camera */
    public Plane3d getRefPlane() {
        Vector3d n = getViewDir();
        n.negate();
        return new Plane3d(n, d_ref);
    }

    /**
     * The normalized view coordinates (-1 to 1, y up) of pixel (px, py) of a view of the given size,
     * after zoom.
     */
    protected Point2d toView(double px, double py, int width, int height) {
        double x = (px + 0.5) / Math.max(1, width) * 2 - 1;
        double y = 1 - (py + 0.5) / Math.max(1, height) * 2;
        double z = d_zoom > 0 ? d_zoom : 1;
        return new Point2d(d_zoomLoc.x + x / z, d_zoomLoc.y + y / z);
    }

    /**
     * Sets begin and dir (unit) to the pick ray through pixel (px, py) of a view of the given size
     * (pixel 0,0 at the top left).
     */
    public abstract void getPickRay(double px, double py, int width, int height, Point3d begin, Vector3d dir);

    /** Sets begin and dir (unit) to the pick ray from the camera through the point p. */
    public abstract void getRayThrough(Point3d p, Point3d begin, Vector3d dir);
}
