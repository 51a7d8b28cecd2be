package merlin.data.egress;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import merlin.data.AMerlinObj;
import merlin.data.IRestorable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The model's options for sorting egress components into floors: whether new and moved
 * components go to the floor matching their height, whether missing floors are created, and how
 * far apart automatically created floors are at least.
 */
public class FloorSort extends AMerlinObj implements IPropertySet, IRestorable
{
	static final long serialVersionUID = 1;

	/** Put components in the floor that matches their lowest point. */
	public static final Prop<Boolean> AUTO_SELECT_FLOOR = new Prop<>("FloorSort.AUTO_SELECT_FLOOR", Boolean.TRUE);

	/** Create a floor when no floor matches a component's height. */
	public static final Prop<Boolean> AUTO_CREATE_FLOOR = new Prop<>("FloorSort.AUTO_CREATE_FLOOR", Boolean.TRUE);

	/** Least distance between automatically created floors; also their spacing. */
	public static final Prop<UnitDouble> MIN_AUTO_FLOOR_DIST = new Prop<>("FloorSort.MIN_AUTO_FLOOR_DIST",
		new UnitDouble(2.0, SI.METER));

	/**
	 * reset and restoreFrom walk this list, so a new option must be added here as well.
	 */
	public static final List<? extends Prop<?>> ALL = Arrays.asList(AUTO_SELECT_FLOOR, AUTO_CREATE_FLOOR, MIN_AUTO_FLOOR_DIST);

	private final PropertySet d_props;

	/**
	 * Wraps the given set without copying it; getRestoreObj passes a clone.
	 */
	private FloorSort(PropertySet props)
	{
		d_props = props;
	}

	public FloorSort()
	{
		d_props = new PropertySet();
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		// Setting an equal value raises no change event.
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
		// Fires a change even when the option was not defined.
		d_props.remove(prop);
		changedEvt(prop);
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}

	/**
	 * Returns every option to its default.
	 */
	public void reset()
	{
		pauseUpdates();
		generateResultsIds();
		// Every option goes back to its default, and the pause around the loop holds back the
		// events that remove fires.
		for (Prop<?> prop : ALL)
			remove(prop);
		resumeUpdates();
	}

	public void loadFrom(FloorSort obj)
	{
		pauseUpdates();
		restoreFrom(obj);
		// The results id is taken from obj here, but restoreFrom leaves it alone.
		setResultsId(obj.getResultsId());
		resumeUpdates();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if (!(obj instanceof FloorSort))
			return;

		FloorSort opts = (FloorSort) obj;
		pauseUpdates();
		// Only the options listed in ALL are copied.
		for (Prop<?> prop : ALL)
			copy(prop, opts);
		resumeUpdates();
	}

	private <T> void copy(Prop<T> prop, FloorSort from)
	{
		setIfNotDefault(prop, from.get(prop));
	}

	@Override
	public Object getRestoreObj()
	{
		// The snapshot holds a copy, so later edits do not alter it.
		return new FloorSort(d_props.clone());
	}
}
