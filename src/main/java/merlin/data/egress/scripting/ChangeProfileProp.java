/*
 * Describes an action that sets one OccProfile property, an IProfileProp, to a chosen value. It
 * has two slots: PROFILE_PROP is written only by the constructor, readObject and restoreFrom
 * because set refuses it, and VALUE holds the new value. The generic property API treats the
 * chosen profile property itself as an alias for VALUE. Formatting, cloning and dependency
 * discovery of VALUE are all delegated to the chosen profile property. readObject converts a
 * stored PROFILE_PROP entry that is not a Prop into the matching OccProfile property after
 * deserialization.
 */
package merlin.data.egress.scripting;

import inferno.sim.OccProfileSim;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class ChangeProfileProp<ValT> extends NamedMerlinObj implements IBehaviorAction, ICyclicSurrogate, IDirectDependent<MerlinData> {

	private static final long serialVersionUID = 1L;

	/**
	 * Predicate that tests whether an IProfileProp can be changed by a ChangeProfileProp action.
	 */
	public static final Predicate<IProfileProp<?, ?>> PROP_FILTER = nprop -> {
		// Acceptance needs a non-empty group display name, a value editor and a Prop instance
		// whose key maps in OccProfileSim.PROFILE_PROPS_MAP to an IOccProp reporting canApply;
		// failing any step returns false.
		if (nprop.getGroupDisplayName().isEmpty() || nprop.getValEditorSupplier() == null)
			return false;
		if (!(nprop instanceof IPropertySet.Prop))
			return false;
		var prop = nprop.asProp();
		var simProp = OccProfileSim.PROFILE_PROPS_MAP.get(prop.key);
		if (!(simProp instanceof OccProfileSim.IOccProp))
			return false;
		var simOccProp = (OccProfileSim.IOccProp<?>)simProp;
		return simOccProp.canApply();
	};

	private static DisplayProps.Builder<IProfileProp<?, ?>> buildWildcardProp(Object key, IProfileProp<?, ?> defVal, String name, String desc) {
		// The raw IProfileProp.class is passed to buildGeneric so the wildcard-typed builder
		// compiles.
		return DisplayProps.buildGeneric(key, IProfileProp.class, defVal, name, desc);
	}

	/**
	 * The default is the first OccProfile property, in stream order, that passes PROP_FILTER, or
	 * null if none passes.
	 */
	public static final DisplayProp<IProfileProp<?, ?>> PROFILE_PROP = buildWildcardProp(183994674
		, OccProfile.streamProfileProps().filter(PROP_FILTER).findFirst().orElse(null)
		, Intl.intl("Property")
		, "")
			.attrFormatValue(prop -> prop.getDisplayName())
			.attrToProp();

	public static final DisplayProp<Object> VALUE = DisplayProps.build(Integer.valueOf(1263603)
		, Object.class
		, null
		, Intl.intl("Property Value")
		, "")
			.attrMarkScenarioSupported()
			.attrFormatValue((obj, val) -> {
				// Inside a ChangeProfileProp the value is formatted by the chosen profile
				// property, so it reads as it does on a profile; elsewhere it falls back to
				// toString, or an empty string for null.
				if (obj instanceof ChangeProfileProp) {
					var cpp = (ChangeProfileProp<?>)obj;
					var prop = cpp.getProp();
					return ((IDisplayProp) prop).formatValue(obj, val);
				} else {
					return val != null ? val.toString() : "";
				}
			})
			.attrToProp();

	public static final PropertyDefs<ChangeProfileProp> PROP_TYPES = new PropertyDefs<>(ChangeProfileProp.class,
		List.of(),
		NAME,
		PROFILE_PROP,
		VALUE);

	static {
		// VALUE depends on whatever the chosen profile property streams, so getProp must not be
		// null here.
		PROP_TYPES.registerDependencyStream(VALUE, obj -> {
			var prop = obj.getProp();
			return prop.streamDependencies();
		});
	}

	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeProfileProp.class);

	private PropertySet d_props = new PropertySet();

	public ChangeProfileProp(IProfileProp<?, ValT> prop, ValT value) {
		// PROFILE_PROP bypasses set, which refuses it; VALUE goes through set so a differing value
		// fires changedEvt.
		d_props.setIfNotDefault(PROFILE_PROP, prop);
		set(VALUE, value);
	}

	private void readObject(ObjectInputStream iis) throws ClassNotFoundException, IOException {
		iis.defaultReadObject();

		// fix if this is an old version
		IPropertySet.Prop<Object> tprop = new IPropertySet.Prop<>(PROFILE_PROP.key, null);
		// The raw entry under PROFILE_PROP's key is read through an untyped Prop so a stored value
		// of any type can be inspected.
		var storedProp = d_props.get(tprop);
		if (!(storedProp instanceof IPropertySet.Prop)) {
			// A non-Prop entry is removed, then looked up in OccProfile.ALL_PROPS and stored again
			// as the matching profile property; a null entry is just removed, and an unmatched one
			// trips the assert and leaves PROFILE_PROP unset.
			d_props.remove(tprop);
			if (storedProp != null) {
				@SuppressWarnings("unchecked")
				var prop = (IProfileProp<?, Object>)OccProfile.ALL_PROPS.getProp(storedProp);
				if (prop != null)
					d_props.setIfNotDefault(PROFILE_PROP, prop);
				else {
					assert false;
				}
			}
		}
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public Object clone() {
		// super.clone is shallow, so d_props is cloned and VALUE is replaced by the profile
		// property's cloneValue copy, keeping a mutable value out of both objects.
		var cpp = (ChangeProfileProp<?>)super.clone();
		cpp.d_props = d_props.clone();
		var prop = cpp.getProp();
		var val = ((IDisplayProp) prop).cloneValue(cpp.d_props.get(VALUE));
		cpp.d_props.setIfNotDefault(VALUE, val);
		return cpp;
	}

	public void restoreFrom(Object obj) {
		if (!(obj instanceof ChangeProfileProp))
			return;
		var changeProfile = (ChangeProfileProp<?>)obj;
		// Copies every prop, PROFILE_PROP included, straight into d_props while updates are
		// paused, so set's refusal and per-property events are bypassed.
		pauseUpdates();
		for (var prop : ALL_PROPS)
			d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));
		resumeUpdates();
	}

	@Override
	public void setName(String name) {}

	/**
	 * Names are generated procedurally from {@link #getName()}. Always returns false.
	 */
	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	@Override
	public String getName() {
		var prop = getProp();
		var nprop = (IDisplayProp)prop;
		// Example: a display name Speed with a formatted value 1.2 gives "Change <Speed> to 1.2";
		// a null or empty formatted value gives "Change <Speed>".
		var valueStr = nprop.formatValue(this, get(VALUE));
		if (valueStr == null || valueStr.isEmpty()) {
			return String.format(Intl.intl("Change <%s>"), nprop.getDisplayName());
		}
		else {
			return String.format(Intl.intl("Change <%s> to %s"), nprop.getDisplayName(), valueStr);
		}

	}

	@Override
	public PropertyDefs<ChangeProfileProp<ValT>> getAllLocalProperties() {
		// The double cast through Object bridges the raw static PROP_TYPES to the parameterized
		// return type.
		return (PropertyDefs<ChangeProfileProp<ValT>>)(Object)PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// The identity check against getProp lets editors that address the profile property
		// directly read and write VALUE.
		if (property == NAME)
			setName((String)value);
		// the profile property itself stands for the value
		else if (getProp() == property)
			setProperty(VALUE, value);
		else if (property instanceof IPropertySet.Prop)
			set((IPropertySet.Prop<T>)property, value);
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NAME)
			return getName();
		// the profile property itself stands for the value
		else if (getProp() == property)
			return getProperty(VALUE);
		else if (property instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop)property);
		return ICompElement.NOT_SUPPORTED;
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		// With assertions disabled the call simply returns, so PROFILE_PROP stays as constructed.
		if (prop == PROFILE_PROP) {
			// can't change prop
			assert false;
			return;
		}
		// Only a differing value is stored and announced through changedEvt.
		if (!Objects.equals(getProp(prop), value)) {
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}

	public <T> T get(IPropertySet.Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	public IProfileProp<?, ?> getProp() {
		return get(PROFILE_PROP);
	}

	public Object getValue() {
		return get(VALUE);
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this)
			return true;
		if (comparable != null && getClass() == comparable.getClass()) {
			var comparableBehavior = (ChangeProfileProp<?>)comparable;
			// The profile properties must be the same instance, while the values are compared with
			// theUtil.equal using comparedSet for cycle tracking.
			return getProp() == comparableBehavior.getProp() && theUtil.equal(get(VALUE), comparableBehavior.get(VALUE), comparedSet);
		}
		return false;
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		PROP_TYPES.takeDepSnapshot(this, deps);
	}

	public Optional<IProfileProp> getProfileProp() {
		var prop = getProp();
		// A missing profile property yields an empty Optional rather than null.
		return Optional.ofNullable(prop);
	}
}
