package merlin.geom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * Finds the model objects of one type whose faces a point lies on: {@link #test} and
 * {@link #result} are handed to a locator search, after which {@link #getResults()} gives each
 * object found with the point on its nearest face. Objects without geometry of their own
 * ({@link IMerlinGeomSrc}) are found by their bounds alone.
 */
public class PointGeomFinder<T>
{
	/** The search region: the point grown by the tolerance. */
	public final ITest<AABox> test;
	/** Receives the objects of the search and keeps those the point lies on. */
	public final IResult<IDisplayableGeomSrc> result;

	private final Point3d d_loc;
	private final double d_tol;
	private final Class<T> d_type;
	private final Map<T, IsectInfo> d_results = new LinkedHashMap<>();

	public PointGeomFinder(Point3d loc, double tol, Class<T> type)
	{
		// The point is copied, so later changes to the caller's point do not move the search.
		d_loc = new Point3d(loc);
		d_tol = tol;
		d_type = type;
		test = new AABoxTest(new AABox(d_loc), tol);
		result = (obj, ctmt) -> {
			// Each object is examined once. An object rejected by findOnObj is looked at again if
			// the search reports it again.
			if (ctmt.touches() && d_type.isInstance(obj) && !d_results.containsKey(obj))
			{
				IsectInfo info = findOnObj(obj);
				if (info != null)
					d_results.put(d_type.cast(obj), info);
			}
		};
	}

	/** @return the objects found, each with the point on it (in the order found) */
	public Map<T, IsectInfo> getResults()
	{
		return Collections.unmodifiableMap(d_results);
	}

	/**
	 * @return the point projected on the object's nearest face within the tolerance whose
	 *         projection lies inside the face, or null if there is none
	 */
	private IsectInfo findOnObj(Object obj)
	{
		if (!(obj instanceof IMerlinGeomSrc))
			return new IsectInfo(obj, new Point3d(d_loc), GeomType.FACE, -1, null, 0);
		IGeomNode node = ((IMerlinGeomSrc) obj).getGeom();
		if (node == null)
			return null;
		// Flattening gives one geometry, so face indices count across the whole object.
		IGeom geom = node.flatten().getLocalGeom();
		IsectInfo best = null;
		int faceIx = 0;
		for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(geom, IFace.class))
		{
			Iterable<? extends IPolygon> polys = face instanceof IPolygon
				? Collections.singleton((IPolygon) face)
				: thunderheadeng.geometry.objs.GeomUtil.getTriangles(0, face);
			for (IPolygon poly : polys)
			{
				Point3d nearp = poly.project(d_loc);
				double dist = nearp.distance(d_loc);
				// The projection must lie in the polygon within tol. A strictly nearer face
				// replaces the best, so ties keep the first.
				if (dist <= d_tol && (best == null || dist < best.dist) && poly.classify(nearp, d_tol).positive)
					best = new IsectInfo(obj, nearp, GeomType.FACE, faceIx, poly.getNormal(true), dist);
			}
			// The index counts faces, not polygons.
			faceIx++;
		}
		return best;
	}
}
