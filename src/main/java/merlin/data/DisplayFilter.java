package merlin.data;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hides whole kinds of objects from the views without changing the objects' own visibility, e.g.
 * all occupants or all doors. An object is filtered out when it is an instance of one of the
 * hidden types. Changing the filter reports a visibility change to the model's observers.
 */
public class DisplayFilter
{
	private final MerlinData d_md;
	/**
	 * Insertion-ordered, and each type is held once.
	 */
	private final Set<Class<?>> d_hiddenTypes = new LinkedHashSet<>();

	public DisplayFilter(MerlinData md)
	{
		d_md = md;
	}

	/**
	 * @return true if obj is hidden by this filter
	 */
	public boolean filter(Object obj)
	{
		// Null is never hidden, and an empty filter hides nothing.
		if (obj == null || d_hiddenTypes.isEmpty())
			return false;
		for (Class<?> type : d_hiddenTypes)
		{
			// Instances of subclasses of a hidden type are hidden too.
			if (type.isInstance(obj))
				return true;
		}
		return false;
	}

	/** Shows every kind of object again. */
	public void reset()
	{
		// Nothing was hidden, so no event is raised.
		if (d_hiddenTypes.isEmpty())
			return;
		d_hiddenTypes.clear();
		fireChanged();
	}

	private void fireChanged()
	{
		// Without a model or its events, the change is not reported.
		if (d_md != null && d_md.getEvents() != null)
			d_md.getEvents().changed(d_md, MerlinData.VISIBILITY);
	}
}
