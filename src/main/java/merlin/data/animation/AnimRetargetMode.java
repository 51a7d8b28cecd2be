package merlin.data.animation;

import merlin.Intl;

/**
 * How an animation made for one skeleton is fitted to the occupants' avatars.
 */
public enum AnimRetargetMode
{
	/** The animation's own file holds the base pose of its skeleton. */
	SELF(Intl.intl("Self")),
	/** The base pose is read from the separate base pose file. */
	BASE_POSE(Intl.intl("Base Pose File")),
	/** The animation is played on the avatars as it is. */
	NONE(Intl.intl("None"));

	/**
	 * A translated label for display.
	 */
	public final String displayName;

	private AnimRetargetMode(String displayName)
	{
		this.displayName = displayName;
	}
}
