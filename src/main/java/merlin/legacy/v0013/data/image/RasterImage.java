package merlin.legacy.v0013.data.image;

import java.io.ObjectStreamException;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.data.NamedMerlinObj;
import merlin.data.image.BGImage;
import merlin.geom.Geometry;

import thunderheadeng.image.IImage;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Old image placed in the model. The placement is the one the background image dialog still uses:
 * an anchor point of the image put on a model point, and two image points a and b lying the model
 * distance distAB apart, along the angle abAngle (radians) from the x axis. Read back as a current
 * background image.
 */
public class RasterImage extends NamedMerlinObj {
	static final long serialVersionUID = 1L;

	private IImage d_image;
	private String d_filename;

	private Point2d d_anchorImage;
	/** Model point under the image anchor, in model length units. */
	private Point3d d_anchorModel;
	private Point2d d_aImage;
	private Point2d d_bImage;
	/** Model distance between a and b, in model length units. */
	private double d_distAB;
	private double d_abAngle;

	private float d_opacity = 1.0f;
	private boolean d_visible = true;

	/**
	 * Field initializers do not run on deserialization, so these defaults are set before
	 * defaultReadObject.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		// streams without these fields were opaque and shown
		d_opacity = 1.0f;
		d_visible = true;
		in.defaultReadObject();
	}

	/**
	 * Background images keep this replacement too (readResolve is inherited).
	 */
	protected Object readResolve() throws ObjectStreamException {
		// The saved file name wins, then the image's own name. With neither, the name is null.
		String filename = d_filename != null ? d_filename : d_image != null ? d_image.getFilename() : null;
		BGImage img = new BGImage(filename, d_image);
		// A name is only set when one was saved.
		if (getName() != null)
			img.setName(getName());
		// The saved plain numbers get the model's length unit for the anchor and distance, and its
		// angle unit for abAngle.
		img.setTransformInfo(
				d_anchorImage,
				new UnitPoint3D(d_anchorModel, Geometry.LENGTH_UNIT),
				d_aImage, d_bImage,
				new UnitDouble(d_distAB, Geometry.LENGTH_UNIT),
				new UnitDouble(d_abAngle, Geometry.ANGLE_UNIT));
		img.setOpacity(d_opacity);
		img.setVisible(d_visible);
		img.setResultsId(getResultsId());
		return img;
	}
}
