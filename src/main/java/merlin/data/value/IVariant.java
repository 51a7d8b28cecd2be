package merlin.data.value;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A value that may change during a simulation at given times, e.g. a door that closes after
 * 60 s. Saved with the model.
 */
public interface IVariant<ValType> extends Serializable {
	/**
	 * The value at time zero.
	 */
	ValType getInitialValue();

	/**
	 * The values with the times they take effect, in time order; with includeT0 the list starts
	 * with the initial value at time zero.
	 */
	List<DiscreteVariant.Entry<ValType>> getDiscreteValues(boolean includeT0);

	/**
	 * @return true when the value is val at all times: initially and after every change
	 */
	default boolean isAlways(ValType val) {
		// Includes time zero, so the initial value is checked too; a null val matches only null
		// values.
		return getDiscreteValues(true).stream().allMatch(e -> Objects.equals(e.val, val));
	}
}
