// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.nativebuffered.PerspectiveCamera
// (not served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A camera with a perspective projection: rays start at the eye. */
public class PerspectiveCamera extends Camera {
    /** A perspective projection of a vertical field of view (radians). */
    public static final class FrustumRecord implements CameraRecord.IFrustumRecord {
        private static final long serialVersionUID = 1L;

        public final double fov;

        public FrustumRecord(double fov) {
            this.fov = fov;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof FrustumRecord o && o.fov == fov;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(fov);
        }

        @Override
        public String toString() {
            return "perspective fov=" + fov;
        }
    }

    private double d_fov = Math.toRadians(65);

    public double getFov() {
        return d_fov;
    }

    @Override
    public CameraRecord.IFrustumRecord getFrustum() {
        return new FrustumRecord(d_fov);
    }

    @Override
    protected void setFrustum(CameraRecord.IFrustumRecord frustum) {
        if (frustum instanceof FrustumRecord f)
            d_fov = f.fov;
    }

    @Override
    public void getPickRay(double px, double py, int width, int height, Point3d begin, Vector3d dir) {
        Point2d v = toView(px, py, width, height);
        Vector3d[] ru = getBasis();
        double tanHalf = Math.tan(d_fov / 2);
        double aspect = (double) Math.max(1, width) / Math.max(1, height);
        dir.set(getViewDir());
        dir.scaleAdd(v.x * tanHalf * aspect, ru[0], dir);
        dir.scaleAdd(v.y * tanHalf, ru[1], dir);
        dir.normalize();
        begin.set(d_loc);
    }

    @Override
    public void getRayThrough(Point3d p, Point3d begin, Vector3d dir) {
        begin.set(d_loc);
        dir.sub(p, d_loc);
        if (dir.lengthSquared() == 0)
            dir.set(getViewDir());
        dir.normalize();
    }
}
