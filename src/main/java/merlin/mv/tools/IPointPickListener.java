package merlin.mv.tools;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Receives the points picked in the model view while it is choosing points for someone (see
 * ModelView.startChoosingPoints): each click gives the point under the mouse and the object it lies
 * on.
 */
public interface IPointPickListener
{
	/**
	 * @param tool the picking tool
	 * @return how picks use the filter, and the filter: by default any object may be hit
	 */
	default Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
	{
		// A null filter means no filtering, so a pick may land on any object.
		return new Pair<>(SnapMode.ANY, null);
	}

	/**
	 * @param source the model object the point lies on, or null (e.g. a point of the working plane)
	 * @param p the point picked
	 */
	void pointPicked(IMerlinGeomSrc source, UnitPoint3D p);

	/** Called when the view stops choosing points for this listener. */
	void stopPicking();
}
