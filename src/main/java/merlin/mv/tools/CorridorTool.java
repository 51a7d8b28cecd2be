package merlin.mv.tools;

import java.util.function.Function;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;

/**
 * Adds stairs or ramps between the edges of two rooms (a builder in its TWO_POINT mode): the first
 * click on the edge of the first room starts the first door; a second click on the same edge ends
 * it (else the door has the builder's width), and a click on the edge of the other room ends the
 * stair there.
 */
public class CorridorTool extends AClickTool
{
	private final Function<MerlinData, CorridorBuilder> d_newBuilder;
	private CorridorBuilder d_builder;

	/** @param newBuilder makes the builder (in TWO_POINT mode) of the model */
	public CorridorTool(ModelView mv, Function<MerlinData, CorridorBuilder> newBuilder)
	{
		super(mv, IEgressOccupiable.class);
		d_newBuilder = newBuilder;
	}

	@Override
	public void activate()
	{
		super.activate();
		// The builder is made on the first activation and kept, so later activations reuse it.
		if (d_builder == null)
			d_builder = d_newBuilder.apply(getData());
	}

	@Override
	protected void clicked(Point3d p, Object obj)
	{
		// Clicks off a room are ignored, and the step does not advance.
		if (obj == null)
			return;
		int step = d_builder.getCurrentStep();
		if (step == 0)
		{
			d_builder.setPoint(0, p, true);
			return;
		}
		if (step == 1)
		{
			d_builder.setPoint(1, p, false);
			// If the first two points make a valid door start, the second click ends the door.
			if (d_builder.areStartPointsValid3())
			{
				d_builder.commitLastPoint();
				return;
			}
			// Otherwise the click is taken as on the other room's edge. Point 1 is cleared,
			// leaving the door at the builder's width, and the same click becomes point 2.
			d_builder.setPoint(1, null, false);
		}
		d_builder.setPoint(2, p, false);
		// An invalid end is cleared so the next click can try again.
		if (d_builder.isValid())
			d_builder.finish(getModelView().getRenderComp());
		else
			d_builder.setPoint(2, null, false);
	}

	@Override
	protected void restart()
	{
		// Restart may come before the first activation, when there is no builder yet.
		if (d_builder != null)
			d_builder.cancel();
	}

	@Override
	protected String getStatus(Object obj)
	{
		if (obj == null)
			return Intl.intl("Click on a room's edge.");
		switch (d_builder.getCurrentStep())
		{
		case 0:
			return Intl.intl("Click where the first door begins.");
		case 1:
			return Intl.intl("Click where the first door ends, or on the other room's edge.");
		default:
			return Intl.intl("Click on the other room's edge.");
		}
	}
}
