package merlin.legacy.v0116.data.egress.scripting;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.util.List;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Behavior of files before 1.17, which kept its actions in a list rather than as the members of a
 * group. Replaced on read by the current {@link merlin.data.egress.scripting.Behavior} with the
 * same name, initial delay, color and actions in the same order.
 */
public class Behavior extends NamedMerlinObj {
	static final long serialVersionUID = 1L;

	private List<IBehaviorAction> d_actions;
	private IDistributedVal<UnitDouble> d_initialDelay;
	private Color d_color;

	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.scripting.Behavior behavior = d_initialDelay != null
				? new merlin.data.egress.scripting.Behavior(getName(), d_initialDelay)
				: new merlin.data.egress.scripting.Behavior(getName());
		// Actions are added one by one in list order, which keeps their order; a null list gives a
		// behavior without actions.
		if (d_actions != null) {
			for (IBehaviorAction action : d_actions) {
				behavior.add(action);
			}
		}
		// A null color leaves the new behavior's own color.
		if (d_color != null)
			behavior.setColor(d_color);
		// The results id carries over, so the replacement keeps the old behavior's identity.
		behavior.setResultsId(getResultsId());
		return behavior;
	}
}
