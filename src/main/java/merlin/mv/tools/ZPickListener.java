package merlin.mv.tools;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

/**
 * A point pick listener for picking a height (Z) from the model: points snap to the vertices and
 * edges of objects (whose heights are exact) when the mouse is near one, and to faces otherwise.
 */
public abstract class ZPickListener implements IPointPickListener
{
	/** Accepts vertices and edges of any object; the second pass takes faces too. */
	private static final IIsectFilter VERTICES_AND_EDGES = new IIsectFilter()
	{
		@Override
		public boolean acceptPickObject(Object obj)
		{
			// Any object is accepted; only the geometry type is filtered.
			return true;
		}

		@Override
		public boolean acceptGeomType(GeomType type)
		{
			// Only vertices and edges pass this filter. Faces come from the second pass.
			return !type.fromFace;
		}
	};

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
	{
		return new Pair<>(SnapMode.FILTERED_TWO_PASS, VERTICES_AND_EDGES);
	}
}
