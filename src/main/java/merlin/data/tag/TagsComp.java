package merlin.data.tag;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * The model's list of tags. Tags are not grouped: the list holds {@link Tag}s only.
 */
public class TagsComp extends Composite<Tag>
{
	static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> s_filter = new TypeFilter(Tag.class);

	public TagsComp()
	{
		this(Intl.intl("Tags"));
	}

	public TagsComp(String name)
	{
		super(name);
	}

	/**
	 * Only Tag elements pass, so the list never holds groups.
	 */
	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	/**
	 * Null: tags are never grouped, so there is no group to create.
	 */
	@Override
	public Composite<?> newGroup(String name)
	{
		return null;
	}
}
