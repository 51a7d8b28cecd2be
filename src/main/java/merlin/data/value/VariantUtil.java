/*
 * Builds and inspects time-varying values. It chooses a constant variant when nothing changes
 * after time zero and a discrete variant otherwise. Entries are copied and sorted before use, and
 * an entry at exactly zero seconds replaces the given initial value, so callers may pass the start
 * value either separately or as an entry. The describe methods render a short localized summary
 * that shows only the constant value or the starting value.
 */
package merlin.data.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import merlin.Intl;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

public class VariantUtil {

	public static <ValType> IVariant<ValType> newVariant(List<DiscreteVariant.Entry<ValType>> vals) {
		// Precondition: the first entry is at zero seconds and becomes the initial value. For
		// example, entries 0s=a and 10s=b give initial value a and a single change at 10s.
		assert vals.size() >= 1 && vals.get(0).t.getValue(SI.SECOND) == 0.0;
		ValType initVal = vals.get(0).val;
		if (vals.size() == 1)
			return newVariant(initVal);
		List<DiscreteVariant.Entry<ValType>> entries = new ArrayList<>(vals);
		entries.remove(0);
		return newVariant(initVal, entries);
	}

	public static <ValType> IVariant<ValType> newVariant(ValType initVal, DiscreteVariant.Entry<ValType>... vals) {
		return newVariant(initVal, Arrays.asList(vals));
	}

	public static <ValType> IVariant<ValType> newVariant(ValType initVal, List<DiscreteVariant.Entry<ValType>> vals) {
		vals = new ArrayList<>(vals);
		// The caller's list is copied before sorting, so it is never reordered. Ordering follows
		// the entries' own compareTo.
		Collections.sort(vals);
		// Only the first sorted entry is checked. If it is at zero seconds, it overrides initVal
		// and is removed from the change list.
		if (!vals.isEmpty() && vals.get(0).t.equals(new UnitDouble(0.0, SI.SECOND))) {
			initVal = vals.get(0).val;
			vals = vals.subList(1, vals.size());
		}
		if (vals.isEmpty())
			return new ConstVariant<ValType>(initVal);
		else {
			return new DiscreteVariant<ValType>(initVal, vals.toArray(new DiscreteVariant.Entry[vals.size()]));
		}
	}

	public static <ValType> ValType getInitialValue(IVariant<ValType> var) {
		return var.getInitialValue();
	}

	public static <ValType> IVariant<ValType> setInitialValue(IVariant<ValType> var, ValType initVal) {
		// For a discrete variant the existing change entries are kept and only the start value is
		// swapped. Any other variant kind returns null when assertions are off.
		if (var instanceof ConstVariant)
			return newVariant(initVal);
		else if (var instanceof DiscreteVariant)
			return newVariant(initVal, ((DiscreteVariant<ValType>)var).entries);
		else {
			assert false;
			return null;
		}
	}


	public static <ValType> List<DiscreteVariant.Entry<ValType>> getDiscreteValues(IVariant<ValType> var, boolean includeT0) {
		return var.getDiscreteValues(includeT0);
	}

	public static String describeUDVariant(IVariant<UnitDouble> variant, IUnitSrc unitType) {
		return describeVariant(variant, (v) -> MerlinUtil.format(v, unitType));
	}

	public static <T> String describeVariant(IVariant<T> variant, Function<T, String> formatVal) {
		if (variant instanceof ConstVariant<T>) {
			ConstVariant<T> cvar = (ConstVariant<T>) variant;
			// A constant shows its single value, while a discrete variant shows only its starting
			// value followed by an ellipsis. Any other variant kind gives an empty string.
			return String.format(Intl.intl("Always %s"), formatVal.apply(cvar.value));
		} else if (variant instanceof DiscreteVariant<T>) {
			DiscreteVariant<T> dvar = (DiscreteVariant<T>) variant;
			return String.format(Intl.intl("t(0) = %s, ..."), formatVal.apply(dvar.initVal));
		} else
			return "";

	}


}
