// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.nativebuffered.CameraRecord
// (not served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The saved state of a camera: where it is, where it looks, its zoom, clipping and projection. */
public final class CameraRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The projection of a camera (perspective or orthographic) and its size. */
    public interface IFrustumRecord extends Serializable {
    }

    /** Eye position. */
    public final Point3d loc;
    /** The point looked at. */
    public final Point3d ref;
    /** The up direction. */
    public final Vector3d up;
    /** Zoom factor (1 shows the whole frustum). */
    public final double zoom;
    /** Centre of the zoomed area, in normalized view coordinates (-1 to 1). */
    public final Point2d zoomLoc;
    /** Near and far clipping distances. */
    public final double near, far;
    public final IFrustumRecord frustum;

    public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far,
            IFrustumRecord frustum) {
        this.loc = new Point3d(loc);
        this.ref = new Point3d(ref);
        this.up = new Vector3d(up);
        this.zoom = zoom;
        this.zoomLoc = new Point2d(zoomLoc);
        this.near = near;
        this.far = far;
        this.frustum = frustum;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CameraRecord o && loc.equals(o.loc) && ref.equals(o.ref) && up.equals(o.up)
                && zoom == o.zoom && zoomLoc.equals(o.zoomLoc) && near == o.near && far == o.far
                && Objects.equals(frustum, o.frustum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(loc, ref, up, zoom, zoomLoc, near, far, frustum);
    }

    @Override
    public String toString() {
        return "CameraRecord[loc=" + loc + ",ref=" + ref + ",up=" + up + ",zoom=" + zoom + ",frustum=" + frustum + "]";
    }
}
