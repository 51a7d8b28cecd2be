package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.units.UnitPoint3D;

/**
 * Adds doors: two clicks on a room's edge (or along the gap between two rooms) give the door's
 * ends; the door builder finds the door there, joining the rooms on its sides.
 */
public class DoorTool extends AClickTool
{
	private DoorBuilder d_builder;
	private boolean d_first = true;

	public DoorTool(ModelView mv)
	{
		super(mv, IEgressOccupiable.class);
	}

	@Override
	public void activate()
	{
		super.activate();
		if (d_builder == null)
			d_builder = new DoorBuilder(getData());
		// Every activation starts again at the door's first end.
		restart();
	}

	@Override
	protected void clicked(Point3d p, Object obj)
	{
		if (obj == null)
			return;
		// Clicked points are in the model's length unit.
		UnitPoint3D up = new UnitPoint3D(p, Geometry.LENGTH_UNIT);
		if (d_first)
			d_builder.setP1(up);
		else
		{
			d_builder.setP2(up);
			d_builder.addDoor(getModelView().getRenderComp());
			// P2 is cleared after adding, so the next pair starts clean. P1 is overwritten by the
			// next first click.
			d_builder.setP2(null);
		}
		// Only clicks on a room switch between the first and second end.
		d_first = !d_first;
	}

	@Override
	protected void restart()
	{
		d_first = true;
		d_builder.setP2(null);
	}

	@Override
	protected String getStatus(Object obj)
	{
		if (obj == null)
			return Intl.intl("Click on a room's edge.");
		return d_first ? Intl.intl("Click where the door begins.") : Intl.intl("Click where the door ends.");
	}
}
