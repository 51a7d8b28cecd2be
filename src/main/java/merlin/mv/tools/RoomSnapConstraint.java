package merlin.mv.tools;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.geom.GeomUtil;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * Holds picked points to rooms: a pick is kept only if the filter accepts it (e.g. hits on room
 * faces); with no accepted pick, the point is where the pick ray meets the first room along it.
 */
public class RoomSnapConstraint implements ISnapConstraint
{
	/** How far along the pick ray rooms are looked for (m). */
	private static final double MAX_DIST = 1e6;

	private final MerlinData d_data;
	private final ISnapConstraint d_base;
	private final Predicate<? super IsectInfo> d_accept;

	/**
	 * @param md the model
	 * @param base a constraint applied first (null for none)
	 * @param accept the picks kept
	 */
	public RoomSnapConstraint(MerlinData md, ISnapConstraint base, Predicate<? super IsectInfo> accept)
	{
		d_data = md;
		d_base = base;
		d_accept = accept;
	}

	@Override
	public IsectInfo constrain(IsectInfo snap)
	{
		// A pick the base constraint rejects (null) is never accepted.
		IsectInfo s = d_base != null ? d_base.constrain(snap) : snap;
		return s != null && d_accept.test(s) ? s : null;
	}

	@Override
	public IsectInfo intersect(Point3d rayBegin, Vector3d rayDirN)
	{
		Point3d rayEnd = new Point3d(rayDirN);
		// rayEnd = rayBegin + MAX_DIST·rayDirN. For example, a ray from (0,0,10) pointing (0,0,-1)
		// ends at (0,0,-999990).
		rayEnd.scaleAdd(MAX_DIST, rayBegin);
		GeomUtil.FindResult found = GeomUtil.findRoom(d_data, rayBegin, rayEnd, 0);
		// With no room on the ray, the base constraint's result is returned without the accept
		// test.
		if (found == null || found.room == null)
			return d_base != null ? d_base.intersect(rayBegin, rayDirN) : null;
		// Without a face normal, +Z is used. The distance is measured from the ray's start.
		IsectInfo info = new IsectInfo(found.room, new Point3d(found.p), GeomType.FACE, -1,
			found.faceNormal != null ? new Vector3d(found.faceNormal) : new Vector3d(0, 0, 1), found.p.distance(rayBegin));
		return d_accept.test(info) ? info : null;
	}
}
