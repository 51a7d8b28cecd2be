/*
 * Keeps an object's values in a PropertySet and raises a change event after each mutation. Restore
 * snapshots are clones that get their own property set. restoreFrom swaps in another instance's
 * values by clearing and then merging while updates are paused, so listeners see one batch rather
 * than an empty state followed by a refill. loadFrom also copies the results id, and reset clears
 * every value and generates new results ids.
 */
package merlin.data;

import java.util.Objects;
import java.util.Set;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Base class for objects whose properties are kept in a PropertySet and can be restored.
 */
public abstract class RestorableProperties extends AMerlinObj implements IRestorable, Cloneable, IPropertySet, ICompElement
{
	static final long serialVersionUID = 1;
	public PropertySet d_props;
		
	public RestorableProperties()
	{
		d_props = new PropertySet();
	}
	
	public void loadFrom(RestorableProperties obj)
	{
		restoreFrom(obj);
		setResultsId(obj.getResultsId());
	}

	
	@Override
	public void restoreFrom(Object obj)
	{
		// Arguments of any other type are ignored without error.
		if (!(obj instanceof RestorableProperties))
			return;
		
		RestorableProperties props = (RestorableProperties)obj;
		replace(props);
	}

	public void merge(RestorableProperties props)
	{
		merge(props.d_props);
	}
	
	public void merge(IPropertySet props)
	{
		d_props.merge(props);
		changedEvt();
	}
	
	public void replace(RestorableProperties props)
	{
		pauseUpdates();
		clear();
		merge(props);
		resumeUpdates();
	}
	
	@Override
	public RestorableProperties clone()
	{
		RestorableProperties props = (RestorableProperties)super.clone();
		// Gives the copy its own property set, so that setting a value on one object does not
		// change the other.
		props.d_props = d_props.clone();
		
		return props;
	}

	@Override
	public RestorableProperties getRestoreObj()
	{
		return clone();
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		// A value equal to the stored one, compared null-safely, is a no-op and fires no event.
		if (Objects.equals(val, d_props.get(prop)))
			return;
		
		d_props.set(prop, val);
		changedEvt(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		// Unlike set, this fires an event even when the property was not defined.
		d_props.remove(prop);
		changedEvt(prop);
	}

	@Override
	public <T> void setIfNotDefault(Prop<T> prop, T val)
	{
		IPropertySet.super.setIfNotDefault(prop, val);
	}
	
	public void clear()
	{
		d_props.clear();
		changedEvt();
	}
	
	public void reset()
	{
		pauseUpdates();
		clear();
		generateResultsIds();
		resumeUpdates();
	}
	


	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_props.isDefined(prop);
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return (T)(d_props.get(prop));
	}
	
	@Override
	public Object getProperty(Object property)
	{
		// Keys that are not Prop yield the NOT_SUPPORTED marker rather than null, so a null can
		// still be a stored value.
		if (property instanceof Prop)
		{
			Prop prop = (Prop)property;
			return get(prop);
		}
		
		return NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		// Keys that are not Prop are ignored without error.
		if (property instanceof Prop)
		{
			Prop prop = (Prop)property;
			set(prop, value);
		}
	}
	
	// Returns all the properties defined by whichever child class we are.
	@Override
	public Set<Object> getPropTypes(int options)
	{
		// The result comes from the subclass's property definitions, not from what is currently
		// stored, and options is not consulted.
		return getAllLocalProperties().props();
	}
	
	// isSetNameSupported() and getName() are required by ICompElement.

	@Override
	public String getName() { return getClass().getName(); }

	@Override
	public void setName(String newName) {}

	@Override
	public boolean isSetNameSupported() { return false; }
}
