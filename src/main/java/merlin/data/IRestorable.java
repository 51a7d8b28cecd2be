package merlin.data;

/**
 * An object whose state can be saved and later put back, as undo does.
 */
public interface IRestorable
{
	/**
	 * @return a snapshot of the current state, to be handed to {@link #restoreFrom(Object)} later.
	 *         Later changes to this object must not change the snapshot.
	 */
	public Object getRestoreObj();

	/**
	 * Puts back the state held by a snapshot from {@link #getRestoreObj()}; objects of other types
	 * are ignored.
	 */
	public void restoreFrom(Object obj);
}
