package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Walks a child-to-parent relation given as a function (null meaning no parent). Objects are
 * compared by identity. A path runs from the root down to the object itself.
 */
public class Hierarchy {

	/**
	 * Iterates the ancestors of child that are of parentType, nearest first; child itself is not
	 * included.
	 */
	public static <T> Iterator<T> iterateParents(Class<T> parentType, Object child, Function<Object, Object> getParent) {
		return new Iterator<T>() {
			// The first ancestor is looked up as soon as the iterator is made, starting from
			// child's parent so child itself is skipped.
			private Object d_next = findNext(getParent.apply(child));

			private Object findNext(Object from) {
				while (from != null && !parentType.isInstance(from))
					from = getParent.apply(from);
				return from;
			}

			@Override
			public boolean hasNext() {
				return d_next != null;
			}

			@Override
			public T next() {
				if (d_next == null)
					throw new NoSuchElementException();
				T result = parentType.cast(d_next);
				// The iterator advances before returning, so hasNext is correct for the following
				// call.
				d_next = findNext(getParent.apply(d_next));
				return result;
			}
		};
	}

	/**
	 * The distinct parents of the objects, in the order first met; objects without a parent add
	 * nothing.
	 */
	public static Set<Object> getParents(Collection<?> objs, Function<Object, Object> getParent) {
		// An identity set, so equal but distinct parents are both kept.
		Set<Object> parents = new LinkedIdentityHashSet<>();
		for (Object obj : objs) {
			Object parent = getParent.apply(obj);
			if (parent != null)
				parents.add(parent);
		}
		return parents;
	}

	/**
	 * True when child lies below parent, at any depth; an object is not its own descendent.
	 */
	public static boolean isDescendent(Object parent, Object child, Function<Object, Object> getParent) {
		if (parent == null || child == null)
			return false;
		// Starts at child's parent, so an object is never its own descendent.
		for (Object p = getParent.apply(child); p != null; p = getParent.apply(p)) {
			if (p == parent)
				return true;
		}
		return false;
	}

	/**
	 * The deepest object that is an ancestor of every one of objs (the objects themselves are not
	 * candidates), or null when objs is empty or they share no ancestor.
	 */
	public static Object getCommonParent(Collection<?> objs, Function<Object, Object> getParent) {
		List<Object> common = null;
		for (Object obj : objs) {
			Object[] path = getPath(obj, getParent);
			// ancestors only: drop the object itself
			List<Object> ancestors = new ArrayList<>(path.length);
			Collections.addAll(ancestors, path);
			// The last element of a path is obj itself, and removing it leaves only its ancestors.
			ancestors.remove(ancestors.size() - 1);
			if (common == null) {
				common = ancestors;
			} else {
				int n = 0;
				// Keeps the common prefix, compared by identity from the root down. Paths
				// [R,A,B,x] and [R,A,C,y] give ancestors [R,A,B] and [R,A,C], a prefix of [R,A],
				// and the result A.
				while (n < common.size() && n < ancestors.size() && common.get(n) == ancestors.get(n))
					++n;
				common = common.subList(0, n);
			}
			// An empty prefix cannot grow again, so the loop stops early.
			if (common.isEmpty())
				return null;
		}
		return common == null || common.isEmpty() ? null : common.get(common.size() - 1);
	}

	/**
	 * The objects from the root of the hierarchy down to child, child included.
	 */
	public static Object[] getPath(Object child, Function<Object, Object> getParent) {
		return getPath(child, null, false, getParent);
	}

	/**
	 * The objects from just below stopParent down to child, child included; stopParent itself
	 * leads the path when includeStopParent is true. If stopParent is not an ancestor of child the
	 * path runs up to the root.
	 */
	public static Object[] getPath(Object child, Object stopParent, boolean includeStopParent, Function<Object, Object> getParent) {
		List<Object> path = new ArrayList<>();
		getPath(path, child, stopParent, includeStopParent, getParent);
		return path.toArray();
	}

	/**
	 * Appends to path the objects from just below stopParent (or from stopParent itself when
	 * includeStopParent is true) down to child.
	 */
	public static void getPath(List<Object> path, Object child, Object stopParent, boolean includeStopParent,
			Function<Object, Object> getParent) {
		List<Object> upward = new ArrayList<>();
		Object obj = child;
		while (obj != null) {
			// Compared by identity. A null stopParent never matches a non-null object, so the path
			// then runs up to the root.
			if (obj == stopParent) {
				if (includeStopParent)
					upward.add(obj);
				break;
			}
			upward.add(obj);
			obj = getParent.apply(obj);
		}
		// Collected from child upward, then reversed to root-down order and appended after
		// whatever path already holds.
		Collections.reverse(upward);
		path.addAll(upward);
	}
}
