// Replacement for the maker's library interface thunderheadeng.util.stat.IDistributedVal (not
// served by any registry), written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

/**
 * A value given by a probability distribution, e.g. an occupant's speed (a curve of UnitDouble)
 * or an occupant's profile (an urn of profiles).
 *
 * @param <T> the type of the sampled values
 */
public interface IDistributedVal<T> extends Serializable {
    /**
     * Draws one value. The result depends only on the random source, so a Random made from the
     * same seed gives the same value again.
     */
    T getValue(Random rand);

    /** @return whether every draw gives the same value. */
    default boolean isConstant() {
        return false;
    }
}
