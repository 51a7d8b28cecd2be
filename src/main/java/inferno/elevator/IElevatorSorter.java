package inferno.elevator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the levels of an elevator by the priority they are served in: the first is served first.
 */
public interface IElevatorSorter extends Comparator<ElevatorLevel>, Serializable {

    /** @return the ids of the floors given priority, highest first (empty if none are). */
    List<Integer> getPriorityFloors();
}
