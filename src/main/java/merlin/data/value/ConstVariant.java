package merlin.data.value;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * A value that does not change over time.
 */
public class ConstVariant<ValType> implements IVariant<ValType> {
	private static final long serialVersionUID = 1L;

	public final ValType value;

	/**
	 * The value may be null; equals and hashCode accept that.
	 */
	public ConstVariant(ValType value) {
		this.value = value;
	}

	@Override
	public ValType getInitialValue() {
		return value;
	}

	@Override
	public List<DiscreteVariant.Entry<ValType>> getDiscreteValues(boolean includeT0) {
		// There are no changes after time zero, so without the initial value the list is empty.
		if (!includeT0)
			return Collections.emptyList();
		return Collections.singletonList(new DiscreteVariant.Entry<>(new UnitDouble<>(0.0, SI.SECOND), value));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConstVariant<?> other && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return "ConstVariant[" + value + "]";
	}
}
