package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;

/**
 * Wait-until-end action of files before 1.57, which had no wait mode; replaced on read by the
 * current {@link merlin.data.egress.scripting.WaitUntilEnd}.
 */
public class WaitUntilEnd extends AMerlinObj {
	static final long serialVersionUID = 1L;

	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.scripting.WaitUntilEnd wait = new merlin.data.egress.scripting.WaitUntilEnd();
		// Only the results id carries state; the old action had no fields of its own.
		wait.setResultsId(getResultsId());
		return wait;
	}
}
