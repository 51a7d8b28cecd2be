package merlin.data.egress.blockages;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * The obstacles of a model, or a group of them.
 */
public class EgressBlockageComp extends GeomComposite<EgressBlockage> {
	static final long serialVersionUID = 1L;

	/**
	 * Admits obstacles and obstacle groups, so groups can nest.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(EgressBlockage.class, EgressBlockageComp.class);

	public EgressBlockageComp() {
		this(Intl.intl("Obstacles"));
	}

	public EgressBlockageComp(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// New groups are of this class, so they take the same filter.
		return new EgressBlockageComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Obstacle Group");
	}
}
