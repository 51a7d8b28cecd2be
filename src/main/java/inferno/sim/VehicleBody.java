package inferno.sim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

/**
 * The body of a vehicle (e.g. a wheelchair or a bed): a polygon around the vehicle's pivot, the
 * point that is the occupant's location. Points are relative to the pivot.
 */
public class VehicleBody implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String name;
	/** The pivot's offset from the shape's drawing origin (points are already shifted by it). */
	public final Point3d origin;
	public final Point3d[] points;
	public final double height;
	/** Whether the vehicle may move sideways (else it only drives forwards and turns). */
	public final boolean allowLateral;
	/** Where attached occupants (e.g. assistants) stand, relative to the pivot. */
	public final List<Point3d> attachedPositions;
	public final Set<String> animTags;
	public final Point3d avatarOffset;
	public final String modelFile;
	private final double d_radius;

	public VehicleBody(String name, Point3d origin, Point3d[] points, double height, boolean allowLateral,
			List<Point3d> attachedPositions, Set<String> animTags, Point3d avatarOffset, String modelFile) {
		this.name = name;
		// The origin and the array are copied, but points.clone() is shallow: the Point3d elements
		// stay shared with the caller.
		this.origin = new Point3d(origin);
		this.points = points.clone();
		this.height = height;
		this.allowLateral = allowLateral;
		// attachedPositions must not be null, because the ArrayList copy throws on it; animTags
		// may be null and then becomes empty.
		this.attachedPositions = Collections.unmodifiableList(new ArrayList<>(attachedPositions));
		this.animTags = animTags != null ? Collections.unmodifiableSet(new LinkedHashSet<>(animTags))
				: Collections.emptySet();
		this.avatarOffset = avatarOffset != null ? new Point3d(avatarOffset) : new Point3d();
		this.modelFile = modelFile;
		// The points are relative to the pivot, so the radius is measured from (0,0,0); it is
		// computed once, here.
		d_radius = computeRadius(new Point3d(), this.points);
	}

	/** @return how many assistants attach to the vehicle. */
	public int getRequiredAttachedAgentsCount() {
		return attachedPositions.size();
	}

	/**
	 * @return the radius of the horizontal circle about the pivot that holds the body.
	 */
	public double getRadius() {
		return d_radius;
	}

	/**
	 * @return the largest horizontal distance from the pivot to a body point.
	 */
	public static double computeRadius(Point3d pivot, Point3d[] points) {
		// Only x and y count, e.g. a point (3,4,1) gives 5; no points gives 0.
		double r = 0;
		for (Point3d p : points) {
			double dx = p.x - pivot.x, dy = p.y - pivot.y;
			r = Math.max(r, Math.sqrt(dx * dx + dy * dy));
		}
		return r;
	}

	/**
	 * @return the outline (convex hull, counter-clockwise seen from above) of the body points
	 *         together with the positions of the attached occupants.
	 */
	public static Point3d[] calcOuterPoints(Point3d[] bodyPoints, List<Point3d> attachedPositions) {
		List<Point3d> all = new ArrayList<>();
		Collections.addAll(all, bodyPoints);
		all.addAll(attachedPositions);
		// With fewer than three points there is no hull: they are returned unsorted and keep their
		// own z.
		if (all.size() < 3)
			return all.toArray(new Point3d[0]);
		// Every hull point gets the z of the first input point, which is the first body point when
		// there is one.
		double z = all.get(0).z;

		// monotone chain
		all.sort(Comparator.<Point3d>comparingDouble(p -> p.x).thenComparingDouble(p -> p.y));
		List<Point3d> hull = new ArrayList<>();
		// Pass 0 builds the lower hull left to right, pass 1 the upper hull right to left; start
		// keeps pass 1 from popping lower-hull points.
		for (int pass = 0; pass < 2; pass++) {
			int start = hull.size();
			for (int i = 0; i < all.size(); i++) {
				Point3d p = all.get(pass == 0 ? i : all.size() - 1 - i);
				// Popping on <= 0 keeps only strict left turns, so the hull is counter-clockwise
				// and drops collinear and duplicate points.
				while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0)
					hull.remove(hull.size() - 1);
				hull.add(p);
			}
			// The last point of each pass is the first point of the other pass, so it is dropped
			// to avoid listing it twice.
			hull.remove(hull.size() - 1);
		}
		Point3d[] result = new Point3d[hull.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = new Point3d(hull.get(i).x, hull.get(i).y, z);
		return result;
	}

	/**
	 * Positive when b lies left of the line o→a, seen from above.
	 */
	private static double cross(Point3d o, Point3d a, Point3d b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}

	@Override
	public String toString() {
		return "VehicleBody[" + name + "]";
	}
}
