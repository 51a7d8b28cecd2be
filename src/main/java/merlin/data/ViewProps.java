/*
 * Holds sketch-view settings in a PropertySet, which is only the grid spacing today, with a
 * default of 0.5 m. A change event fires when a value actually changes or is removed. reset and
 * restoreFrom walk the ALL list, so a new setting must be added there to be reset or restored.
 * getRestoreObj snapshots a clone of the property set through the private constructor.
 */
package merlin.data;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

//Props for the sketch view such as grid spacing.
public class ViewProps extends AMerlinObj implements IPropertySet, IRestorable
{
	static final long serialVersionUID = 1;
	
	public static final Prop<UnitDouble> SKETCH_GRID_SPACING = new Prop<>("ViewProps.SKETCH_GRID_SPACING",
		new UnitDouble(0.5, SI.METER));
	public static final List<? extends Prop<UnitDouble>> ALL = Arrays.asList(SKETCH_GRID_SPACING);
	
	private final PropertySet d_props;
	
	private ViewProps(PropertySet props)
	{
		d_props = props;
	}
	
	public ViewProps()
	{
		d_props = new PropertySet();
	}
	
	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		if (Objects.equals(val, d_props.get(prop)))
			return;
		
		d_props.set(prop, val);
		changedEvt(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_props.isDefined(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_props.remove(prop);
		changedEvt(prop);
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return (T)d_props.get(prop);
	}
	
	public void reset()
	{
		pauseUpdates();
		// New results ids are generated, and then every listed setting is removed. Updates stay
		// paused so the whole reset reaches listeners as one batch.
		generateResultsIds();
		for (Prop<UnitDouble> prop : ALL)
			remove(prop);
		resumeUpdates();
	}
	
	public void loadFrom(ViewProps obj)
	{
		pauseUpdates();
		restoreFrom(obj);
		setResultsId(obj.getResultsId());
		resumeUpdates();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if (!(obj instanceof ViewProps))
			return;
		
		ViewProps props = (ViewProps)obj;
		
		pauseUpdates();
		// Only entries in ALL are copied from the source, each through setIfNotDefault.
		for (Prop<UnitDouble> prop : ALL)
			setIfNotDefault(prop, props.get(prop));
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj()
	{
		return new ViewProps(d_props.clone());
	}
}
