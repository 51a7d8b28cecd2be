package merlin.data.egress.scripting;

import merlin.data.ICompElement;
import merlin.data.IRestorable;

import thunderheadeng.util.ISurrogate;

/**
 * One step of a {@link Behavior}: go somewhere, wait, change something about the occupant, and so
 * on. The steps of a behavior run in order.
 */
public interface IBehaviorAction extends ICompElement, IRestorable, ISurrogate
{
	/**
	 * Whether this action may only be the last action of a behavior, as actions that end the
	 * behavior's travel are.
	 */
	public boolean mustBeLast();

	/**
	 * Whether the occupant's behavior ends with this action (for example by leaving through an exit
	 * or being removed), so no action can follow.
	 */
	public boolean isTerminal();

	/**
	 * Whether the action takes effect at once, without using simulation time.
	 */
	public boolean isImmediate();
}
