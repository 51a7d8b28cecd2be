package merlin.data.egress.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.INameGenerator;
import merlin.data.egress.IEgressObj;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Operations on the floor geometry of rooms. A room's geometry is a non-manifold model: its faces
 * are the walkable floor, the edges in group 1 are walls (the outline and any thin walls), and
 * other edges only divide faces.
 */
public class RoomUtil {
	/** Group of the wall edges. */
	public static final int BOUNDARY_GROUP = 1;

	/** Cleanup option: remove faces without area and edges without length. */
	public static final int CLEAN_DEGENERATE = 1;
	/** Cleanup option: remove edges that are neither walls nor on a face. */
	public static final int CLEAN_STRAY_EDGES = 2;
	/** Cleanup option: join faces of one plane across edges that are not walls. */
	public static final int CLEAN_JOIN_FACES = 4;
	/** Cleanup option: remove walls that touch no face. */
	public static final int CLEAN_STRAY_WALLS = 8;
	/** Cleanup option: turn faces so their normals point up. */
	public static final int CLEAN_ORIENT_FACES = 16;

	/**
	 * Tolerance for lengths and distances. Areas are compared with its square, 1e-12.
	 */
	private static final double TOL = 1e-6;

	/**
	 * Returns the cleaned geometry; the given model is not changed. When nothing needed cleaning,
	 * the given model itself is returned.
	 * 
	 * @param options the CLEAN_ options to apply
	 * @param keepEdge edges to keep as they are (such as edges where doors attach); they are neither
	 *            removed nor joined away
	 */
	public static Model cleanup(Model model, int options, Predicate<? super Edge> keepEdge) {
		return cleanup(model, options, keepEdge, false);
	}

	/**
	 * @param alwaysCopy when true a new model is returned even when nothing needed cleaning
	 * @see #cleanup(Model, int, Predicate)
	 */
	public static Model cleanup(Model model, int options, Predicate<? super Edge> keepEdge, boolean alwaysCopy) {
		// Only the copy is changed; the given model is returned when no step modified the copy.
		Model clean = model.clone();
		boolean modified = false;

		if ((options & CLEAN_DEGENERATE) != 0) {
			// Iterates over a copy, because deleting changes the model's lists.
			for (Face face : new ArrayList<>(clean.getFaces())) {
				if (face.getArea() <= TOL * TOL) {
					clean.deleteFace(face, false, false);
					modified = true;
				}
			}
			for (Edge edge : new ArrayList<>(clean.getEdges())) {
				// Short edges that keepEdge accepts stay, but faces without area are deleted
				// regardless.
				if (edge.v1.loc.distance(edge.v2.loc) <= TOL && !keepEdge.test(edge)) {
					clean.deleteEdge(edge, true);
					modified = true;
				}
			}
		}

		if ((options & CLEAN_JOIN_FACES) != 0) {
			// joining changes the faces, so each pass looks for one edge to remove until none is left;
			// every pass removes an edge, so there are at most as many passes as edges
			boolean joined = true;
			int passes = clean.getEdges().size();
			while (joined && passes-- > 0) {
				joined = false;
				// Iterates over the live list, but breaks right after a delete, so the list is
				// never read after it changes.
				for (Edge edge : clean.getEdges()) {
					if (isJoinable(edge) && !keepEdge.test(edge)) {
						clean.deleteEdge(edge, true);
						modified = joined = true;
						break;
					}
				}
			}
		}

		if ((options & (CLEAN_STRAY_EDGES | CLEAN_STRAY_WALLS)) != 0) {
			for (Edge edge : new ArrayList<>(clean.getEdges())) {
				// An edge on a face, or one that keepEdge accepts, is never stray.
				if (!edge.faces.isEmpty() || keepEdge.test(edge))
					continue;
				boolean wall = edge.partOfGroup(BOUNDARY_GROUP);
				if ((wall && (options & CLEAN_STRAY_WALLS) != 0) || (!wall && (options & CLEAN_STRAY_EDGES) != 0)) {
					clean.deleteEdge(edge, true);
					modified = true;
				}
			}
		}

		if ((options & CLEAN_ORIENT_FACES) != 0)
			modified |= ensureProperFaceOrient(clean);

		if (!modified && !alwaysCopy)
			return model;
		return clean;
	}

	/**
	 * An edge that only divides faces of one plane: not a wall, used by two faces, or running
	 * through one face.
	 */
	private static boolean isJoinable(Edge edge) {
		if (edge.partOfGroup(BOUNDARY_GROUP) || edge.faces.isEmpty())
			return false;
		// An edge on one face joins only if it runs inside that face.
		if (edge.faces.size() == 1)
			return edge.faces.get(0).isInternalEdge(edge);
		// Edges on three or more faces are never joined.
		if (edge.faces.size() != 2)
			return false;
		Face f1 = edge.faces.get(0), f2 = edge.faces.get(1);
		Vector3d n1 = f1.plane.getNormal(), n2 = f2.plane.getNormal();
		// The normals must point the same way (dot at least 1 - 1e-9), and the planes must lie
		// within TOL of each other. Opposite-facing faces are not joined.
		return n1.dot(n2) >= 1.0 - 1e-9 && Math.abs(f1.plane.distance(f2.plane.getPoint())) <= TOL;
	}

	/**
	 * Turns every face whose normal points down so that it points up, keeping its loops running
	 * counter-clockwise about the normal. Walls between floors of different direction would
	 * otherwise give one-way doors the wrong side.
	 * 
	 * @return true if a face was turned
	 */
	public static boolean ensureProperFaceOrient(Model model) {
		boolean modified = false;
		for (Face face : model.getFaces()) {
			// Only a normal with z below -1e-9 counts as pointing down, so vertical faces are left
			// alone.
			if (face.plane.z < -1e-9) {
				face.plane = face.plane.flip();
				for (FaceLoop loop : face.edgeLoops) {
					// Reversing the loop order and flipping each use together keep the loops
					// consistent with the flipped plane.
					Collections.reverse(loop.edges);
					for (EdgeUse eu : loop.edges)
						eu.forward = !eu.forward;
				}
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Splits geometry into the parts that walls separate: faces are in one part when they share an
	 * edge that is not a wall. The parts come in the order of their first face; a model with a
	 * single part is returned as the only element.
	 */
	public static List<Model> separate(Model model) {
		List<Face> faces = model.getFaces();
		// Faces are keyed by identity.
		Map<Face, Integer> part = new IdentityHashMap<>();
		int numParts = 0;
		for (Face seed : faces) {
			if (part.containsKey(seed))
				continue;
			Deque<Face> queue = new ArrayDeque<>();
			queue.add(seed);
			part.put(seed, numParts);
			while (!queue.isEmpty()) {
				Face face = queue.poll();
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						Edge edge = eu.edge;
						// Walls stop the flood fill, so faces separated only by walls end up in
						// different parts.
						if (edge.partOfGroup(BOUNDARY_GROUP))
							continue;
						for (Face next : edge.faces) {
							if (!part.containsKey(next)) {
								part.put(next, numParts);
								queue.add(next);
							}
						}
					}
				}
			}
			numParts++;
		}

		// With one part, or with no faces, the model itself is returned, not a copy.
		if (numParts <= 1)
			return Collections.singletonList(model);

		List<Model> result = new ArrayList<>(numParts);
		for (int m = 0; m < numParts; ++m) {
			Model piece = model.clone();
			// the copy keeps the order of the faces, so faces are matched by position
			List<Face> pieceFaces = new ArrayList<>(piece.getFaces());
			for (int f = 0; f < pieceFaces.size(); ++f) {
				// This relies on clone() keeping face order: faces.get(f) and pieceFaces.get(f)
				// are the same face.
				if (part.get(faces.get(f)) != m)
					piece.deleteFace(pieceFaces.get(f), true, true);
			}
			// edges on no face stay with the part whose faces hold them
			for (Edge edge : new ArrayList<>(piece.getEdges())) {
				// A faceless edge stays in every piece that has a face whose bounds hold the
				// edge's midpoint. One held by no piece is dropped from all.
				if (edge.faces.isEmpty() && !holdsPoint(piece, mid(edge), m == 0))
					piece.deleteEdge(edge, true);
			}
			result.add(piece);
		}
		return result;
	}

	private static Point3d mid(Edge edge) {
		return new Point3d((edge.v1.loc.x + edge.v2.loc.x) * 0.5, (edge.v1.loc.y + edge.v2.loc.y) * 0.5,
				(edge.v1.loc.z + edge.v2.loc.z) * 0.5);
	}

	private static boolean holdsPoint(Model model, Point3d p, boolean fallback) {
		for (Face face : model.getFaces()) {
			// Tests bounding boxes, not the face itself.
			if (face.getBounds().contains(p, TOL))
				return true;
		}
		return fallback && model.getFaces().isEmpty();
	}

	/**
	 * Whether parts of the geometry lie above one another: two faces whose outlines, seen from
	 * above, overlap with some area.
	 */
	public static boolean overlapsSelf(Model model) {
		List<Face> faces = new ArrayList<>(model.getFaces());
		List<AABox> bounds = new ArrayList<>(faces.size());
		List<Area> areas = new ArrayList<>(faces.size());
		for (Face face : faces) {
			bounds.add(face.getBounds());
			areas.add(null);
		}
		for (int i = 0; i < faces.size(); ++i) {
			for (int j = i + 1; j < faces.size(); ++j) {
				AABox b1 = bounds.get(i), b2 = bounds.get(j);
				// Boxes that overlap by TOL or less in x or y are skipped, so faces that merely
				// touch never count.
				if (b1.getMaxX() <= b2.getMinX() + TOL || b2.getMaxX() <= b1.getMinX() + TOL
						|| b1.getMaxY() <= b2.getMinY() + TOL || b2.getMaxY() <= b1.getMinY() + TOL)
					continue;
				// Plan areas are built only for faces whose boxes overlap, and each only once.
				if (areas.get(i) == null)
					areas.set(i, toPlanArea(faces.get(i)));
				if (areas.get(j) == null)
					areas.set(j, toPlanArea(faces.get(j)));
				Area isect = new Area(areas.get(i));
				isect.intersect(areas.get(j));
				// Overlaps of 1e-6 square units or less, such as slivers along shared edges, are
				// ignored. Heights are not compared.
				if (area(isect) > 1e-6)
					return true;
			}
		}
		return false;
	}

	/** The face as seen from above; holes are cut out. */
	private static Area toPlanArea(Face face) {
		// Even-odd winding cuts hole loops out whatever their direction.
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (FaceLoop loop : face.edgeLoops) {
			boolean first = true;
			for (EdgeUse eu : loop.edges) {
				// Each edge use adds its start vertex; closePath supplies the last side.
				Point3d p = eu.v1().loc;
				if (first)
					path.moveTo(p.x, p.y);
				else
					path.lineTo(p.x, p.y);
				first = false;
			}
			if (!first)
				path.closePath();
		}
		return new Area(path);
	}

	/** Area enclosed by a shape made of straight segments. */
	private static double area(Area area) {
		double sum = 0;
		double[] c = new double[6];
		double startX = 0, startY = 0, lastX = 0, lastY = 0;
		for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				startX = lastX = c[0];
				startY = lastY = c[1];
				break;
			case PathIterator.SEG_LINETO:
				// Shoelace sum. For the unit square (0,0),(1,0),(1,1),(0,1) the terms add to 2,
				// giving area 1. Curved segments are skipped.
				sum += lastX * c[1] - c[0] * lastY;
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_CLOSE:
				sum += lastX * startY - startX * lastY;
				lastX = startX;
				lastY = startY;
				break;
			default:
				break;
			}
		}
		// The absolute value makes the loop direction irrelevant.
		return Math.abs(sum) * 0.5;
	}

	/**
	 * The walls of a room whose bounds pass the test, as line segments. Where a door or corridor
	 * opens in a wall, the opening is left out, so occupants may stand in doorways.
	 */
	public static List<? extends ICurve> findBoundaries(IEgressOccupiable room, ITest<AABox> test) {
		Model model = room.getModel();
		Predicate<Edge> isWall = room.getBoundaryEdgeFilter();

		// the openings: edges shared with connected doors and corridors
		List<IParametric3D> openings = new ArrayList<>();
		// Only doors and corridors add openings; other connections add none.
		for (IEgressObj conn : room.getConnections()) {
			if (conn instanceof IEgressConnector)
				openings.addAll(((IEgressConnector) conn).getSharedEdges(room));
			else if (conn instanceof EgressCorridor)
				openings.addAll(((EgressCorridor) conn).getSharedEdges(room));
		}

		List<LineSeg> result = new ArrayList<>();
		for (Edge edge : model.getEdges()) {
			if (!isWall.test(edge))
				continue;
			AABox box = edge.getBoundingBox(new AABox());
			// Only walls wholly outside are dropped; a wall partly inside is kept whole, apart
			// from its openings.
			if (test.test(box) == Containment.OUTSIDE)
				continue;
			result.addAll(subtractOpenings(edge.v1.loc, edge.v2.loc, openings));
		}
		return result;
	}

	/**
	 * The parts of the segment p1-p2 not covered by openings lying along it.
	 */
	private static List<LineSeg> subtractOpenings(Point3d p1, Point3d p2, Collection<? extends IParametric3D> openings) {
		double len = p1.distance(p2);
		// A wall with no openings, or of length TOL or less, comes back as one segment.
		if (openings.isEmpty() || len <= TOL)
			return Collections.singletonList(new LineSeg(p1, p2));

		Vector3d dir = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
		dir.scale(1.0 / len);

		// covered intervals, in parameters along the segment
		List<double[]> covered = new ArrayList<>();
		for (IParametric3D opening : openings) {
			Point3d a = opening.get(0.0), b = opening.get(1.0);
			// An opening counts only when both its ends lie within 1e-4 of the wall's line.
			if (distToLine(p1, dir, a) > 1e-4 || distToLine(p1, dir, b) > 1e-4)
				continue;
			// Parameters run from 0 at p1 to 1 at p2, clipped to that range. On a wall of length
			// 10, an opening from 2 to 5 becomes [0.2, 0.5].
			double ta = dot(p1, dir, a) / len, tb = dot(p1, dir, b) / len;
			double lo = Math.max(0.0, Math.min(ta, tb)), hi = Math.min(1.0, Math.max(ta, tb));
			// The TOL here is a fraction of the wall's length, not a distance.
			if (hi - lo > TOL)
				covered.add(new double[] { lo, hi });
		}
		if (covered.isEmpty())
			return Collections.singletonList(new LineSeg(p1, p2));

		covered.sort((x, y) -> Double.compare(x[0], y[0]));
		List<LineSeg> pieces = new ArrayList<>();
		double t = 0.0;
		for (double[] iv : covered) {
			if (iv[0] - t > TOL)
				pieces.add(new LineSeg(at(p1, p2, t), at(p1, p2, iv[0])));
			// Taking the maximum merges overlapping openings. With [0.2, 0.5] and [0.4, 0.6] on a
			// 10-long wall, the pieces are 0-2 and 6-10.
			t = Math.max(t, iv[1]);
		}
		if (1.0 - t > TOL)
			pieces.add(new LineSeg(at(p1, p2, t), new Point3d(p2)));
		return pieces;
	}

	private static Point3d at(Point3d p1, Point3d p2, double t) {
		return new Point3d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t, p1.z + (p2.z - p1.z) * t);
	}

	private static double dot(Point3d origin, Vector3d dir, Point3d p) {
		return (p.x - origin.x) * dir.x + (p.y - origin.y) * dir.y + (p.z - origin.z) * dir.z;
	}

	private static double distToLine(Point3d origin, Vector3d dir, Point3d p) {
		double t = dot(origin, dir, p);
		double dx = p.x - origin.x - t * dir.x, dy = p.y - origin.y - t * dir.y, dz = p.z - origin.z - t * dir.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Names the rooms that a room was split into: the first keeps the room's name, each other one
	 * gets the next name of the generator.
	 */
	public static void assignSeparatedProps(List<? extends EgressRoom> rooms, INameGenerator nameGen) {
		Set<EgressRoom> seen = new LinkedIdentityHashSet<>();
		for (int m = 0; m < rooms.size(); ++m) {
			EgressRoom room = rooms.get(m);
			// The room at index 0 keeps its name. A room listed more than once is named only at
			// its first place.
			if (!seen.add(room) || m == 0)
				continue;
			room.setName(nameGen.nextName());
		}
	}
}
