package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * The triggers root of a model: it holds the placed triggers and the trigger templates, each in
 * its own fixed group. New groups go into those two groups, not here.
 */
public class AttractorRootComp extends GeomComposite<ICompElement>
{
	static final long serialVersionUID = 1L;

	/**
	 * Only the two fixed group kinds may sit here; triggers themselves go into those groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(AttractorComp.class, AttractorTemplateComp.class);

	public AttractorRootComp(AttractorComp attractors, AttractorTemplateComp templates)
	{
		super(Intl.intl("Triggers"));
		add(attractors);
		add(templates);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// No group can be created at this level, so null is returned.
		return null;
	}
}
