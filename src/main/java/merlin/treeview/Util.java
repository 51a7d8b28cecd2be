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
	public static TVEntryPoint<Object> getEP(Object obj)
	{
		// The entry point is found through the factory from the object.
		return EntryPointFactory.get(obj).tvEntryPoint;
	}
}
