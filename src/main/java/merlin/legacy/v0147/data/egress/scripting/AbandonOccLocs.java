package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;
import merlin.data.egress.scripting.AbandonOccTargets;

import thunderheadeng.util.PropertySet;

/**
 * Behavior action of files before 1.48 that abandons reserved occupant locations (now occupant
 * targets); replaced on read by the equal {@link AbandonOccTargets}.
 */
public class AbandonOccLocs extends AMerlinObj {
	static final long serialVersionUID = 1L;

	/**
	 * Which locations are abandoned; stored under the key of {@link AbandonOccTargets#WHICH}.
	 */
	public static enum Which {
		MOST_RECENT, ALL;
	}

	private PropertySet d_props;

	private Object readResolve() throws ObjectStreamException {
		AbandonOccTargets action = new AbandonOccTargets();
		if (d_props != null && d_props.isDefined(AbandonOccTargets.WHICH)) {
			// The old enum value is read under the current key, then matched by constant name.
			Object which = d_props.get((thunderheadeng.util.IPropertySet.Prop<?>) AbandonOccTargets.WHICH);
			// A non-enum value leaves WHICH unset; a name missing from the current enum makes
			// valueOf throw.
			if (which instanceof Enum)
				action.set(AbandonOccTargets.WHICH, AbandonOccTargets.Which.valueOf(((Enum<?>) which).name()));
		}
		action.setResultsId(getResultsId());
		return action;
	}
}
