/*
 * A group node that keeps an ordered set of child elements, which may include nested composites,
 * and presents property access across all of them. Setting a property pushes the value to every
 * child, while reading one merges the children's values into one value, NON_UNIFORM or
 * NOT_SUPPORTED, and caches the result. Adding, inserting, removing and clearing children call
 * doModify, clear both caches up through the parent composites, and notify the superclass.
 * Multi-step changes are wrapped in pauseUpdates/resumeUpdates so listeners see a single batch.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class Composite<DataT extends ICompElement> extends NamedMerlinObj implements ICompElement, IRestorable {

	static final long serialVersionUID = 1L;

	/**
	 * Returned by getAllLocalProperties; its props() set is also the answer to OPT_LOCAL_ONLY
	 * queries in getPropTypes.
	 */
	public static final PropertyDefs<Composite> PROP_TYPES = new PropertyDefs<>(Composite.class, List.of(), NAME);

	/**
	 * Child set as stored by older file versions; only read when loading those.
	 */
	@Deprecated
	@SkipDep
	private Set<ICompElement> d_members;

	/**
	 * The set of objects belonging to this Collection; may contain nested composites.
	 */
	@SkipDep
	private transient Set<ICompElement> d_children;

	/**
	 * Merged child values keyed by property, filled by getProperty; null means dirty, and
	 * getCachedProps recreates it on demand.
	 */
	@SkipDep
	private transient Map<Object, Object> d_cachedProps = null;

	/**
	 * Keyed by the options bitmask passed to getPropTypes; being transient, it is null after
	 * deserialization until readObject recreates it.
	 */
	@SkipDep
	private transient Map<Integer, Set<Object>> d_cachedPropTypes;

	public Composite(String name) {
		super(name);
		// Index-based methods (indexOf, insert, reorder) depend on this set keeping insertion
		// order.
		d_children = new LinkedIdentityHashSet<>();
		d_cachedPropTypes = new HashMap<>(4);
	}

	/**
	 * When a subclass returns false, writeObject skips the children and readObject starts with an
	 * empty set; both sides must agree or the stream falls out of step.
	 */
	protected boolean getSerializeMembersEnabled() {
		return true;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		if (getSerializeMembersEnabled()) {
			// From VER_0149 on, the children follow the default fields as an extra object; older
			// streams kept them in d_members, which defaultReadObject has already filled, so they
			// are moved over.
			if (MerlinOIS.isSameOrLater(in, MerlinIO.Version.VER_0149)) {
				d_children = (Set<ICompElement>) in.readObject();
			} else {
				d_children = d_members;
				d_members = null;
			}
		} else {
			d_members = null;
			d_children = new LinkedIdentityHashSet<>();
		}

		// The constructor does not run during deserialization, so transient maps must be recreated
		// here; d_cachedProps can stay null because getCachedProps creates it lazily.
		if (d_cachedPropTypes == null) {
			d_cachedPropTypes = new HashMap<>();
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();

		// Written after the default fields, in the same order readObject reads them back.
		if (getSerializeMembersEnabled()) {
			out.writeObject(d_children);
		}
	}

	/**
	 * Default implementation just clears out the Composite, as sub-classes may have more to reset.
	 */
	public void reset() {
		pauseUpdates();
		clear();

		// assign fresh results ids
		generateResultsIds();

		resumeUpdates();
	}

	/**
	 * A parent's merged value depends on this group's value, so the parent's cache is cleared too;
	 * the walk stops when getParent finds no domain or a non-composite parent.
	 */
	protected void markPropsCacheDirty() {
		d_cachedProps = null;

		Object parent = getParent();
		if (parent instanceof Composite) {
			((Composite) parent).markPropsCacheDirty();
		}
	}

	private void markTypesCacheDirty() {
		d_cachedPropTypes.clear();

		Object parent = getParent();
		if (parent instanceof Composite) {
			((Composite) parent).markTypesCacheDirty();
		}
	}

	private Map<Object, Object> getCachedProps() {
		if (d_cachedProps == null) {
			d_cachedProps = new HashMap<>();
		}
		return d_cachedProps;
	}

	/**
	 * Subclasses return false for properties that getProperty must recompute on every read.
	 */
	protected boolean getCachingAllowed(Object prop) {
		return true;
	}

	public Composite<?> newGroup(String name) {
		return new Composite<>(name);
	}

	public boolean canAddGroup() {
		// True unless a subclass's newGroup returns null.
		return newGroup("") != null;
	}

	public String getNewGroupName() {
		return Intl.intl("Group Node");
	}

	@Override
	public void restoreFrom(Object obj) {
		@SuppressWarnings("unchecked")
		Composite<ICompElement> nn = (Composite<ICompElement>) obj;
		pauseUpdates();

		// Only differences are applied, so children present in both sets stay in place without
		// remove/add notifications. Removals happen first and additions are appended: current
		// [a,b] restored to [c,b] ends as [b,c].
		List<ICompElement> toRemove = new ArrayList<>();
		List<ICompElement> toAdd = new ArrayList<>();
		for (ICompElement o : d_children) {
			if (!nn.d_children.contains(o)) {
				toRemove.add(o);
			}
		}
		for (ICompElement o : nn.d_children) {
			if (!d_children.contains(o)) {
				toAdd.add(o);
			}
		}
		removeAll(toRemove);
		addAll(toAdd);

		resumeUpdates();
	}

	protected void restoreFromLoad(Composite<DataT> obj) {
		restoreFrom(obj); // default behavior.
	}

	public void loadFrom(Composite<DataT> obj) {
		pauseUpdates();

		restoreFromLoad(obj);
		// Taken from the loaded object after its children are applied.
		setResultsId(obj.getResultsId());

		resumeUpdates();
	}

	@Override
	public Composite<DataT> getRestoreObj() {
		// The clone starts with an empty child set, so the current children are copied in; the
		// snapshot refers to the same child objects.
		Composite<DataT> clone = clone();
		clone.d_children.addAll(d_children);
		return clone;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Composite<DataT> clone() {
		Composite<DataT> clone = (Composite<DataT>) super.clone();
		// super.clone copies references, so without new collections the clone would share this
		// group's child set and caches.
		clone.d_children = new LinkedIdentityHashSet<>();
		clone.d_cachedPropTypes = new HashMap<>(4);
		clone.markPropsCacheDirty();
		clone.markTypesCacheDirty();
		return clone;
	}

	public Predicate<ICompElement> getFilter() {
		return Filters.acceptAll();
	}

	public void reorder(Collection<? extends DataT> newOrder) {
		// newOrder must be a permutation of the current children; this is only checked with
		// assertions on. Only CHILDREN_CHANGED is fired here.
		assert d_children.containsAll(newOrder) && d_children.size() == newOrder.size();
		d_children.clear();
		d_children.addAll(newOrder);
		changedEvt(MerlinData.CHILDREN_CHANGED);
	}

	public boolean containsAny(Collection<? extends ICompElement> objs) {
		for (ICompElement obj : objs) {
			if (d_children.contains(obj))
				return true;
		}
		return false;
	}

	public void insert(Collection<? extends ICompElement> objs, int insertPos) {
		if (objs.isEmpty())
			return;

		assert !containsAny(objs);

		// Appending at the end goes through add, which runs the filter check per object. Any other
		// position must be in 0..size, or ArrayList.addAll throws IndexOutOfBoundsException.
		if (insertPos == d_children.size()) {
			addAll(objs);
			return;
		}

		// The set is rebuilt from a list because it has no positional insert: [a,b,c] with [x,y]
		// at 1 becomes [a,x,y,b,c].
		List<ICompElement> newList = new ArrayList<>(d_children);
		newList.addAll(insertPos, objs);
		d_children.clear();
		d_children.addAll(newList);
		doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(objs);
	}

	/**
	 * Alternate insert call, insertPositions indicates the index that the corresponding object in objs should be inserted at
	 *
	 * @param objs: The objects to push into the child list.
	 * @param insertPositions: The index to add the corresponding object in objs should be inserted at.
	 */
	public void insert(DataT[] objs, int[] insertPositions) {
		if (objs.length == 0)
			return;

		assert !containsAny(Arrays.asList(objs));
		assert objs.length <= insertPositions.length;
		List<ICompElement> newList = new ArrayList<>(d_children);

		// Positions are applied one at a time to the growing list, so each index counts the
		// earlier inserts: [a,b] with x at 0 then y at 2 gives [x,a,y,b].
		for (int m=0; m<objs.length; ++m) {
			newList.add(insertPositions[m], objs[m]);
		}

		d_children.clear();
		d_children.addAll(newList);
		doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(objs);
	}

	public int indexOf(ICompElement obj) {
		// Matches by reference, not equals.
		var result = indexOf(o -> o == obj);
		return result == null ? -1 : result.v2;
	}

	public <T extends ICompElement> Pair<T, Integer> indexOf(Class<T> type, Predicate<? super T> test) {
		// The matched child has passed type.isInstance, so it is returned as T.
		return (Pair<T, Integer>) indexOf(o -> type.isInstance(o) && test.test(type.cast(o)));
	}

	public Pair<ICompElement, Integer> indexOf(Predicate<? super ICompElement> test) {
		int ix = 0;
		// The index counts children in iteration order; null is returned when nothing matches.
		for (ICompElement child : d_children) {
			if (test.test(child)) {
				return new Pair<>(child, ix);
			}
			++ix;
		}
		return null;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// NAME is compared by reference and belongs to the group itself, not to its children.
		if (property == NAME) {
			setName((String) value);
		} else {
			pauseUpdates();
			setProperty(property, value, d_children);
			// Cleared after the children change, so the next read merges again.
			markPropsCacheDirty();
			changedEvt(property);
			resumeUpdates();
		}
	}

	public static <T> void setProperty(Object property, T value, Collection<? extends ICompElement> objs) {
		for (ICompElement member : objs) {
			member.setProperty(property, value);
		}
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NAME) {
			return getName();
		}

		if (!getCachingAllowed(property)) {
			return getProperty(property, d_children);
		}

		Map<Object, Object> propCache = getCachedProps();
		// containsKey is used because a merged value may legitimately be a stored null.
		if (propCache.containsKey(property)) {
			return propCache.get(property);
		}

		Object propVal = getProperty(property, d_children);
		propCache.put(property, propVal);

		return propVal;
	}

	/**
	 * Skips NOT_SUPPORTED and returns NON_UNIFORM on the first conflict: children giving 5,
	 * NOT_SUPPORTED, 5 yield 5; 5 and 6 yield NON_UNIFORM; all NOT_SUPPORTED, or no children,
	 * yield NOT_SUPPORTED.
	 */
	public static Object getProperty(Object property, Collection<? extends ICompElement> objs) {
		if (objs.isEmpty()) {
			return NOT_SUPPORTED;
		}

		Object val = NOT_SUPPORTED;
		for (ICompElement obj : objs) {
			Object val2 = obj.getProperty(property);
			if (val2 == NON_UNIFORM) {
				return NON_UNIFORM;
			}

			if (val2 != NOT_SUPPORTED) {
				if (val == NOT_SUPPORTED) {
					val = val2;
				} else {
					if (!Objects.equals(val, val2)) {
						return NON_UNIFORM;
					}
				}
			}
		}
		return val;
	}

	/**
	 * Base implementation returns the class's PROP_TYPES property definitions object, subclasses should generally override and include their
	 * base-class's definitions in their PROP_TYPES.
	 */
	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		// local props
		if (MerlinUtil.test(options, OPT_LOCAL_ONLY)) {
			// Uses Composite's own PROP_TYPES, not the result of an overridden
			// getAllLocalProperties.
			return PROP_TYPES.props();
		}

		// cached propTypes
		Set<Object> propTypes = d_cachedPropTypes.get(options);
		if (propTypes == null) {
			// Children's types plus this group's local types, cached until markTypesCacheDirty
			// runs.
			propTypes = getPropTypes(options, d_children);
			Set<Object> local = getPropTypes(OPT_LOCAL_ONLY);
			if (!local.isEmpty()) {
				propTypes = new LinkedHashSet<>(propTypes);
				propTypes.addAll(local);
			}
			d_cachedPropTypes.put(options, propTypes);
		}
		return propTypes;
	}

	public static Set<Object> getPropTypes(int options, ICompElement... objs) {
		return getPropTypes(options, Arrays.asList(objs));
	}

	public static Set<Object> getPropTypes(int options, Collection<? extends ICompElement> objs) {
		// Intersects the types of non-empty members, then adds the local types of every composite
		// in objs. Children with {x,y} and {y,z} give {y} plus the group types; an empty
		// intersection returns just the group types.
		if (MerlinUtil.test(options, OPT_INTERSECTION)) {
			if (objs.isEmpty()) {
				return Collections.emptySet();
			} else {
				Set<Object> groupTypes = new LinkedHashSet<>();

				for (Composite<?> group : theUtil.filter(objs,Composite.class)) {
					groupTypes.addAll(group.getPropTypes(OPT_LOCAL_ONLY));
				}

				Set<Object> types = null;

				for (ICompElement obj : objs) {
					if (obj instanceof Composite && ((Composite<?>) obj).getChildren().isEmpty()) {
						continue; // Don't calculate the intersection based on an empty group
					}

					if (types == null) {
						types = new LinkedHashSet<>(obj.getPropTypes(options));
					} else {
						types.retainAll(obj.getPropTypes(options));
					}
					if (types.isEmpty()) {
						return groupTypes;
					}
				}

				if (types == null) { // this'll happen when objs contains only empty groups
					return groupTypes;
				}

				types.addAll(groupTypes);
				return types;
			}
		}

		// Without OPT_INTERSECTION, the result is the union of every member's types, in first-seen
		// order.
		Set<Object> types = new LinkedHashSet<>();
		for (ICompElement member : objs) {
			types.addAll(member.getPropTypes(options));
		}
		return types;
	}

	public boolean contains(ICompElement obj) {
		return d_children.contains(obj);
	}

	/**
	 * Depth-first: this level's children are checked before descending into sub-groups.
	 */
	public boolean containsDeep(ICompElement obj) {
		if (d_children.contains(obj)) {
			return true;
		}

		for (Composite<?> comp : getComposites()) {
			if (comp.containsDeep(obj)) {
				return true;
			}
		}

		return false;
	}

	public Collection<ICompElement> getMembers() {
		// The live child set, not a copy; changing it directly skips doModify, cache clearing and
		// notifications.
		return d_children;
	}

	public <T> Collection<T> getMembers(Class<T> type) {
		return theUtil.filter(d_children, type);
	}

	public Collection<Composite<DataT>> getComposites() {
		// Copied into a new list so callers such as removeDeep and findParent can iterate while
		// groups change.
		return new ArrayList<>((Collection) getMembers(Composite.class));
	}

	public Collection<ICompElement> getDeepMembers() {
		return flatten();
	}

	public Collection<ICompElement> flatten() {
		return getDeepMembers(ICompElement.class);
	}

	public <T> Collection<T> getDeepMembers(Class<T> type) {
		return flatten(type);
	}

	public <T> Collection<T> flatten(Class<T> type) {
		return MerlinUtil.flatten(d_children, type);
	}

	public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter) {
		return MerlinUtil.flatten(d_children, type, filter);
	}

	public Collection<Composite> getDeepNodes() {
		return getDeepMembers(Composite.class);
	}

	public static MerlinData getDomain(Collection<? extends ICompElement> objs) {
		if (objs != null) {
			// Returns the domain of the first element; null for a null or empty collection.
			for (ICompElement ce : objs) {
				return (MerlinData) ce.getDomain();
			}
		}
		return null;
	}

	public void clear() {
		pauseUpdates();
		// Copied before clearing so removeChildren still receives the removed members.
		Collection<ICompElement> members = new ArrayList<>(d_children);
		d_children.clear();
		doModify();
		super.removeChildren(members);
		markPropsCacheDirty();
		markTypesCacheDirty();
		resumeUpdates();
	}

	public boolean isEmpty() {
		return d_children.isEmpty();
	}

	public void prune() {
		pauseUpdates();
		// Bottom-up, so a group emptied by pruning its own sub-groups is removed too: A→B→empty C
		// loses C, then B. The copy guards iteration against remove.
		for (Composite<?> member : new ArrayList<>(getMembers(Composite.class))) {
			member.prune();
			if (member.isEmpty()) {
				remove(member);
			}
		}
		resumeUpdates();
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return d_children;
	}

	protected void doModify() {
	}

	/**
	 * A filter rejection is only logged; the object is added anyway.
	 */
	public void add(ICompElement obj) {
		if (!getFilter().test(obj))
			System.err.println("Adding non-accepted object to group: [group=" + getName() + "], [object=" + obj.getName() + "]");

		d_children.add(obj);
		doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(new ICompElement[]{obj});
	}

	public void addAll(Collection<? extends ICompElement> objs) {
		pauseUpdates();
		for (ICompElement obj : objs) {
			add(obj);
		}
		resumeUpdates();
	}

	public boolean remove(ICompElement obj) {
		boolean result = d_children.remove(obj);
		// doModify runs even when obj was absent; notification and cache clearing happen only when
		// it was removed.
		doModify();
		if (result) {
			super.removeChild(obj);
			markPropsCacheDirty();
			markTypesCacheDirty();
		}
		return result;
	}

	public boolean removeAll(Collection<? extends ICompElement> objs) {
		boolean removed = false;
		pauseUpdates();
		for (ICompElement obj : objs) {
			// The non-short-circuit |= lets every object be processed and reports whether any was
			// removed.
			removed |= remove(obj);
		}
		resumeUpdates();
		return removed;
	}

	/**
	 * Stops at the first match. The match is removed through remove, so doModify, cache clearing
	 * and removeChild notification take place in the group that held it.
	 */
	public boolean removeDeep(ICompElement obj) {
		if (d_children.contains(obj)) {
			return remove(obj);
		}

		for (Composite<?> comp : getComposites()) {
			if (comp.removeDeep(obj)) {
				return true;
			}
		}

		return false;
	}

	public static <T extends ICompElement> Composite<T> findParent(Composite<T> root, T searchFor) {
		Deque<Composite<T>> search = new ArrayDeque<>();
		// Breadth-first, since sub-groups are appended at the tail: returns the shallowest group
		// holding searchFor, root itself for a direct child, or null.
		search.addFirst(root);

		while (!search.isEmpty()) {
			Composite<T> container = search.removeFirst();
			if (container.contains(searchFor)) {
				return container;
			}

			search.addAll(container.getComposites());
		}

		return null;
	}

}
