// Replacement for the maker's library class thunderheadeng.util.stat.Urn (not served by any
// registry), written from its callers.
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An urn holding a finite number of balls, each ball a value; a value may be on several balls.
 * A single draw (getValue) picks a ball at random and puts it back; a sampler draws balls
 * without putting them back, so that a sequence of as many draws as there are balls gives every
 * ball exactly once. Immutable.
 */
public class Urn<T> implements IUrn<T> {
    private static final long serialVersionUID = 1L;

    private final List<T> d_balls;

    /** An urn of the given balls, in order (e.g. one ball per value). */
    @SafeVarargs
    public Urn(T... balls) {
        this(Arrays.asList(balls));
    }

    /** An urn of the given balls, in the collection's order. */
    public Urn(Collection<? extends T> balls) {
        d_balls = Collections.unmodifiableList(new ArrayList<>(balls));
    }

    /** @return all balls, in order, a value once for each ball holding it. */
    public List<T> getValues() {
        return d_balls;
    }

    /** @return an urn of the same balls in a random order. */
    public Urn<T> shuffleRandomly(Random rand) {
        List<T> balls = new ArrayList<>(d_balls);
        Collections.shuffle(balls, rand);
        return new Urn<>(balls);
    }

    /** Draws a ball at random (every ball equally likely); null if the urn is empty. */
    @Override
    public T getValue(Random rand) {
        if (d_balls.isEmpty())
            return null;
        return d_balls.get(rand.nextInt(d_balls.size()));
    }

    /** @return each distinct value with the fraction of the balls holding it. */
    @Override
    public Map<T, Double> getWeights() {
        Map<T, Double> weights = new LinkedHashMap<>();
        for (T ball : d_balls)
            weights.merge(ball, 1.0, Double::sum);
        double n = d_balls.size();
        weights.replaceAll((v, c) -> c / n);
        return weights;
    }

    /**
     * @return a sampler drawing balls without putting them back; once the urn is empty it is
     *         filled again with all balls.
     */
    public IUrnSampler<T> getSampler(Random rand) {
        return new Sampler<>(d_balls, rand);
    }

    /** Urns are equal when they hold the same values on the same number of balls. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Urn<?> other) || other.d_balls.size() != d_balls.size())
            return false;
        return counts(d_balls).equals(counts(other.d_balls));
    }

    @Override
    public int hashCode() {
        return counts(d_balls).hashCode();
    }

    private static <V> Map<V, Integer> counts(List<V> balls) {
        Map<V, Integer> counts = new LinkedHashMap<>();
        for (V ball : balls)
            counts.merge(ball, 1, Integer::sum);
        return counts;
    }

    @Override
    public String toString() {
        return format2(String::valueOf);
    }

    /** Draws balls without replacement, refilling the urn when it runs out. */
    private static final class Sampler<T> implements IUrnSampler<T> {
        private final List<T> d_all;
        private final Random d_rand;
        private final List<T> d_left = new ArrayList<>();
        private T d_current;
        private boolean d_started;

        Sampler(List<T> balls, Random rand) {
            d_all = balls;
            d_rand = rand;
        }

        @Override
        public T getCurrentSample() {
            if (!d_started)
                sampleNext();
            return d_current;
        }

        @Override
        public T sampleNext() {
            d_started = true;
            if (d_all.isEmpty()) {
                d_current = null;
                return null;
            }
            if (d_left.isEmpty())
                d_left.addAll(d_all);
            // Swap-remove a random ball: O(1) per draw.
            int ix = d_rand.nextInt(d_left.size());
            int last = d_left.size() - 1;
            d_current = d_left.get(ix);
            d_left.set(ix, d_left.get(last));
            d_left.remove(last);
            return d_current;
        }
    }
}
