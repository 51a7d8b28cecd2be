package merlin.data.animation;

import merlin.Intl;

/**
 * When an animation plays: while the occupant stands still, while it walks, or while it turns in
 * place.
 */
public enum AnimType
{
	IDLE(Intl.intl("Idle")),
	MOVE(Intl.intl("Move")),
	PIVOT(Intl.intl("Pivot"));

	/**
	 * A translated label for display.
	 */
	public final String displayName;

	private AnimType(String displayName)
	{
		this.displayName = displayName;
	}
}
