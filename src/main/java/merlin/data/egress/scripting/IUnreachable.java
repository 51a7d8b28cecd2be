package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/**
 * The finding that a destination cannot be reached; turns into an error report for the object
 * that wanted to go there.
 */
public interface IUnreachable
{
	/**
	 * @param source the object whose path cannot reach the destination
	 */
	public SimError getError(IMerlinObj source);
}
