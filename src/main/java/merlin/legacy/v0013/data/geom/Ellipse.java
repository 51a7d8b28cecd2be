package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

import javax.vecmath.Point2d;

/**
 * Old ellipse outline in a plane; its x radius is turned by the rotation angle (radians) from the
 * plane's x axis.
 */
public class Ellipse extends AOutlinedShape {
	static final long serialVersionUID = 1L;

	private Point2d d_center;
	private double d_rx;
	private double d_ry;
	private double d_rotation;

	@Override
	protected Shape getShape() {
		Shape ellipse = new Ellipse2D.Double(-d_rx, -d_ry, 2 * d_rx, 2 * d_ry);
		AffineTransform place = AffineTransform.getTranslateInstance(d_center.x, d_center.y);
		// The translate is concatenated first, so each point is rotated about the origin and then
		// moved to the center.
		place.rotate(d_rotation);
		return place.createTransformedShape(ellipse);
	}
}
