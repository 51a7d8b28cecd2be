package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.UIHook;
import merlin.actions.floorextract.ExtractFloor2D;
import merlin.data.ImportedGeom;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Util;

/**
 * Adds rooms from imported geometry: a click on an imported floor extracts the room of the floor's
 * outline there, cut by the geometry on it.
 */
public class RoomFromFloorTool extends AClickTool
{
	public RoomFromFloorTool(ModelView mv)
	{
		super(mv, ImportedGeom.class);
	}

	@Override
	protected void clicked(Point3d p, Object obj)
	{
		// Runs as a logged UI action named ExtractFloor2D. The second argument is 1 inch in meters
		// (0.0254).
		if (obj != null)
			UIHook.run(getModelView().getRenderComp(), "ExtractFloor2D", new ExtractFloor2D(p, Util.inchesToMeters(1.)), UIHook.OPT_LOG);
	}

	/**
	 * Each click stands alone, so there is nothing to forget.
	 */
	@Override
	protected void restart()
	{
	}

	@Override
	protected String getStatus(Object obj)
	{
		return obj == null ? Intl.intl("Click on an imported floor.") : Intl.intl("Click to add the room of this floor.");
	}
}
