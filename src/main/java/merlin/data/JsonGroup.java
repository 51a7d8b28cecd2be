package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.TypeFilter;

/**
 * The model's group of JSON texts ({@link JsonObj}) passed on to the simulator as they are.
 */
public class JsonGroup extends Composite<JsonObj>
{
	static final long serialVersionUID = 1L;

	/**
	 * Accepts only JsonObj and JsonGroup, so JSON texts and their subgroups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(JsonObj.class, JsonGroup.class);

	public JsonGroup(String name)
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
		// Subgroups are JsonGroups, which the filter accepts.
		return new JsonGroup(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("JSON Group");
	}
}
