/*
 * Gets and sets one property across a collection of composite elements, as when several selected
 * objects are edited together. TypedDefProp reads and writes the property on each object directly,
 * optionally replacing groups with their descendants that define the property locally. MappedProp
 * wraps another property and converts values per object on the way in and out. Every read folds
 * per-object values through getValue into one shared value, NON_UNIFORM when they differ, or
 * NOT_SUPPORTED when none applies. The flatten helpers walk child trees depth-first to collect
 * elements that pass a test.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

public class CompElementActions {
	

	public static interface IObjectProp<ObjT, PropT> {
		/** Set a property value for all given objects */
		public void set(MerlinData md, Collection<? extends ObjT> objs, PropT newVal);
		/** Get a property value for all given objects, or {@link ICompElement#NON_UNIFORM} */
		public Object get(MerlinData md, Collection<? extends ObjT> objs);
		/**
		 * Filter the given collection of objects before performing the operation of this property (i.e. set or get)
		 * May involve flattening or some form of fast-fail
		 */
		public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs);
	}
	
	public static class TypedDefProp<ObjT extends ICompElement, PropT> implements IObjectProp<ObjT, PropT> {
		/**
		 * Property key kept as Object, so keys that are not IPropertySet.Prop are accepted too.
		 */
		public final Object prop;
		public final Class<ObjT> objType;
		public final boolean localOnly;
		
		public TypedDefProp(Object prop, Class<ObjT> objType, boolean localOnly) {
			this.prop = prop;
			this.objType = objType;
			this.localOnly = localOnly;
		}
		
		public TypedDefProp(IPropertySet.Prop<PropT> prop, Class<ObjT> objType, boolean localOnly) {
			this((Object)prop, objType, localOnly);
		}
		
		public Object getProp() { return prop; }
		
		/**
		 * Records undo state for every element under objs that defines the property locally,
		 * regardless of localOnly, before anything is written.
		 */
		protected void saveState(MerlinData md, Object prop, Collection<? extends ObjT> objs, PropT newVal) {
			List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_propRestore(md, modObjs, prop);
		}
		
		/**
		 * The set, get and equal hooks can be overridden by subclasses. By default they use the
		 * element's own property access and Objects.equals.
		 */
		protected void set(MerlinData md, Object prop, ObjT obj, PropT newVal) {
			obj.setProperty(prop, newVal); 
		}
		
		protected Object get(MerlinData md, Object prop, ObjT obj) {
			return obj.getProperty(prop);
		}
		
		protected boolean equal(MerlinData md, PropT obj1, PropT obj2) {
			return Objects.equals(obj1, obj2);
		}

		@Override
		public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs) {
			// When localOnly is false the given objects, groups included, are used as they are.
			// When it is true they are replaced by their nearest descendants of objType that
			// define the property locally.
			return localOnly ? flattenToLocallyDefined(prop, objs, objType) : objs;
		}
		
		@Override
		public void set(MerlinData md, Collection<? extends ObjT> objs, PropT newVal) {
			// State is saved before filtering and writing so that a single restore covers every
			// object that changes.
			saveState(md, prop, objs, newVal);
			Collection<? extends ObjT> finalObjs = filterObjs(objs);
			for (ObjT obj: finalObjs) set(md, prop, obj, newVal);
		}

		@Override
		public Object get(MerlinData md, Collection<? extends ObjT> objs) {
			// Routing comparison through equal lets subclass overrides decide uniformity.
			BiPredicate<PropT, PropT> compare = (v1, v2) -> equal(md, v1, v2);
			Collection<? extends ObjT> finalObjs = filterObjs(objs);
			return getValue(md, finalObjs, obj -> get(md, prop, obj), compare);
		}
		
	}
	
	public static class DefProp<PropT> extends TypedDefProp<ICompElement, PropT> {

		public DefProp(Object prop) { this(prop, false); }
		public DefProp(Object prop, boolean localOnly) { super(prop, ICompElement.class, localOnly); }
		public DefProp(IPropertySet.Prop<PropT> prop) { this(prop, false); }
		public DefProp(IPropertySet.Prop<PropT> prop, boolean localOnly) { super(prop, ICompElement.class, localOnly); }
		
	}
	
	public static void setProperty(Object prop, Collection<? extends ICompElement> objs, Object newVal) {
		MerlinData md = Composite.getDomain(objs);
		// Uses the domain of the objects and a non-local-only property, so values are set on the
		// given objects as they are.
		new DefProp<>(prop).set(md, objs, newVal);
	}
	
	public static List<ICompElement> flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs) {
		return flattenToLocallyDefined(prop, objs, ICompElement.class);
	}
	
	public static <T extends ICompElement> List<T> flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs, Class<? extends T> objType) {
		// An element counts as locally defined when prop is among its getPropTypes(1).
		return flattenToAccepted(objs, obj -> obj.getPropTypes(1).contains(prop), objType);
	}
	
	public static <ObjT extends ICompElement> List<ObjT> flattenToAccepted(Collection<? extends ICompElement> objs, Predicate<? super ObjT> test, Class<? extends ObjT> objType) {
		List<ObjT> modObjs = new ArrayList<>();
		flattenToLocallyDefined(objs, test, modObjs, objType);
		return modObjs;
	}
	
	private static <ObjT extends ICompElement> void flattenToLocallyDefined(Collection<? extends ICompElement> objs, Predicate<? super ObjT> test, List<? super ObjT> result, Class<? extends ObjT> objType) {
		for (ICompElement obj: objs) {
			// An accepted element is collected and its children are not visited. Otherwise the
			// search descends into its ICompElement children, so a group without a local value
			// contributes whichever of its descendants have one.
			if (objType.isInstance(obj) && test.test(objType.cast(obj)))
				result.add(objType.cast(obj));
			else flattenToLocallyDefined(theUtil.filter(obj.getChildren(), ICompElement.class), test, result, objType);
		}
	}
	
	/**
	 * Exposes a derived value type over a base property. The conversions take the object as well,
	 * so the mapping can differ from one object to the next.
	 */
	public static class MappedProp<ObjT extends ICompElement, PropT, BaseT> implements IObjectProp<ObjT, PropT> {
		
		public final IObjectProp<ObjT, BaseT> wrappedProp;
		public final BiFunction<? super ObjT, ? super BaseT, ? extends PropT> fromBase;
		public final BiFunction<? super ObjT, ? super PropT, ? extends BaseT> toBase;
		
		public MappedProp(IObjectProp<ObjT, BaseT> prop,
			BiFunction<? super ObjT, ? super BaseT, ? extends PropT> fromBase,
			BiFunction<? super ObjT, ? super PropT, ? extends BaseT> toBase)
		{
			this.wrappedProp = prop;
			this.fromBase = fromBase;
			this.toBase = toBase;
		}

		@Override
		public Collection<? extends ObjT> filterObjs(Collection<? extends ObjT> objs) {
			return wrappedProp.filterObjs(objs);
		}

		@Override
		public void set(MerlinData md, Collection<? extends ObjT> objs, PropT newVal) {
			// All per-object writes form one undo step. Each object is written separately because
			// toBase may give a different base value for each.
			Undo.begin(Intl.intl("Set Property"));
			for (ObjT obj: filterObjs(objs)) {
				BaseT wrapped = toBase.apply(obj, newVal);
				wrappedProp.set(md, List.of(obj), wrapped);
			}
			Undo.end(md);
		}

		@Override
		public Object get(MerlinData md, Collection<? extends ObjT> objs) {
			// Uniformity is judged on converted values, so distinct base values that map to equal
			// results still count as uniform.
			BiPredicate<? super PropT, ? super PropT> compare = (v1, v2) -> Objects.equals(v1, v2);
			return getValue(md, filterObjs(objs), obj -> {
				Object val = wrappedProp.get(md, List.of(obj));
				// Sentinel values pass through unconverted so fromBase only ever sees real base
				// values.
				if (val == Composite.NON_UNIFORM || val == Composite.NOT_SUPPORTED)
					return val;
				else return fromBase.apply(obj, (BaseT)val);
			}, compare);
		}
		
	}
	
	/**
	 * Empty input gives NOT_SUPPORTED. Objects that report NOT_SUPPORTED are skipped, and the
	 * first supported value becomes the reference. Any NON_UNIFORM value or mismatch with that
	 * reference returns NON_UNIFORM at once. For example, [NOT_SUPPORTED, 5, 5] gives 5 and [5, 7]
	 * gives NON_UNIFORM.
	 */
	private static <ObjT, T> Object getValue(MerlinData md, Collection<? extends ObjT> objs, Function<? super ObjT, Object> getValue, BiPredicate<? super T, ? super T> compare) {
		if (objs.isEmpty()) return ICompElement.NOT_SUPPORTED;
		Object val = ICompElement.NOT_SUPPORTED;
		for (ObjT obj: objs) {
			Object val2 = getValue.apply(obj);
			if (val2 == ICompElement.NON_UNIFORM) return ICompElement.NON_UNIFORM;
			else if (val2 == ICompElement.NOT_SUPPORTED) continue;
			else if (val == ICompElement.NOT_SUPPORTED) val = val2;
			else if (!compare.test((T)val, (T)val2)) return ICompElement.NON_UNIFORM;
		}
		return val;
	}

}
