package merlin.data.animation;

import merlin.Intl;

/**
 * How an idle animation is started and looped.
 */
public enum IdlePlayback
{
	/** Each occupant starts the loop at a random frame, so neighbours do not move in step. */
	RANDOMIZE(Intl.intl("Randomize")),
	/** Every occupant starts the loop at the first frame. */
	LOOP(Intl.intl("Loop"));

	/**
	 * The label shown for this choice, fixed when the enum loads.
	 */
	public final String displayName;

	private IdlePlayback(String displayName)
	{
		this.displayName = displayName;
	}
}
