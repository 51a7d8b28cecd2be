package merlin.data;

import java.awt.Color;
import java.util.Set;

import merlin.data.egress.agents.ProfileProps;
import merlin.data.property.DisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;

/**
 * A group of model objects placed in the model's space: imported geometry, floors and the groups
 * in them, occupant groups, behaviors, queues and elevators. New subgroups of a geometry group
 * are geometry groups too.
 */
public class GeomComposite<DataT extends ICompElement> extends Composite<DataT>
{
	static final long serialVersionUID = 1L;

	/** The colour property of the model's objects, under the name geometry groups use. */
	public static final DisplayProp<Color> COLOR = MerlinData.COLOR;
	/** The tags property of the model's objects, under the name geometry groups use. */
	public static final ProfileProps.UnaryProp<Set<Tag>> TAGS = MerlinData.TAGS;

	/**
	 * Adds to Composite's property definitions, so a geometry group has those properties as well.
	 */
	public static final PropertyDefs<GeomComposite> PROP_TYPES = new PropertyDefs<>(GeomComposite.class, Composite.PROP_TYPES);

	/** The group's own visibility flag, used by the groups that list VISIBILITY among their properties (e.g. floors). */
	private boolean d_visible = true;

	public GeomComposite(String name)
	{
		super(name);
	}

	/** @return the group's own visibility flag (e.g. whether a floor is shown) */
	public boolean isVisible()
	{
		return d_visible;
	}

	/** Sets the group's own visibility flag; a change raises a VISIBILITY event. */
	public void setVisible(boolean visible)
	{
		// An unchanged flag raises no event.
		if (d_visible == visible)
			return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	/**
	 * A group that lists VISIBILITY among its own properties reads it from its flag; other groups
	 * report their members' values, as every composite does.
	 */
	@Override
	public Object getProperty(Object property)
	{
		// VISIBILITY is compared by identity, and only groups that define it locally answer from
		// their own flag.
		if (property == MerlinData.VISIBILITY && isSupportedLocally(property))
			return isVisible();
		return super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		// Any value other than Boolean.FALSE, null included, makes the group visible.
		if (property == MerlinData.VISIBILITY && isSupportedLocally(property))
			setVisible(!Boolean.FALSE.equals(value));
		else
			super.setProperty(property, value);
	}

	@Override
	public void restoreFrom(Object obj)
	{
		// The composite state is put back first, then the flag; the flag is only taken from a
		// GeomComposite snapshot, and a change raises VISIBILITY.
		super.restoreFrom(obj);
		if (obj instanceof GeomComposite)
			setVisible(((GeomComposite<?>) obj).isVisible());
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// A subgroup created here is a GeomComposite too, so it has its own visibility flag.
		return new GeomComposite<>(name);
	}

	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
