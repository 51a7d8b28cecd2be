package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merlin.data.value.DiscreteVariant;
import merlin.data.value.VariantUtil;

/**
 * Old open/closed state of an egress component: the state at the start and the scripted changes
 * after it. Replaced on read by a boolean variant over time that is true while the component is
 * open.
 */
public class EgressState implements Serializable {
	static final long serialVersionUID = 1L;

	private boolean d_open = true;
	private List<EgressScript.TimeBasedEvent> d_events;

	/**
	 * Field initializers do not run on deserialization, so the start state is set here first.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		d_open = true; // streams without the flag started open
		in.defaultReadObject();
	}

	private Object readResolve() throws ObjectStreamException {
		List<EgressScript.TimeBasedEvent> events = d_events != null ? d_events : Collections.emptyList();
		List<DiscreteVariant.Entry<Boolean>> entries = new ArrayList<>(events.size());
		for (EgressScript.TimeBasedEvent event : events) {
			// Events missing a time or a type are left out.
			if (event.getTime() == null || event.getType() == null)
				continue;
			// OPEN gives true and CLOSE gives false, matching a variant that is true while open.
			entries.add(new DiscreteVariant.Entry<>(event.getTime(), event.getType() == EgressScript.EventType.OPEN));
		}
		// an event at time 0 replaces the initial state
		return VariantUtil.newVariant(d_open, entries);
	}
}
