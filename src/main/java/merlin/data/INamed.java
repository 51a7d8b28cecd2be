package merlin.data;

/**
 * An object with a user-visible name.
 */
public interface INamed
{
	public String getName();

	public void setName(String name);

	/**
	 * Whether {@link #setName(String)} changes the name; objects whose name is derived return
	 * false.
	 */
	public default boolean isSetNameSupported()
	{
		// Returns true unless an implementation overrides it.
		return true;
	}
}
