package merlin.data;

import java.util.Optional;
import java.util.Set;

import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.util.MerlinUtil;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;

public interface ICompElement extends INamed, IMerlinObj {
	/**
	 * Sentinel values compared by identity (==). NON_UNIFORM means the children disagree on a
	 * value; NOT_SUPPORTED means no element supports the property.
	 */
	Object NON_UNIFORM = new Object();
	Object NOT_SUPPORTED = new Object();

	/**
	 * Bit flags for getPropTypes that can be combined.
	 */
	int OPT_LOCAL_ONLY = 1;
	int OPT_INTERSECTION = 1 << 1;

	/**
	 * Indicates whether this ICompElement is intended to have it's supported properties controlled through {@link #getSupportedScenarioProps(PropertyDefs.ScenarioProps)}. If this returns true, then {@link #getSupportedScenarioProps(PropertyDefs.ScenarioProps)} will supply the
	 * properties that are supported for use in scenarios. Otherwise, all properties supported by this compElement will be treated as allowed within scenarios.
	 *
	 * Intended to be overridden by subclasses that wish to utilize scenarios. By default, it just returns true.
	 */
	default boolean getScenariosSupported() {
		return true;
	}

	/**
	 * Get list of props that are supported for use in scenarios by this object, if such restrictions are enabled. If {@link #getScenariosSupported()} returns false, an empty list is returned.
	 */
	default Set<IDisplayProp<?>> getSupportedScenarioProps(PropertyDefs.ScenarioProps filter) {
		if (!getScenariosSupported()) {
			return Set.of();
		}
		return (Set) getAllLocalProperties().getScenarioProps(filter);
	}

	Set<Object> getPropTypes(int options);

	PropertyDefs<? extends ICompElement> getAllLocalProperties();

	default boolean isSupportedLocally(Object prop) {
		return getAllLocalProperties().contains(prop);
	}

	default <T> boolean isWrapperProp(Object prop) {
		return getAllLocalProperties().isWrapperProp(prop);
	}

	<T> void setProperty(Object property, T value);

	Object getProperty(Object property);

	/**
	 * Maps both sentinels and a null value to Nullable.getNull().val.
	 */
	default <T> T getSupportedValue(IPropertySet.Prop<T> prop) {
		return getNullableProp(prop).orElse(Nullable.getNull()).val;
	}

	/**
	 * Both sentinels and a null value give an empty Optional. Use getNullableProp to tell a null
	 * value apart from a missing one.
	 */
	default <T> Optional<T> getProp(IPropertySet.Prop<T> prop) {
		Object val = getProperty(prop);
		return val == NON_UNIFORM || val == NOT_SUPPORTED ? Optional.empty() : Optional.ofNullable((T) val);
	}

	default <T> Optional<Nullable<T>> getNullableProp(IPropertySet.Prop<T> prop) {
		Object val = getProperty(prop);
		return val == NON_UNIFORM || val == NOT_SUPPORTED ? Optional.empty() : Optional.of(Nullable.of((T) val));
	}

	default <T> void setProp(IPropertySet.Prop<T> prop, T val) {
		this.setProperty(prop, val);
	}

	/**
	 * Sets the value; an element that keeps only the values differing from the defaults drops the
	 * property instead when the value equals its default.
	 */
	default <T> void setIfNotDefault(IPropertySet.Prop<T> prop, T value) {
		setProp(prop, value);
	}

	/**
	 * Override part of the default INamed implementation to only allow non-root levels to be renamed.
	 * 
	 * @see merlin.data.INamed#isSetNameSupported()
	 */
	@Override
	default boolean isSetNameSupported() {
		return MerlinUtil.isNonRoot(this);
	}

	default void notifyProxyAdded(Proxy<? extends ICompElement> proxy) {
		assert proxy.getObj() == this;
	}

	default void notifyProxyRemoved(Proxy<? extends ICompElement> proxy) {
		assert proxy.getObj() == this;
	}
}
