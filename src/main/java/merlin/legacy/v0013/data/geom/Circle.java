package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.vecmath.Point2d;

/**
 * Old circle outline in a plane.
 */
public class Circle extends AOutlinedShape {
	static final long serialVersionUID = 1L;

	private Point2d d_center;
	private double d_radius;

	@Override
	protected Shape getShape() {
		// Bounding square of side 2 * radius around the center. For example, center (1, 1) and
		// radius 2 give (-1, -1, 4, 4).
		return new Ellipse2D.Double(d_center.x - d_radius, d_center.y - d_radius, 2 * d_radius, 2 * d_radius);
	}
}
