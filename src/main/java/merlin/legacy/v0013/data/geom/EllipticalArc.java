package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

import javax.vecmath.Point2d;

/**
 * Old elliptical arc in a plane; the x radius is turned by the rotation angle, and the arc angles
 * (radians) are counterclockwise from that radius.
 */
public class EllipticalArc extends AOutlinedShape {
	static final long serialVersionUID = 1L;

	private Point2d d_center;
	private double d_rx;
	private double d_ry;
	private double d_rotation;
	private double d_start;
	private double d_extent;

	@Override
	protected Shape getShape() {
		// Uses the shared segment approximation, so the arc is open and split into segments of at
		// most ARC_STEP radians.
		return arc(d_center, d_rx, d_ry, d_rotation, d_start, d_extent);
	}
}
