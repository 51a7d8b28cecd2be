package merlin.data.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * A value that starts at an initial value and changes at given times, keeping each value until
 * the next change.
 */
public class DiscreteVariant<ValType> implements IVariant<ValType> {
	private static final long serialVersionUID = 1L;

	public final ValType initVal;
	/**
	 * The changes after time zero, in time order.
	 */
	public final Entry<ValType>[] entries;

	@SafeVarargs
	public DiscreteVariant(ValType initVal, Entry<ValType>... entries) {
		// initVal may be null; equals and hashCode handle it.
		this.initVal = initVal;
		// Cloned so the caller's array keeps its own order and later writes to it do not reach
		// this variant.
		Entry<ValType>[] sorted = entries.clone();
		// stable: changes given for the same time keep their order
		Arrays.sort(sorted);
		this.entries = sorted;
	}

	@Override
	public ValType getInitialValue() {
		return initVal;
	}

	@Override
	public List<Entry<ValType>> getDiscreteValues(boolean includeT0) {
		// A fresh list on every call, sized for the initial entry plus all changes.
		List<Entry<ValType>> result = new ArrayList<>(entries.length + 1);
		if (includeT0)
			result.add(new Entry<>(new UnitDouble<>(0.0, SI.SECOND), initVal));
		result.addAll(Arrays.asList(entries));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DiscreteVariant<?> other && Objects.equals(initVal, other.initVal)
				&& Arrays.equals(entries, other.entries);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(initVal) + Arrays.hashCode(entries);
	}

	@Override
	public String toString() {
		return "DiscreteVariant[" + initVal + ", " + Arrays.toString(entries) + "]";
	}

	/**
	 * A value taking effect at a time; entries order by time.
	 */
	public static class Entry<ValType> implements Comparable<Entry<ValType>>, Serializable {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("rawtypes")
		public final UnitDouble t;
		public final ValType val;

		@SuppressWarnings("rawtypes")
		public Entry(UnitDouble t, ValType val) {
			this.t = Objects.requireNonNull(t, "t");
			this.val = val;
		}

		/**
		 * Orders by time only: two entries at the same time compare as equal even when their
		 * values differ, which lets the stable sort keep them in the given order.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(Entry<ValType> other) {
			return t.compareTo(other.t);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Entry<?> other && t.equals(other.t) && Objects.equals(val, other.val);
		}

		@Override
		public int hashCode() {
			return 31 * t.hashCode() + Objects.hashCode(val);
		}

		@Override
		public String toString() {
			return t + ": " + val;
		}
	}
}
