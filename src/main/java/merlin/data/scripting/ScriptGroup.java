package merlin.data.scripting;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * The model's group of custom scripts ({@link ScriptObj}), which the simulator runs.
 */
public class ScriptGroup extends Composite<ScriptObj>
{
	static final long serialVersionUID = 1L;

	/**
	 * Accepts scripts and nested script groups only.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(ScriptObj.class, ScriptGroup.class);

	public ScriptGroup(String name)
	{
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// New groups are of this class, so they keep to scripts.
		return new ScriptGroup(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Script Group");
	}
}
