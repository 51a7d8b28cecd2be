// Replacement for the maker's library interface thunderheadeng.util.stat.IUrn (not served by any
// registry), written from its callers.
package thunderheadeng.util.stat;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * An urn: a discrete distribution over values (profiles, behaviors, avatars, flags, ...). Each
 * value has a weight; a draw gives a value with probability proportional to its weight. Urn is
 * an urn of a finite number of balls, InfiniteUrn one of weighted values whose proportions never
 * change.
 */
public interface IUrn<T> extends IDistributedVal<T> {
    /**
     * @return each distinct value with its share of the draws (the shares add up to 1), in the
     *         urn's order. The map is a new one that the caller may change.
     */
    Map<T, Double> getWeights();

    /** @return the distinct values, in the urn's order. */
    default Stream<T> stream() {
        return getWeights().keySet().stream();
    }

    /** Adds the distinct values of this urn to the given collection, and returns it. */
    default <C extends Collection<? super T>> C getUnique(C into) {
        into.addAll(getWeights().keySet());
        return into;
    }

    /**
     * @return a new collection of the given type (which needs a public no-argument constructor)
     *         holding the distinct values of this urn.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    default <C extends Collection> C getUnique(Class<C> type) {
        try {
            C coll = type.getDeclaredConstructor().newInstance();
            coll.addAll(getWeights().keySet());
            return coll;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException
                | NoSuchMethodException e) {
            throw new IllegalArgumentException("Cannot create a collection of type " + type.getName(), e);
        }
    }

    /** Runs the action on each distinct value of the urn, in the urn's order. */
    default void forEach(Consumer<? super T> action) {
        getWeights().keySet().forEach(action);
    }

    /** @return whether every draw gives the same value (the urn holds at most one value). */
    @Override
    default boolean isConstant() {
        return getWeights().size() <= 1;
    }

    /**
     * @return a short description: the formatted value alone when the urn holds one value,
     *         otherwise each value with its share, e.g. "Default (75%), Slow (25%)".
     */
    default String format2(Function<? super T, String> valFormat) {
        return UrnUtil.format(getWeights(), valFormat);
    }
}
