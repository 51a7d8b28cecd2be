/*
 * Holds a choice of which objects of type T may be used, made of a Mode, a rejected flag and an
 * object set, all in final fields. The Mode's getFilter function turns the choice into a
 * Predicate, and its format function turns it into display text. Because each Mode carries both
 * functions, getFilter, test, format and toString all dispatch through the current mode.
 * newDepCallback lets the dependency system list the referenced objects and, when one is replaced
 * or deleted, build a new ObjsFilter with it swapped or removed, recording an undo entry first.
 * mapTo rebuilds the filter over another element type, keeping mode and flag.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class ObjsFilter<T> implements Serializable, ICyclicSurrogate {
	public enum Mode {
		ALL (Intl.intl("Accept All"), Intl.intl("Allow all to be used."),
				(ObjsFilter<Object> filter) -> Filters.acceptAll()),

		NONE (Intl.intl("Reject All"), Intl.intl("Allow none to be used."),
				(ObjsFilter<Object> filter) -> Filters.rejectAll()),

		/**
		 * Only FROM_LIST consults rejected and objects. With rejected true it yields
		 * Filters.reject(objects), otherwise Filters.accept(objects). Its text prefixes the names
		 * with Reject or Accept, or shows None for an empty set.
		 */
		FROM_LIST (Intl.intl("From List..."), Intl.intl("Choose allowed objects from a list."),
				(ObjsFilter<Object> filter) -> filter.rejected ? Filters.reject(filter.objects) : Filters.accept(filter.objects),
				(ObjsFilter<Object> filter, Integer maxLen) -> filter.rejected ?
						String.format(Intl.intl("Reject: %s"), formatObjNames(filter.objects, maxLen, Intl.intl("None"))) :
						String.format(Intl.intl("Accept: %s"), formatObjNames(filter.objects, maxLen, Intl.intl("None"))))
		;

		public final String name;
		public final String desc;
		/** Used in {@link ObjsFilter#getFilter()}. */
		public final Function<ObjsFilter, Predicate> getFilter;
		/** Used in {@link ObjsFilter#format(int)}. */
		public final BiFunction<ObjsFilter, Integer, String> format;

		/**
		 * Joins names with commas in the set's iteration order and stops once the text passes
		 * maxLen. For example, maxLen 10 with names Alpha and Bravo builds "Alpha, Bravo" (12
		 * chars), which is then passed to theUtil.truncate with 10.
		 */
		private static <T> String formatObjNames(Set<T> objs, int maxLen, String emptyName) {

			if (objs.isEmpty())
				return emptyName;

			StringBuilder sb = new StringBuilder();

			for (T obj : objs) {
				if (sb.length() != 0)
					sb.append(", ");

				sb.append(MerlinUtil.getName(obj));

				if (sb.length() > maxLen) {
					return theUtil.truncate(sb.toString(), maxLen);
				}
			}
			return sb.toString();
		}

		/**
		 * Modes given no format function display their own name, ignoring maxLen and the filter
		 * contents.
		 */
		private <T> Mode(String name, String desc, Function<ObjsFilter<T>, Predicate<T>> getFilter) {
			this(name, desc, getFilter, (filter, maxLen) -> name);
		}

		private <T> Mode(String name, String desc, Function<ObjsFilter<T>, Predicate<T>> getFilter,
				BiFunction<ObjsFilter<T>, Integer, String> format) {
			this.name = name;
			this.desc = desc;
			// The raw casts drop the type parameter so one enum field can hold functions for any
			// element type; they are applied to ObjsFilter instances unchecked.
			this.getFilter = (Function<ObjsFilter, Predicate>) (Function) getFilter;
			this.format = (BiFunction<ObjsFilter, Integer, String>) (BiFunction) format;
		}
	}

	static final long serialVersionUID = 1L;

	public static final Logger LOGGER = Logger.getLogger(ObjsFilter.class.getSimpleName());

	/** Determines which objects are allowed to be used. */
	public final Mode mode;
	/** Whether to treat the objects set as objects which <b>can't</b> be used. */
	public final boolean rejected;
	/** The set of {@code T} which will impact the use of this object. */
	public final Set<T> objects;


	/**
	 * The set is stored as given. Callers in this file pass either immutable sets or fresh
	 * LinkedIdentityHashSets.
	 */
	public ObjsFilter(ObjsFilter.Mode mode, boolean rejected, Set<T> attractors) {
		super();

		this.mode = mode;
		this.rejected = rejected;
		this.objects = attractors;
	}

	public static <T> ObjsFilter<T> rejectAll() {
		return new ObjsFilter<>(Mode.NONE, true, Collections.emptySet());
	}

	/**
	 * The argument only fixes T for type inference and is ignored.
	 */
	public static <T> ObjsFilter<T> rejectAll(T unused) {
		return rejectAll();
	}
	public static <T> ObjsFilter<T> rejectAll(Class<T> unused) {
		return rejectAll();
	}

	public static <T> ObjsFilter<T> acceptAll() {
		// rejected is true here, as in rejectAll. For ALL and NONE the flag and set do not change
		// the predicate or the text, only equality and hashing.
		return new ObjsFilter<>(Mode.ALL, true, Collections.emptySet());
	}

	public static <T> ObjsFilter<T> acceptAll(T unused) {
		return acceptAll();
	}
	public static <T> ObjsFilter<T> acceptAll(Class<T> unused) {
		return acceptAll();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		// Comparing with getClass means a subclass instance never equals an ObjsFilter.
		if (obj == null || !getClass().equals(obj.getClass()))
			return false;

		ObjsFilter<T> other = (ObjsFilter<T>)obj;

		return other.mode == mode &&
				other.rejected == rejected &&
				other.objects.equals(objects);
	}

	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj == this)
			return true;

		if (obj == null || !getClass().equals(obj.getClass()))
			return false;

		ObjsFilter<T> other = (ObjsFilter<T>)obj;

		// Same test as equals, except that the object sets are compared through
		// theUtil.surrogateSetsEqual, passing along the shared comparedSet of pairs.
		return other.mode == mode &&
				other.rejected == rejected &&
				theUtil.surrogateSetsEqual(other.objects, objects, comparedSet);
	}

	@Override
	public int hashCode() {
		final int o = 0x9af73832;
		return o ^ Objects.hash(mode, rejected, objects);
	}

	/** Get the effective {@code Predicate} of the object, given {@code mode}, {@code rejected}, and {@code objects}. */
	public Predicate<T> getFilter() {
		return mode.getFilter.apply(this);
	}

	/** Tests {@code obj} against the effective {@code Predicate} of this object. */
	public boolean test(T obj) {
		// The predicate is rebuilt from mode on every call; callers testing many objects can hold
		// getFilter() instead.
		return mode.getFilter.apply(this).test(obj);
	}


	/** Creates a {@code DepCallback} for an {@code ObjsFilter} property {@code prop} of an {@code SrcT}. */
	public static <SrcT extends ICompElement, RefT extends IMerlinObj> DepCallback<MerlinData, SrcT, ObjsFilter<RefT>, RefT>
	newDepCallback(IPropertySet.Prop<ObjsFilter<RefT>> prop, Class<RefT> refType) {
		return new DepCallback<>(DLink.WEAK, refType,

				/* get dependencies */
				(MerlinData md, SrcT src, ObjsFilter<RefT> af) -> af.objects.stream(),

				/* ref filter */
				Predicates.alwaysTrue(),

                /* IReplaceDep */
				new DepCallback.ReplaceDep<MerlinData, SrcT, ObjsFilter<RefT>, RefT>(

						/* get previous value */
						(md, src) -> (ObjsFilter<RefT>)src.getSupportedValue(prop),

						/* backup of src, saves the old attractors */
						(md, src, ref) -> Undo.insertUndoEntry_propRestore(md, src, prop),

						/* set no dep replacement */
						(md, src, val) -> {
							// A null value leaves the property unchanged.
							if (val != null)
								src.setProp(prop, val);
						},

						/* supply list with old value replaced by new */
						(md, src, filter, old, replacement) -> {

							if (filter == null) {
								assert false : "Unexpected null ObjsFilter.";
								return null;
							}

							// sanity check
							if (!filter.objects.contains(old)) {
								assert false : "ObjsFilter did not contain previous value.";
								return filter;
							}

							// retain insertion order
							Set<RefT> objects = new LinkedIdentityHashSet<>(filter.objects);

							// The copy keeps the original order and compares by reference. The
							// replacement is appended at the end rather than taking the old
							// object's slot.
							objects.remove(old);

							// remove & replace
							if (replacement != null)
								objects.add(replacement);

							ObjsFilter.Mode mode = filter.mode;

							// A single survivor is stored as a singleton set. An emptied set flips
							// the mode so the result matches: rejecting nothing becomes ALL and
							// accepting nothing becomes NONE. For example, FROM_LIST accepting {A}
							// with A deleted yields NONE.
							if (objects.size() == 1) {
								objects = Collections.singleton(objects.iterator().next());
							}
							else if (objects.isEmpty()) {
								objects = Collections.emptySet();

								if (filter.rejected)
									mode = ObjsFilter.Mode.ALL;
								else
									mode = ObjsFilter.Mode.NONE;
							}

							// new ObjsFilter
							return new ObjsFilter<>(mode, filter.rejected, objects);
						}
				)
		);
	}

	public String format(int maxLen) {
		return mode.format.apply(this, maxLen);
	}

	@Override
	public String toString() {
		return format(Integer.MAX_VALUE);
	}

	/**
	 * Mapped values go into a LinkedIdentityHashSet, so order follows objects, and two sources
	 * mapped to the same instance leave one entry.
	 */
	public <T2> ObjsFilter<T2> mapTo(Function<T, T2> mapper) {

		Set<T2> mappedObjs = objects.stream()
				.map(mapper)
				.collect(Collectors.toCollection(LinkedIdentityHashSet::new));

		return new ObjsFilter<>(mode, rejected, mappedObjs);
	}
}
