package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * The objects selected in the model, in the order they were selected (the first selected object
 * comes first). Every change reports {@link MerlinData#SELECTION_CHANGED}, which does not mark the
 * model as modified.
 * <p>
 * "Deep" queries look through selected groups: a selected {@link Composite} stands for itself and
 * for all the objects nested in it.
 */
public class MerlinSelectionModel extends AMerlinObj
{
	static final long serialVersionUID = 1L;

	/** The selected objects, compared by identity. */
	private LinkedIdentityHashSet<Object> d_selected = new LinkedIdentityHashSet<>();

	public MerlinSelectionModel()
	{
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// A stream without this field leaves it null; starting empty keeps every other method free
		// of null checks.
		if (d_selected == null)
			d_selected = new LinkedIdentityHashSet<>();
	}

	private void fireChanged()
	{
		changedEvt(MerlinData.SELECTION_CHANGED);
	}

	// -- changes ----------------------------------------------------------------------------------

	/** Makes obj the only selected object; null clears the selection. */
	public void set(Object obj)
	{
		if (obj == null)
		{
			clear();
			return;
		}
		// The object is already the only one selected, so no event is raised.
		if (d_selected.size() == 1 && d_selected.contains(obj))
			return;
		d_selected.clear();
		d_selected.add(obj);
		fireChanged();
	}

	/** Makes objs the selection, in their order. */
	public void set(Collection<?> objs)
	{
		// Nulls are dropped; objs itself must not be null. Duplicates end up once in the
		// selection, because the set keeps each object only once.
		List<Object> newSel = new ArrayList<>(objs.size());
		for (Object obj : objs)
		{
			if (obj != null)
				newSel.add(obj);
		}
		// The same objects in the same order raise no event; the same objects in a different order
		// count as a change.
		if (sameOrder(newSel))
			return;
		d_selected.clear();
		d_selected.addAll(newSel);
		fireChanged();
	}

	/** Whether objs are the selected objects, in the same order. */
	private boolean sameOrder(List<Object> objs)
	{
		if (objs.size() != d_selected.size())
			return false;
		int ix = 0;
		for (Object obj : d_selected)
		{
			// Compared by identity, as the set compares.
			if (obj != objs.get(ix++))
				return false;
		}
		return true;
	}

	/** Adds obj to the selection. */
	public void select(Object obj)
	{
		// add returns false for an object that is already selected, so nothing changes and no
		// event is raised.
		if (obj != null && d_selected.add(obj))
			fireChanged();
	}

	/** Adds objs to the selection. */
	public void selectAll(Collection<?> objs)
	{
		boolean changed = false;
		for (Object obj : objs)
		{
			// Only one event is raised for the whole batch, and only if at least one object was
			// new.
			if (obj != null)
				changed |= d_selected.add(obj);
		}
		if (changed)
			fireChanged();
	}

	public void deselect(Object obj)
	{
		// An object that was not selected raises no event.
		if (d_selected.remove(obj))
			fireChanged();
	}

	public void deselectAll(Collection<?> objs)
	{
		boolean changed = false;
		for (Object obj : objs)
			changed |= d_selected.remove(obj);
		if (changed)
			fireChanged();
	}

	public void clear()
	{
		// An empty selection raises no event.
		if (d_selected.isEmpty())
			return;
		d_selected.clear();
		fireChanged();
	}

	/** Empties the selection, as for a new model. */
	public void reset()
	{
		clear();
	}

	/** Takes over the selection of another model (e.g. one just read from a file). */
	public void loadFrom(MerlinSelectionModel other)
	{
		set(new ArrayList<>(other.d_selected));
		// The results id is copied after the objects; set raises an event only when the selection
		// actually differs.
		setResultsId(other.getResultsId());
	}

	// -- queries ----------------------------------------------------------------------------------

	public boolean isSelected(Object obj)
	{
		// Membership is by identity, not equals.
		return d_selected.contains(obj);
	}

	/** @return true if any selected object is an instance of type */
	public boolean contains(Class<?> type)
	{
		for (Object obj : d_selected)
		{
			if (type.isInstance(obj))
				return true;
		}
		return false;
	}

	public int getSelectionCount()
	{
		return d_selected.size();
	}

	public boolean isEmpty()
	{
		return d_selected.isEmpty();
	}

	/** @return true if no selected object is an instance of type */
	public boolean isEmpty(Class<?> type)
	{
		return !contains(type);
	}

	/** @return true if neither the selected objects nor anything nested in them is of type */
	public boolean isDeepEmpty(Class<?> type)
	{
		// Walks the whole nested tree on every call.
		return flatten(type).isEmpty();
	}

	/**
	 * @return true if something is selected and every selected object is an instance of one of the
	 *         types
	 */
	public boolean isExclusive(Class<?>... types)
	{
		// An empty selection is not exclusive, even though no selected object fails the test.
		if (d_selected.isEmpty())
			return false;
		for (Object obj : d_selected)
		{
			boolean found = false;
			for (Class<?> type : types)
			{
				// Subclasses of a listed type count.
				if (type.isInstance(obj))
				{
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	/** @return true if exactly one object is selected and it is an instance of type */
	public boolean isSingleExclusive(Class<?> type)
	{
		// The size is checked first, so next() is never called on an empty set.
		return d_selected.size() == 1 && type.isInstance(d_selected.iterator().next());
	}

	/**
	 * @return the selected objects of the given type, in selection order (a copy that the caller
	 *         may change)
	 */
	public <T> Set<T> getSelected(Class<T> type)
	{
		return theUtil.filter(d_selected, type);
	}

	/** @return the selected objects of the given type that the filter accepts */
	public <T> IFilteredCollection<T> get(Class<T> type, Predicate<? super T> filter)
	{
		return theUtil.filter(d_selected, type, filter);
	}

	/**
	 * @return the objects of the given type among the selected objects and the objects nested in
	 *         selected groups; exclusive if every one of those objects is of the type
	 */
	public <T> IFilteredCollection<T> flatten(Class<T> type)
	{
		// Keeps every object of the type.
		return flatten(type, Predicates.alwaysTrue());
	}

	public <T> IFilteredCollection<T> flatten(Class<T> type, Predicate<? super T> filter)
	{
		// The deep set is built anew on each call, so the result reflects the groups' current
		// members.
		return theUtil.filter(getDeepObjs(), type, filter);
	}

	/** @see #flatten(Class) */
	public <T> Set<T> getDeepSelected(Class<T> type)
	{
		// The same collection as flatten(type), returned as a Set.
		return flatten(type);
	}

	/** The selected objects followed by what is nested in them, each object once. */
	private Collection<Object> getDeepObjs()
	{
		// Keeps the order objects are first reached in and drops repeats, e.g. a selected member
		// of a selected group is listed once.
		LinkedIdentityHashSet<Object> all = new LinkedIdentityHashSet<>();
		for (Object obj : d_selected)
			addDeep(obj, all);
		return all;
	}

	private static void addDeep(Object obj, Set<Object> result)
	{
		// An object already added is not walked again, so a group reached twice, or through a
		// cycle, adds its members only once.
		if (!result.add(obj))
			return;
		// Only groups are walked; any other object adds just itself.
		if (obj instanceof Composite<?> comp)
		{
			for (ICompElement member : comp.getMembers())
				addDeep(member, result);
		}
	}
}
