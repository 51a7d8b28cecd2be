package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

import javax.vecmath.Point2d;

/**
 * Old circular arc in a plane; angles in radians, counterclockwise from the plane's x axis.
 */
public class CircularArc extends AOutlinedShape {
	static final long serialVersionUID = 1L;

	private Point2d d_center;
	private double d_radius;
	private double d_start;
	private double d_extent;

	@Override
	protected Shape getShape() {
		// A circular arc is the elliptical arc with equal radii and no rotation.
		return arc(d_center, d_radius, d_radius, 0.0, d_start, d_extent);
	}
}
