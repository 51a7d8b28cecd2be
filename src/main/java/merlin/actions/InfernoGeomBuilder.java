package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ITaskProgress;

/**
 * Turns the geometry of the model's components (rooms, stairs, doors, walls, obstacles) into the
 * triangles of the navigation mesh. All geometry goes into one non-manifold model, which cuts and
 * merges it: faces are split where other faces and lines meet them, overlapping faces become shared
 * pieces. Each piece is triangulated, keeping its edges, and remembers the components it came from;
 * walls and doors become marked edges between triangle points.
 */
public class InfernoGeomBuilder
{
	/** Tolerance used to turn curved geometry into straight pieces. */
	private static final double CURVE_ERROR = 1e-3;
	/** Distance below which points count as the same. */
	private static final double POINT_TOL = 1e-5;
	/** Faces steeper than this (|normal z| below it) are not walkable. */
	private static final double MIN_NORMAL_Z = 1e-3;

	/** Settings of the mesh refinement. */
	public static class Param
	{
		/** Longest wanted triangle edge. */
		public final UnitDouble maxEdgeLen;
		public final Face.RefinementOptions refOptions;

		public Param(UnitDouble maxEdgeLen, Face.RefinementOptions refOptions)
		{
			this.maxEdgeLen = maxEdgeLen;
			// Null becomes NO_REFINEMENT, so refOptions is never null; equals and hashCode rely on
			// this.
			this.refOptions = refOptions != null ? refOptions : Face.NO_REFINEMENT;
		}

		/** The refinement for the faces: the options, with the edge length turned into a largest area. */
		Face.RefinementOptions getFaceOptions()
		{
			double len = maxEdgeLen != null ? maxEdgeLen.get(SI.METER) : Double.POSITIVE_INFINITY;
			// Without a finite, positive edge length, the options are used unchanged.
			if (Double.isInfinite(len) || Double.isNaN(len) || len >= 1e100 || len <= 0)
				return refOptions;
			// area of an equilateral triangle with that edge
			double area = Math.sqrt(3) / 4 * len * len;
			// A positive maxArea already in the options wins when it is the smaller one.
			if (refOptions.maxArea > 0)
				area = Math.min(area, refOptions.maxArea);
			return new Face.RefinementOptions(area, refOptions.minAngle);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			if (!(obj instanceof Param))
				return false;
			Param p = (Param) obj;
			// Options are compared by maxArea and minAngle, not by identity.
			return Objects.equals(maxEdgeLen, p.maxEdgeLen) && refOptions.maxArea == p.refOptions.maxArea
					&& refOptions.minAngle == p.refOptions.minAngle;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(maxEdgeLen, refOptions.maxArea, refOptions.minAngle);
		}
	}

	/** A triangle of the mesh (indices into the points) and the geometry that covers it. */
	public static class NavTriangle
	{
		public final int i1, i2, i3;
		/** The walkable and obstacle geometry the triangle lies in. */
		public final List<InfernoGeom> igeoms;

		public NavTriangle(int i1, int i2, int i3, List<InfernoGeom> igeoms)
		{
			this.i1 = i1;
			this.i2 = i2;
			this.i3 = i3;
			this.igeoms = igeoms;
		}

		/**
		 * @return the geometry the triangle belongs to: a stair before a room; obstacles never.
		 *         Null if only obstacles cover it.
		 */
		public InfernoGeom getBestSource()
		{
			InfernoGeom best = null;
			for (InfernoGeom ig : igeoms)
			{
				if (ig.type == InfernoType.REMOVABLE)
					continue;
				// The first non-removable geometry is kept unless a stair comes later; among
				// several stairs, the first stays.
				if (best == null || best.type != InfernoType.STAIR && ig.type == InfernoType.STAIR)
					best = ig;
			}
			return best;
		}
	}

	/** An edge between two mesh points that is a wall or part of a door. */
	public static class MarkedEdge
	{
		public final InfernoGeom igeom;
		public final int i1, i2;

		public MarkedEdge(InfernoGeom igeom, int i1, int i2)
		{
			this.igeom = igeom;
			this.i1 = i1;
			this.i2 = i2;
		}
	}

	private final List<Point3d> d_points = new ArrayList<>();
	private final List<NavTriangle> d_tris = new ArrayList<>();
	private final List<MarkedEdge> d_edges = new ArrayList<>();

	private InfernoGeomBuilder()
	{
	}

	public List<Point3d> getPoints()
	{
		return Collections.unmodifiableList(d_points);
	}

	public List<NavTriangle> getTriangles()
	{
		return Collections.unmodifiableList(d_tris);
	}

	public List<MarkedEdge> getMarkedEdges()
	{
		return Collections.unmodifiableList(d_edges);
	}

	/**
	 * Builds the navigation mesh of the given geometry.
	 *
	 * @param maxOccRadius half the width of the widest occupant, m; doors narrower than that are
	 *            reported
	 * @return the builders of the meshes (one: the navigation mesh)
	 */
	public static InfernoGeomBuilder[] constructMeshes(ITaskProgress progress, List<InfernoGeom> igeoms,
			List<SimError> errors, double maxOccRadius, Param params)
	{
		InfernoGeomBuilder builder = new InfernoGeomBuilder();
		builder.build(progress, igeoms, errors, maxOccRadius, params);
		return new InfernoGeomBuilder[] { builder };
	}

	private void build(ITaskProgress progress, List<InfernoGeom> igeoms, List<SimError> errors, double maxOccRadius,
			Param params)
	{
		progress.setMessage(Intl.intl("Building navigation mesh"));
		// Two passes over the geometry plus one step.
		progress.reset(0, 2 * igeoms.size() + 1);

		// Groups are the indices of the geometry. Faces first, so the lines can cut them.
		Model model = new Model();
		for (int g = 0; g < igeoms.size(); g++)
		{
			progress.incrementAndCheck();
			InfernoGeom ig = igeoms.get(g);
			if (!ig.type.face || ig.geom == null)
				continue;
			boolean added = false;
			boolean any = false;
			for (Point3d[][] loops : getFaceLoops(ig.geom))
			{
				// An outline needs at least three points to define a plane.
				if (loops.length == 0 || loops[0].length < 3)
					continue;
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(loops[0]), true);
				if (plane == null)
					continue;
				// walkable faces point up
				if (plane.z < 0)
					plane = plane.flip();
				if (plane.z < MIN_NORMAL_Z)
					continue;
				any = true;
				int[] groups = { g };
				added |= model.addPolygonFace(plane, loops, groups, Collections.emptyList(), Collections.emptyList());
			}
			// Reported only when the component had walkable faces but none could be added;
			// components with no walkable face are skipped silently.
			if (any && !added)
				addError(errors, ig, Intl.intl("Component, \"%s\", could not be added to the navigation mesh."));
		}
		for (int g = 0; g < igeoms.size(); g++)
		{
			progress.incrementAndCheck();
			InfernoGeom ig = igeoms.get(g);
			if (ig.type.face || ig.geom == null)
				continue;
			List<LineSeg3D> segs = new ArrayList<>();
			for (LineSeg seg : getLineSegs(ig))
				if (seg.p1.distance(seg.p2) > POINT_TOL)
					segs.add(new LineSeg3D(seg.p1, seg.p2));
			if (!segs.isEmpty())
				model.addEdges(g, segs);
		}

		// Triangulate each piece.
		Face.RefinementOptions refine = params != null ? params.getFaceOptions() : Face.NO_REFINEMENT;
		Map<Point3d, Integer> pmap = new LinkedHashMap<>();
		List<Face> faces = model.getFaces();
		progress.reset(0, faces.size() + 1);
		for (Face face : faces)
		{
			progress.incrementAndCheck();
			List<InfernoGeom> faceGeoms = new ArrayList<>(2);
			// Only face geometry counts as a source; line groups and out-of-range indices are
			// ignored.
			for (int g : face.groups)
				if (g >= 0 && g < igeoms.size() && igeoms.get(g).type.face)
					faceGeoms.add(igeoms.get(g));
			if (faceGeoms.isEmpty())
				continue;
			// Pieces that are near vertical after cutting are skipped.
			if (face.plane.z < MIN_NORMAL_Z && face.plane.z > -MIN_NORMAL_Z)
				continue;
			List<Integer> tris = new ArrayList<>();
			// The point map is shared, so a point common to several faces gets one index. d_points
			// later takes the keys in insertion order, which must match the indices stored in the
			// map.
			boolean ok = face.triangulate(refine, pmap, tris);
			// If refinement fails, the piece is retried unrefined; the partial triangles from the
			// failed attempt are cleared first.
			if (!ok && refine.isRefining())
			{
				tris.clear();
				ok = face.triangulate(Face.NO_REFINEMENT, pmap, tris);
			}
			if (!ok)
			{
				for (InfernoGeom ig : faceGeoms)
					if (ig.type != InfernoType.REMOVABLE)
						addError(errors, ig, Intl.intl("Part of component, \"%s\", could not be triangulated."));
				continue;
			}
			// All triangles of this piece share the same read-only list.
			faceGeoms = Collections.unmodifiableList(faceGeoms);
			// Three indices per triangle; any leftover indices are ignored.
			for (int m = 0; m + 2 < tris.size(); m += 3)
				d_tris.add(new NavTriangle(tris.get(m), tris.get(m + 1), tris.get(m + 2), faceGeoms));
		}
		d_points.addAll(pmap.keySet());

		// Must run after d_points is filled, because the point grid is built from it.
		addMarkedEdges(model, igeoms, pmap);
		checkDoors(igeoms, errors, maxOccRadius);
	}

	/** The faces of the geometry, each as its loops (outline first, then holes). */
	private static List<Point3d[][]> getFaceLoops(IGeom geom)
	{
		List<Point3d[][]> result = new ArrayList<>();
		List<IFace> faces = new ArrayList<>();
		if (geom instanceof EgressModelGeom)
			((EgressModelGeom) geom).getFaceGeom(g -> faces.addAll(GeomUtil.explode(g, IFace.class)));
		else
			faces.addAll(GeomUtil.explode(geom, IFace.class));
		for (IFace face : faces)
			result.add(GeomUtil.getFaceLoops(face, CURVE_ERROR));
		return result;
	}

	/** The lines of line geometry: for a room's model, its walls only. */
	private static List<LineSeg> getLineSegs(InfernoGeom ig)
	{
		if (ig.geom instanceof EgressModelGeom)
		{
			List<LineSeg> result = new ArrayList<>();
			((EgressModelGeom) ig.geom).getEdgeGeom(g -> result.addAll(GeomUtil.convertToLineSegs(CURVE_ERROR, g)));
			return result;
		}
		return GeomUtil.convertToLineSegs(CURVE_ERROR, ig.geom);
	}

	/** Marks the model's wall and door edges on the mesh, split where the mesh has points on them. */
	private void addMarkedEdges(Model model, List<InfernoGeom> igeoms, Map<Point3d, Integer> pmap)
	{
		PointGrid grid = new PointGrid(d_points);
		for (Edge edge : model.getEdges())
		{
			// Edges that touch no face lie off the mesh and are not marked.
			if (edge.faces.isEmpty())
				continue; // not on the mesh
			InfernoGeom mark = null;
			for (int g : edge.groups)
			{
				if (g < 0 || g >= igeoms.size())
					continue;
				InfernoGeom ig = igeoms.get(g);
				if (ig.type.face)
					continue;
				// doors win over walls
				if (mark == null || !mark.type.door && ig.type.door)
					mark = ig;
			}
			if (mark == null)
				continue;
			Point3d a = edge.v1.loc, b = edge.v2.loc;
			// The edge is split at every mesh point on it, so each marked edge joins consecutive
			// points; with fewer than two points found, nothing is marked.
			List<Integer> along = grid.pointsOnSegment(a, b);
			for (int m = 0; m + 1 < along.size(); m++)
				d_edges.add(new MarkedEdge(mark, along.get(m), along.get(m + 1)));
		}
	}

	/** Reports doors that have no place on the mesh or are narrower than the widest occupant. */
	private void checkDoors(List<InfernoGeom> igeoms, List<SimError> errors, double maxOccRadius)
	{
		Map<InfernoGeom, Double> lengths = new HashMap<>();
		for (MarkedEdge e : d_edges)
			if (e.igeom.type.door)
				lengths.merge(e.igeom, d_points.get(e.i1).distance(d_points.get(e.i2)), Double::sum);
		for (Map.Entry<InfernoGeom, Double> entry : lengths.entrySet())
		{
			// A radius of 0 or less turns the check off. With a radius of 0.3, doors shorter than
			// 0.6 m (less POINT_TOL) are reported.
			if (maxOccRadius > 0 && entry.getValue() + POINT_TOL < 2 * maxOccRadius)
				addError(errors, entry.getKey(),
						Intl.intl("Door, \"%s\", is narrower than the widest occupant, who may not get through."));
		}
	}

	private static void addError(List<SimError> errors, InfernoGeom ig, String format)
	{
		// Sources that are not INamed are named by their string form.
		String name = ig.source instanceof INamed ? ((INamed) ig.source).getName() : String.valueOf(ig.source);
		String msg = String.format(format, name);
		String fix = Intl.intl("Check the geometry of the component.");
		// When the source is a model object, it is attached to the error.
		if (ig.source instanceof IMerlinObj)
			errors.add(new SimError(SimError.Level.MODERATE, msg, fix, (IMerlinObj) ig.source));
		else
			errors.add(new SimError(SimError.Level.MODERATE, msg, fix, Collections.<IMerlinObj>emptyList()));
	}

	/** The mesh points in a horizontal grid, to find those lying on a segment. */
	private static class PointGrid
	{
		/**
		 * The grid uses x and y only, so points at different heights can share a cell.
		 */
		private static final double CELL = 0.5;
		private final List<Point3d> d_pts;
		private final Map<Long, List<Integer>> d_cells = new HashMap<>();

		PointGrid(List<Point3d> pts)
		{
			d_pts = pts;
			for (int m = 0; m < pts.size(); m++)
				d_cells.computeIfAbsent(key(cell(pts.get(m).x), cell(pts.get(m).y)), k -> new ArrayList<>(2)).add(m);
		}

		private static long cell(double v)
		{
			// Rounds down: -0.2 falls in cell -1, not 0.
			return (long) Math.floor(v / CELL);
		}

		private static long key(long ix, long iy)
		{
			// Different cells can share a key; that only adds candidates, since each point is
			// still tested against the segment.
			return ix * 0x1f1f1f1fL ^ iy;
		}

		/** @return the indices of the points on segment a-b, ordered from a to b. */
		List<Integer> pointsOnSegment(Point3d a, Point3d b)
		{
			double len = a.distance(b);
			List<double[]> found = new ArrayList<>();
			if (len <= POINT_TOL)
				return Collections.emptyList();
			// The box is padded by POINT_TOL, so points just past the ends are still found.
			long x0 = cell(Math.min(a.x, b.x) - POINT_TOL), x1 = cell(Math.max(a.x, b.x) + POINT_TOL);
			long y0 = cell(Math.min(a.y, b.y) - POINT_TOL), y1 = cell(Math.max(a.y, b.y) + POINT_TOL);
			// long diagonal segments: walk the cells near the segment only
			for (long ix = x0; ix <= x1; ix++)
			{
				for (long iy = y0; iy <= y1; iy++)
				{
					if (!cellNearSegment(ix, iy, a, b))
						continue;
					List<Integer> ids = d_cells.get(key(ix, iy));
					if (ids == null)
						continue;
					for (int id : ids)
					{
						Point3d p = d_pts.get(id);
						// s is the position of p projected onto a-b, in 3D: 0 at a, 1 at b.
						double s = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y) + (p.z - a.z) * (b.z - a.z))
								/ (len * len);
						// POINT_TOL past either end is allowed, expressed in units of s: for a 2 m
						// segment that is 5e-6.
						if (s < -POINT_TOL / len || s > 1 + POINT_TOL / len)
							continue;
						Point3d q = new Point3d();
						q.interpolate(a, b, s);
						// Only points within POINT_TOL of the segment count.
						if (q.distance(p) <= POINT_TOL)
							found.add(new double[] { s, id });
					}
				}
			}
			found.sort((u, v) -> Double.compare(u[0], v[0]));
			List<Integer> result = new ArrayList<>(found.size());
			for (double[] f : found)
			{
				int id = (int) f[1];
				if (result.isEmpty() || result.get(result.size() - 1) != id)
					result.add(id);
			}
			return result;
		}

		private static boolean cellNearSegment(long ix, long iy, Point3d a, Point3d b)
		{
			// The cell's centre, in plan.
			double cx = (ix + 0.5) * CELL, cy = (iy + 0.5) * CELL;
			double ex = b.x - a.x, ey = b.y - a.y;
			double len2 = ex * ex + ey * ey;
			// A segment that is a single point in plan (vertical) is measured from a.
			double s = len2 > 0 ? ((cx - a.x) * ex + (cy - a.y) * ey) / len2 : 0;
			s = Math.max(0, Math.min(1, s));
			double dx = a.x + s * ex - cx, dy = a.y + s * ey - cy;
			// The test radius is CELL, larger than the half-diagonal of a cell (about 0.354 m), so
			// every cell the segment crosses passes.
			return dx * dx + dy * dy <= CELL * CELL;
		}
	}
}
