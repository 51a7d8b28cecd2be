// Replacement for the maker's library class thunderheadeng.geometry.objs.BGImageXform (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Placement of a background image in the model: the image point anchorImage sits at the model
 * point anchorModel, and the image is scaled and turned so that the image points aImage and
 * bImage lie distABModel apart along the model direction abAngle (radians from +x). Image
 * coordinates are pixels with y pointing up.
 */
public class BGImageXform implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final Point2d anchorImage;
    public final Point3d anchorModel;
    public final Point2d aImage;
    public final Point2d bImage;
    public final double distABModel;
    public final double abAngle;

    public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel,
            double abAngle)
    {
        this.anchorImage = anchorImage;
        this.anchorModel = anchorModel;
        this.aImage = aImage;
        this.bImage = bImage;
        this.distABModel = distABModel;
        this.abAngle = abAngle;
    }

    private boolean hasScaleReference()
    {
        return aImage != null && bImage != null && !aImage.equals(bImage) && Double.isFinite(distABModel)
            && distABModel > 0;
    }

    /** Model length of one image pixel (1 without a scale reference). */
    private double getScale()
    {
        return hasScaleReference() ? distABModel / aImage.distance(bImage) : 1;
    }

    /** Rotation of the image in the model, in radians. */
    private double getRotation()
    {
        if (aImage == null || bImage == null || aImage.equals(bImage)) return 0;
        return abAngle - Math.atan2(bImage.y - aImage.y, bImage.x - aImage.x);
    }

    /** The matrix taking image coordinates (x, y, 0) to model coordinates. */
    public Matrix4d getImageToModel()
    {
        double s = getScale(), r = getRotation();
        double c = Math.cos(r) * s, sn = Math.sin(r) * s;
        Point2d ai = anchorImage != null ? anchorImage : new Point2d();
        Point3d am = anchorModel != null ? anchorModel : new Point3d();
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.m00 = c;
        m.m01 = -sn;
        m.m10 = sn;
        m.m11 = c;
        m.m03 = am.x - (c * ai.x - sn * ai.y);
        m.m13 = am.y - (sn * ai.x + c * ai.y);
        m.m23 = am.z;
        return m;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof BGImageXform)) return false;
        BGImageXform x = (BGImageXform) obj;
        return Objects.equals(x.anchorImage, anchorImage) && Objects.equals(x.anchorModel, anchorModel)
            && Objects.equals(x.aImage, aImage) && Objects.equals(x.bImage, bImage)
            && Double.compare(x.distABModel, distABModel) == 0 && Double.compare(x.abAngle, abAngle) == 0;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(anchorImage, anchorModel, aImage, bImage, distABModel, abAngle);
    }
}
