// Replacement for the maker's library class thunderheadeng.util.ICyclicSurrogate (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.HashSet;

/**
 * A surrogate whose comparison may run into reference cycles (e.g. a team referring to agents that
 * refer back to the team). {@link #cyclicEquals} receives the set of object pairs already under
 * comparison and must compare nested values with {@link theUtil#equal(Object, Object, HashSet)}
 * (and the surrogate collection helpers), passing the set on; a pair met again is then taken as
 * equal instead of recursing forever.
 */
public interface ICyclicSurrogate extends ISurrogate {
    boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet);

    @Override
    default boolean surrogateEquals(Object comparable) {
        return theUtil.equal(this, comparable);
    }
}
