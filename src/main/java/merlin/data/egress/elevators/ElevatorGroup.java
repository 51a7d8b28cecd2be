package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * A call set: elevators that answer the same calls. It holds only elevators, and only the
 * elevators root holds groups.
 */
public class ElevatorGroup extends GeomComposite<Elevator> {
	static final long serialVersionUID = 1L;

	/**
	 * Admits elevators only, so a group can hold no other group.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class);

	public ElevatorGroup(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	/**
	 * Groups do not nest.
	 */
	@Override
	public Composite<?> newGroup(String name) {
		// Null means no group can be made inside a call set.
		return null;
	}
}
