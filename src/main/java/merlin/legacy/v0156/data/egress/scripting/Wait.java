package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Wait action of files before 1.57, which had no wait mode; replaced on read by the current
 * {@link merlin.data.egress.scripting.Wait} for the same time, with the default mode.
 */
public class Wait extends AMerlinObj {
	static final long serialVersionUID = 1L;

	private IDistributedVal<UnitDouble> d_time;

	private Object readResolve() throws ObjectStreamException {
		// The time is passed as read, null included.
		merlin.data.egress.scripting.Wait wait = new merlin.data.egress.scripting.Wait(d_time);
		// The results id carries over, so the replacement keeps the old action's identity.
		wait.setResultsId(getResultsId());
		return wait;
	}
}
