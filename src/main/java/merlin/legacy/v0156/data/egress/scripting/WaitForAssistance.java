package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;

/**
 * Wait-for-assistance action of files before 1.57, which had no wait mode; replaced on read by
 * the current {@link merlin.data.egress.scripting.WaitForAssistance} for the same teams (an empty
 * set still meaning any team).
 */
public class WaitForAssistance extends AMerlinObj {
	static final long serialVersionUID = 1L;

	private Set<AssistedEvacTeam> d_teams;

	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.scripting.WaitForAssistance wait = new merlin.data.egress.scripting.WaitForAssistance(
				d_teams != null ? d_teams : Collections.emptySet());
		// The results id carries over to the replacement.
		wait.setResultsId(getResultsId());
		return wait;
	}
}
