package merlin.data.animation;

import merlin.Intl;

/**
 * The direction an occupant moves (or turns, for pivot animations) relative to the way it faces.
 */
public enum AnimDirection
{
	FORWARD(Intl.intl("Forward")),
	BACKWARD(Intl.intl("Backward")),
	LEFT(Intl.intl("Left")),
	RIGHT(Intl.intl("Right"));

	/**
	 * A translated label for display.
	 */
	public final String displayName;

	private AnimDirection(String displayName)
	{
		this.displayName = displayName;
	}
}
