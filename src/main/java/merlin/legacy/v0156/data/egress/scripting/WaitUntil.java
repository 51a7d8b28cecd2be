package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;
import merlin.data.egress.scripting.IWaitUntilSrc;

/**
 * Wait-until action of files before 1.57, which had no wait mode; replaced on read by the current
 * {@link merlin.data.egress.scripting.WaitUntil} with the same time source.
 */
public class WaitUntil extends AMerlinObj {
	static final long serialVersionUID = 1L;

	private IWaitUntilSrc d_time;

	private Object readResolve() throws ObjectStreamException {
		// The time source is handed over as read, null included.
		merlin.data.egress.scripting.WaitUntil wait = new merlin.data.egress.scripting.WaitUntil(d_time);
		// The results id carries over to the replacement.
		wait.setResultsId(getResultsId());
		return wait;
	}
}
