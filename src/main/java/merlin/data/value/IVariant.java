package merlin.data.value;

import java.io.Serializable;
import java.util.List;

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
}
