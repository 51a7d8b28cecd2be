// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.nativebuffered.OrthoCamera (not
// served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A camera with an orthographic projection: rays are parallel to the view direction. */
public class OrthoCamera extends Camera {
    /** An orthographic projection showing a given world height. */
    public static final class FrustumRecord implements CameraRecord.IFrustumRecord {
        private static final long serialVersionUID = 1L;

        public final double worldHeight;

        public FrustumRecord(double worldHeight) {
            this.worldHeight = worldHeight;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof FrustumRecord o && o.worldHeight == worldHeight;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(worldHeight);
        }

        @Override
        public String toString() {
            return "orthographic height=" + worldHeight;
        }
    }

    private double d_worldHeight = 10;

    public double getWorldHeight() {
        return d_worldHeight;
    }

    public void setWorldHeight(double h) {
        d_worldHeight = h;
    }

    @Override
    public CameraRecord.IFrustumRecord getFrustum() {
        return new FrustumRecord(d_worldHeight);
    }

    @Override
    protected void setFrustum(CameraRecord.IFrustumRecord frustum) {
        if (frustum instanceof FrustumRecord f)
            d_worldHeight = f.worldHeight;
    }

    @Override
    public void getPickRay(double px, double py, int width, int height, Point3d begin, Vector3d dir) {
        Point2d v = toView(px, py, width, height);
        Vector3d[] ru = getBasis();
        double half = d_worldHeight / 2;
        double aspect = (double) Math.max(1, width) / Math.max(1, height);
        begin.set(d_loc);
        begin.scaleAdd(v.x * half * aspect, ru[0], begin);
        begin.scaleAdd(v.y * half, ru[1], begin);
        dir.set(getViewDir());
    }

    @Override
    public void getRayThrough(Point3d p, Point3d begin, Vector3d dir) {
        dir.set(getViewDir());
        // start on the plane of the eye, perpendicular to the view
        Vector3d v = new Vector3d();
        v.sub(p, d_loc);
        begin.scaleAdd(-v.dot(dir), dir, p);
    }
}
