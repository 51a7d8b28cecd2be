package merlin.data;

/**
 * An opacity value, 0 (clear) to 1 (opaque).
 */
public interface IOpacity
{
	/**
	 * Expected to be in 0 to 1, e.g. 0.5 for half opaque.
	 */
	public float getValue();
}
