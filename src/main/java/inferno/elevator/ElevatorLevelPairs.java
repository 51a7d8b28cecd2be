package inferno.elevator;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The two decks of a double-deck elevator car: each lower level paired with the upper level served
 * at the same stop. Empty for single-deck elevators.
 */
public class ElevatorLevelPairs implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by identity. Each put writes both directions; a level paired again keeps its old entry
     * in the other map.
     */
    private final Map<ElevatorLevel, ElevatorLevel> d_upperOf = new IdentityHashMap<>();
    private final Map<ElevatorLevel, ElevatorLevel> d_lowerOf = new IdentityHashMap<>();

    public void put(ElevatorLevel lower, ElevatorLevel upper) {
        d_upperOf.put(lower, upper);
        d_lowerOf.put(upper, lower);
    }

    public boolean isUpperLevel(ElevatorLevel level) {
        // Null is never a level of either deck.
        return level != null && d_lowerOf.containsKey(level);
    }

    public boolean isLowerLevel(ElevatorLevel level) {
        return level != null && d_upperOf.containsKey(level);
    }

    /** @return the upper level paired with the given lower level, or null. */
    public ElevatorLevel getUpperLevel(ElevatorLevel lower) {
        return d_upperOf.get(lower);
    }

    /** @return the lower level paired with the given upper level, or null. */
    public ElevatorLevel getLowerLevel(ElevatorLevel upper) {
        return d_lowerOf.get(upper);
    }
}
