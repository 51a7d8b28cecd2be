package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.units.UnitPoint3D;

/**
 * Adds occupants: a click in a room puts one there, with the profile and behavior the dropper holds.
 */
public class OccupantTool extends AClickTool
{
	private AgentDropper d_dropper;

	public OccupantTool(ModelView mv)
	{
		super(mv, IEgressOccupiable.class);
	}

	@Override
	public void activate()
	{
		super.activate();
		// The dropper is made once and kept, so the profile and behavior it holds survive tool
		// switches.
		if (d_dropper == null)
			d_dropper = new AgentDropper(getData());
	}

	@Override
	protected void clicked(Point3d p, Object obj)
	{
		// Clicks outside a room add nothing.
		if (obj == null)
			return;
		d_dropper.setLocation(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
		d_dropper.createAndAddAgent(getModelView().getRenderComp());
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
		return obj == null ? Intl.intl("Click in a room.") : Intl.intl("Click to add an occupant.");
	}
}
