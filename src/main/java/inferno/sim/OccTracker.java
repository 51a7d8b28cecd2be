package inferno.sim;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * What the results show of an occupant: the shapes it is drawn with.
 */
public class OccTracker {

	/**
	 * Not instantiated; it only holds the shape types.
	 */
	private OccTracker() {
	}

	/** A shape an occupant is drawn with. */
	public interface ITrackerShape extends Serializable {
	}

	/** An upright cylinder (radius and height, m). */
	public static class CylShape implements ITrackerShape {
		private static final long serialVersionUID = 1L;
		public final double radius, height;

		public CylShape(double radius, double height) {
			this.radius = radius;
			this.height = height;
		}
	}

	/** A polygon outline raised to a height (a vehicle). */
	public static class PolyShape implements ITrackerShape {
		private static final long serialVersionUID = 1L;
		public final double height;
		public final Point3d[] points;

		public PolyShape(double height, Point3d[] points) {
			this.height = height;
			// Only the array is copied, so later changes to the caller's array don't reach the
			// shape; the Point3d objects are shared.
			this.points = points.clone();
		}
	}

	/** A model (avatar) file, placed at an offset; human or vehicle. */
	public static class RealisticShape implements ITrackerShape {
		private static final long serialVersionUID = 1L;
		public final String path;
		public final Point3d offset;
		public final boolean human;

		public RealisticShape(String path, Point3d offset, boolean human) {
			this.path = path;
			// Copied, so the caller's point can change without moving the shape.
			this.offset = new Point3d(offset);
			this.human = human;
		}
	}
}
