package merlin.treeview;

import merlin.EntryPointFactory;

/**
 * Helpers of the tree view.
 */
public class Util
{
	private Util()
	{
	}

	/** @return the tree view entry point of the object's class */
	@SuppressWarnings("unchecked")
	public static TVEntryPoint<Object> getEP(Object obj)
	{
		return (TVEntryPoint<Object>) EntryPointFactory.get(obj).tvEntryPoint;
	}
}
