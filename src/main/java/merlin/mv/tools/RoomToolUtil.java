package merlin.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomLocator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Helpers of the tools that draw on rooms: where a drawn segment lies on the rooms under it.
 */
public class RoomToolUtil
{
	/** Heights within this distance (m) count as the same (a segment lies on a room's floor). */
	private static final double Z_TOL = 1e-3;
	/** Ray parameters closer than this count as the same point of a segment. */
	private static final double T_TOL = 1e-9;

	private RoomToolUtil()
	{
	}

	/** A piece of a segment lying on one room's floor. */
	public static class Projection
	{
		public final EgressRoom room;
		public final LineSeg seg;

		public Projection(EgressRoom room, LineSeg seg)
		{
			this.room = room;
			this.seg = seg;
		}
	}

	/**
	 * Finds the pieces of the segment p1-p2 (seen from above) that lie on the floors of rooms: for
	 * each (non-vertical) floor face the segment passes over at the face's height, the part over the
	 * face, on the face.
	 *
	 * @param out receives the pieces, in room order, each room's pieces from p1 to p2
	 */
	public static void project(MerlinData md, Point3d p1, Point3d p2, List<Projection> out)
	{
		AABox box = new AABox(p1, p2);
		// The box is widened by Z_TOL in Z. A level segment's box then has some height and still
		// finds rooms with floors near it.
		box = new AABox(box.getMinX(), box.getMinY(), box.getMinZ() - Z_TOL, box.getMaxX(), box.getMaxY(), box.getMaxZ() + Z_TOL);
		Collection<EgressRoom> rooms = md.geomLocation.getLocator().find(box, EgressRoom.class,
			GeomLocator.OPT_HIDDEN | GeomLocator.OPT_FILTERED);
		for (EgressRoom room : rooms)
		{
			Model model = room.getModel();
			// Rooms without geometry give no pieces.
			if (model == null)
				continue;
			List<double[]> kept = new ArrayList<>();
			for (Face face : model.getFaces())
				kept.addAll(clipToFace(model, face, p1, p2));
			// Pieces over neighboring faces of one room are joined. A floor split into many faces
			// then gives one segment per continuous run.
			for (double[] interval : merge(kept))
			{
				// Each end is placed on the face under it, so on sloped floors the ends keep that
				// face's height.
				Face f1 = faceAt(model, p1, p2, interval[0]), f2 = faceAt(model, p1, p2, interval[1]);
				Point3d a = onFace(f1, p1, p2, interval[0]);
				Point3d b = onFace(f2, p1, p2, interval[1]);
				// Pieces shorter than T_TOL, and pieces with an end on no face, are dropped.
				if (a != null && b != null && a.distance(b) > T_TOL)
					out.add(new Projection(room, new LineSeg(a, b)));
			}
		}
	}

	/** @return the room pieces grouped by room, in the order the rooms first appear */
	public static Map<EgressRoom, List<LineSeg>> convertToMap(Collection<? extends Projection> projections)
	{
		// Rooms are keyed by identity, and the map keeps the order they were first added.
		Map<EgressRoom, List<LineSeg>> map = new LinkedIdentityHashMap<>();
		for (Projection p : projections)
			map.computeIfAbsent(p.room, r -> new ArrayList<>()).add(p.seg);
		return map;
	}

	private static Point3d along(Point3d p1, Point3d p2, double t)
	{
		return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
	}

	/** The point of the face plane straight above or below the segment's point at t, or null. */
	private static Point3d onFace(Face face, Point3d p1, Point3d p2, double t)
	{
		// A vertical face has no single height above a plan point, and dividing by plane.z near 0
		// would blow up.
		if (face == null || Math.abs(face.plane.z) < 1e-9)
			return null;
		Point3d p = along(p1, p2, t);
		// Solves ax+by+cz+w=0 for z. For example, the plane (0,0,1,-3) gives z=3.
		p.z = -(face.plane.x * p.x + face.plane.y * p.y + face.plane.w) / face.plane.z;
		return p;
	}

	/** The face the segment's point at t lies on, or null. */
	private static Face faceAt(Model model, Point3d p1, Point3d p2, double t)
	{
		for (Face face : model.getFaces())
		{
			Point3d p = onFace(face, p1, p2, t);
			// A face counts only if the segment's own height there matches within Z_TOL.
			if (p == null || Math.abs(p.z - along(p1, p2, t).z) > Z_TOL)
				continue;
			Model.PointOnFaceResult r = model.testPointOnFace(face, p);
			if (r.inside || r.onBoundary)
				return face;
		}
		return null;
	}

	/** The parameter intervals of the segment lying over the face (at its height). */
	private static List<double[]> clipToFace(Model model, Face face, Point3d p1, Point3d p2)
	{
		if (Math.abs(face.plane.z) < 1e-9)
			return Collections.emptyList();
		List<Double> ts = new ArrayList<>();
		// 0 and 1 bound the first and last sub-intervals. Crossings strictly inside split the
		// segment between them.
		ts.add(0.0);
		ts.add(1.0);
		for (Edge edge : model.getEdges())
		{
			if (!edge.faces.contains(face))
				continue;
			double t = crossing2d(p1, p2, edge.v1.loc, edge.v2.loc);
			// NaN fails both comparisons, so parallel or missed edges add nothing.
			if (t > 0 && t < 1)
				ts.add(t);
		}
		Collections.sort(ts);
		List<double[]> kept = new ArrayList<>();
		for (int ix = 0; ix + 1 < ts.size(); ix++)
		{
			double t0 = ts.get(ix), t1 = ts.get(ix + 1);
			if (t1 - t0 <= T_TOL)
				continue;
			// No edge crosses inside a sub-interval, so its midpoint decides whether all of it is
			// over the face. For example, a crossing at 0.4 gives midpoints 0.2 and 0.7.
			double tm = 0.5 * (t0 + t1);
			Point3d pm = onFace(face, p1, p2, tm);
			if (pm == null || Math.abs(pm.z - along(p1, p2, tm).z) > Z_TOL)
				continue;
			Model.PointOnFaceResult r = model.testPointOnFace(face, pm);
			if (r.inside || r.onBoundary)
				kept.add(new double[] { t0, t1 });
		}
		return kept;
	}

	/** Parameter on a-b where it crosses c-d seen from above, or NaN. */
	private static double crossing2d(Point3d a, Point3d b, Point3d c, Point3d d)
	{
		double rx = b.x - a.x, ry = b.y - a.y;
		double sx = d.x - c.x, sy = d.y - c.y;
		// This is the 2D cross product of a-b and c-d. Near zero means the lines are parallel.
		double denom = rx * sy - ry * sx;
		if (Math.abs(denom) < 1e-15)
			return Double.NaN;
		double qx = c.x - a.x, qy = c.y - a.y;
		double t = (qx * sy - qy * sx) / denom;
		double u = (qx * ry - qy * rx) / denom;
		// t is the parameter on a-b and u on c-d. The crossing must lie on c-d, ends included
		// within T_TOL. The caller limits t.
		return u >= -T_TOL && u <= 1 + T_TOL ? t : Double.NaN;
	}

	/** Joins touching or overlapping intervals. */
	private static List<double[]> merge(List<double[]> intervals)
	{
		// Intervals are copied so that extending last[1] never changes the caller's arrays.
		List<double[]> sorted = new ArrayList<>(intervals);
		sorted.sort((x, y) -> Double.compare(x[0], y[0]));
		List<double[]> merged = new ArrayList<>();
		for (double[] iv : sorted)
		{
			// Intervals that touch within T_TOL are joined. For example, [0,0.4] and [0.4,1]
			// become [0,1].
			if (!merged.isEmpty() && iv[0] <= merged.get(merged.size() - 1)[1] + T_TOL)
			{
				double[] last = merged.get(merged.size() - 1);
				last[1] = Math.max(last[1], iv[1]);
			}
			else
				merged.add(new double[] { iv[0], iv[1] });
		}
		return merged;
	}
}
