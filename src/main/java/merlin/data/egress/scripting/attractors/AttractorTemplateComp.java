package merlin.data.egress.scripting.attractors;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

/**
 * The trigger templates of a model, or a group of them. Templates are not placed in the model;
 * behavior actions create triggers from them.
 */
public class AttractorTemplateComp extends Composite<Attractor>
{
	static final long serialVersionUID = 1L;

	/**
	 * The opposite of the placed-trigger filter: only templates and nested template groups are
	 * accepted.
	 */
	private static final Predicate<ICompElement> s_filter =
			obj -> (obj instanceof Attractor && ((Attractor) obj).isTemplate()) || obj instanceof AttractorTemplateComp;

	public AttractorTemplateComp()
	{
		this(Intl.intl("Trigger Templates"));
	}

	public AttractorTemplateComp(String name)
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
		// New groups are of this class, so they keep to templates.
		return new AttractorTemplateComp(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Trigger Template Group");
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
