package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ShapeGeom;

/**
 * Old planar shape drawn as its outline; read back as a curve following that outline.
 */
public abstract class AOutlinedShape extends PlanarGeom {
	static final long serialVersionUID = 1L;

	/** Largest angle (radians) spanned by one segment of an arc outline. */
	private static final double ARC_STEP = Math.PI / 32;

	/**
	 * @return the outline in the plane's local 2d coordinates
	 */
	protected abstract Shape getShape();

	@Override
	protected IGeom toGeom() {
		return new ShapeGeom(getShape(), getLWXform());
	}

	/**
	 * An open arc of the ellipse with the given center and radii, whose x radius is turned by
	 * rotation (radians) from the x axis. Angles are counterclockwise from that radius; the arc
	 * runs from start over extent (negative extents run clockwise).
	 */
	static Path2D arc(Point2d center, double rx, double ry, double rotation, double start, double extent) {
		// There is at least one segment, and each spans at most ARC_STEP. For example, an extent
		// of 0.3 gives ceil(0.3 / 0.098) = 4 segments and 5 points. A zero extent gives two equal
		// points.
		int numSegs = Math.max(1, (int) Math.ceil(Math.abs(extent) / ARC_STEP));
		double cos = Math.cos(rotation), sin = Math.sin(rotation);
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i <= numSegs; i++) {
			// Points are spread evenly over the extent, the last one at start + extent.
			double a = start + extent * i / numSegs;
			double lx = rx * Math.cos(a), ly = ry * Math.sin(a);
			// Rotates the local ellipse point by rotation, then moves it to the center.
			double x = center.x + lx * cos - ly * sin;
			double y = center.y + lx * sin + ly * cos;
			// No closePath follows, so even a full turn stays an open path.
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		return path;
	}
}
