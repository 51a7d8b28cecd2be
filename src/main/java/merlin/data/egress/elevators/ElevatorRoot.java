package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * The elevators of a model, loose or in elevator groups.
 */
public class ElevatorRoot extends GeomComposite<ICompElement> {
	static final long serialVersionUID = 1L;

	/**
	 * Admits loose elevators and call sets; call sets admit no groups themselves.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class, ElevatorGroup.class);

	public ElevatorRoot() {
		this(Intl.intl("Elevators"));
	}

	public ElevatorRoot(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	/**
	 * New groups here are elevator groups.
	 */
	@Override
	public Composite<?> newGroup(String name) {
		// A call set, which cannot nest.
		return new ElevatorGroup(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Elevator Group");
	}
}
