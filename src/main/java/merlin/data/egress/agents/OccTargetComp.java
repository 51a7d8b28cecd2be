package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * The occupant targets of a model, or a group of them.
 */
public class OccTargetComp extends GeomComposite<OccTarget> {
	static final long serialVersionUID = 1L;

	/**
	 * Admits targets and target groups, so groups can nest.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(OccTarget.class, OccTargetComp.class);

	public OccTargetComp() {
		this(Intl.intl("Occupant Targets"));
	}

	public OccTargetComp(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// New groups are of this class, so they take the same filter and can nest further.
		return new OccTargetComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Occupant Target Group");
	}
}
