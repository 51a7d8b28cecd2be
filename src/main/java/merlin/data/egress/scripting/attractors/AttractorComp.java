package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

/**
 * The placed triggers of a model, or a group of them; trigger templates live in
 * {@link AttractorTemplateComp}.
 */
public class AttractorComp extends GeomComposite<Attractor>
{
	static final long serialVersionUID = 1L;

	/**
	 * Only placed triggers and nested groups of this class are accepted; a template is refused
	 * even though it is an Attractor.
	 */
	private static final Predicate<ICompElement> s_filter =
			obj -> (obj instanceof Attractor && !((Attractor) obj).isTemplate()) || obj instanceof AttractorComp;

	public AttractorComp()
	{
		this(Intl.intl("Placed Triggers"));
	}

	public AttractorComp(String name)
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
		// New groups are of this class, so they apply the same filter.
		return new AttractorComp(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Trigger Group");
	}

	/**
	 * The top group, which sits directly in the triggers root, keeps its name.
	 */
	@Override
	public boolean isSetNameSupported()
	{
		// The parent check comes first, so the top group is refused whatever the super class
		// allows.
		return !(getParent() instanceof AttractorRootComp) && super.isSetNameSupported();
	}
}
