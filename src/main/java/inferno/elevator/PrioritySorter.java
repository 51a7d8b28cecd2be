package inferno.elevator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves floors in the order of a priority list; floors not in the list come after, lowest level
 * id first.
 */
class PrioritySorter implements IElevatorSorter {
    private static final long serialVersionUID = 1L;

    private final List<Integer> d_floors;

    PrioritySorter(List<Integer> floors) {
        // A copy, so later changes to the caller's list do not reorder the levels.
        d_floors = Collections.unmodifiableList(new ArrayList<>(floors));
    }

    private int rank(ElevatorLevel level) {
        // With a floor listed twice, its first position counts.
        int ix = d_floors.indexOf(level.levelId);
        // Unlisted floors share the last rank and fall back to level id order. E.g. list [5, 1]
        // gives 5, 1, 0, 2, 3, ...
        return ix < 0 ? Integer.MAX_VALUE : ix;
    }

    @Override
    public int compare(ElevatorLevel l1, ElevatorLevel l2) {
        int c = Integer.compare(rank(l1), rank(l2));
        return c != 0 ? c : Integer.compare(l1.levelId, l2.levelId);
    }

    @Override
    public List<Integer> getPriorityFloors() {
        return d_floors;
    }
}
