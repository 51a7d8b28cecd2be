package merlin.data.image;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.geom.Geometry;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.IImage;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A background image, such as a floor plan, placed in the model by reference points: the image
 * point anchorImage lies at the model point anchorModel, and the image is scaled and turned so
 * that its points aImage and bImage lie the distance distAB apart in the direction abAngle.
 */
public class BGImage extends RasterImage
{
	static final long serialVersionUID = 1L;

	/** The placement; model lengths in {@link Geometry#LENGTH_UNIT}, the angle in radians. */
	private BGImageXform d_xform = new BGImageXform(new Point2d(), new Point3d(), null, null, Double.NaN, 0);

	public BGImage(String filename, IImage image)
	{
		super(filename, image);
	}

	/** @return the placement of the image (model lengths in {@link Geometry#LENGTH_UNIT}) */
	public BGImageXform getTransformInfo()
	{
		return d_xform;
	}

	/** @return the model point the image's anchor lies at */
	public UnitPoint3D getAnchorModel()
	{
		// With no anchor set, the anchor reads as the model origin.
		Point3d p = d_xform.anchorModel != null ? d_xform.anchorModel : new Point3d();
		return new UnitPoint3D(p, Geometry.LENGTH_UNIT);
	}

	public void setTransformInfo(Point2d anchorImage, UnitPoint3D anchorModel, Point2d aImage, Point2d bImage,
		UnitDouble distAB, UnitDouble abAngle)
	{
		// A missing distance becomes NaN and a missing angle 0, as in the initial placement.
		Point3d model = anchorModel != null ? anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT) : null;
		double dist = distAB != null ? distAB.getValue(Geometry.LENGTH_UNIT) : Double.NaN;
		double angle = abAngle != null ? abAngle.getValue(Geometry.ANGLE_UNIT) : 0;
		setTransformInfo(new BGImageXform(anchorImage, model, aImage, bImage, dist, angle));
	}

	private void setTransformInfo(BGImageXform xform)
	{
		// An equal placement sends no change event.
		if (d_xform.equals(xform))
			return;
		d_xform = xform;
		changedEvt();
	}

	@Override
	public Matrix4d getLWXform()
	{
		return d_xform.getImageToModel();
	}

	/**
	 * The image's bottom edge runs from the first corner to the second: the new placement anchors
	 * image point (0, 0) at the first corner and uses the bottom edge as the scale reference.
	 */
	@Override
	protected void setCorners(Point3d[] corners)
	{
		IImage image = getImage();
		// Without an image, or with zero width, there is no bottom edge to scale by, so the
		// placement stays as it was.
		if (image == null || image.getWidth() <= 0)
			return;
		Point3d c0 = corners[0], c1 = corners[1];
		// Only x and y count; e.g. corners at (0, 0) and (3, 4) give a distance of 5 and an angle
		// of atan2(4, 3), about 0.927 rad.
		double dist = Math.hypot(c1.x - c0.x, c1.y - c0.y);
		// When both corners coincide there is no scale, so the placement is kept.
		if (dist <= 0)
			return;
		double angle = Math.atan2(c1.y - c0.y, c1.x - c0.x);
		// Image points (0, 0) and (width, 0) are the reference pair, so the image's width maps
		// onto dist.
		setTransformInfo(new BGImageXform(new Point2d(0, 0), new Point3d(c0), new Point2d(0, 0),
			new Point2d(image.getWidth(), 0), dist, angle));
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if (!(obj instanceof BGImage))
			return;
		// Updates are paused so the base fields and the placement are restored under one pause.
		pauseUpdates();
		super.restoreFrom(obj);
		d_xform = ((BGImage) obj).d_xform;
		resumeUpdates();
	}
}
