package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/**
 * Where a behavior action sends an occupant, as checked before a simulation: can it be reached,
 * and where does the occupant stand once there. Destinations that lead to the same place are
 * equal, so each check runs once.
 */
public interface IDestination
{
	/**
	 * @param source the component the occupant starts from
	 * @return what cannot be reached from source, or null when the destination can be reached
	 */
	public IUnreachable getUnreachable(IEgressComp source);

	/**
	 * The components an occupant may be in when it has arrived; the next action starts from them.
	 *
	 * @throws Exception when the destination is not a place in the model
	 */
	public Collection<? extends IEgressComp> getExitComponents() throws Exception;
}
