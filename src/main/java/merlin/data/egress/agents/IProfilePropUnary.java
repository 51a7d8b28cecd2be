package merlin.data.egress.agents;

/**
 * An profile property for a single dynamic value
 * @param <T> the type of the value
 */
public interface IProfilePropUnary<T> extends IProfileProp<T, T> {
	
	/** The default behavior for a unary property is that the value is identity. */
	@Override
	default public T toProfileValue(T val) {
		return val;
	}
	
	/**
	 * A unary prop ignores the profile and both seeds and returns the base value as is.
	 */
	@Override
	default public T toOccValue(OccProfile profile, T baseVal, long profileSeed, long orientSeed) {
		return baseVal;
	}
}
