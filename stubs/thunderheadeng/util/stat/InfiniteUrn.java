// Replacement for the maker's library class thunderheadeng.util.stat.InfiniteUrn (not served by
// any registry), written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * An urn of infinitely many balls in fixed proportions: each value has a weight, and every draw
 * gives a value with probability weight / (sum of weights). Drawing never changes the
 * proportions. Immutable.
 */
public class InfiniteUrn<T> implements IUrn<T> {
    private static final long serialVersionUID = 1L;

    /** One value of the urn with its (not normalized) weight. */
    public static final class Entry<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        public final T val;
        public final double weight;

        public Entry(T val, double weight) {
            this.val = val;
            this.weight = weight;
        }

        @Override
        public String toString() {
            return val + "=" + weight;
        }
    }

    private final List<Entry<T>> d_entries;

    /** An urn in which each given value has the same weight (a value given twice, twice that). */
    @SafeVarargs
    public InfiniteUrn(T... vals) {
        Map<T, Double> weights = new LinkedHashMap<>();
        for (T val : vals)
            weights.merge(val, 1.0, Double::sum);
        d_entries = toEntries(weights);
    }

    /** An urn of the given values with the given weights (weights must not be negative). */
    public InfiniteUrn(Map<? extends T, Double> weights) {
        for (Double w : weights.values()) {
            if (w == null || w < 0 || w.isNaN() || w.isInfinite())
                throw new IllegalArgumentException("Invalid urn weight: " + w);
        }
        d_entries = toEntries(weights);
    }

    private static <T> List<Entry<T>> toEntries(Map<? extends T, Double> weights) {
        List<Entry<T>> entries = new ArrayList<>(weights.size());
        for (Map.Entry<? extends T, Double> e : weights.entrySet())
            entries.add(new Entry<>(e.getKey(), e.getValue()));
        return Collections.unmodifiableList(entries);
    }

    private double totalWeight() {
        double sum = 0;
        for (Entry<T> e : d_entries)
            sum += e.weight;
        return sum;
    }

    /**
     * Draws a value with probability proportional to its weight; null if the urn is empty. If
     * all weights are zero, the values are equally likely.
     */
    @Override
    public T getValue(Random rand) {
        if (d_entries.isEmpty())
            return null;
        double total = totalWeight();
        if (total <= 0)
            return d_entries.get(rand.nextInt(d_entries.size())).val;
        double r = rand.nextDouble() * total;
        for (Entry<T> e : d_entries) {
            r -= e.weight;
            if (r < 0)
                return e.val;
        }
        // Rounding left r at or slightly above zero: the last value of nonzero weight.
        for (int i = d_entries.size() - 1; i >= 0; --i) {
            if (d_entries.get(i).weight > 0)
                return d_entries.get(i).val;
        }
        return d_entries.get(d_entries.size() - 1).val;
    }

    /** @return each value with its weight divided by the sum of the weights. */
    @Override
    public Map<T, Double> getWeights() {
        Map<T, Double> weights = new LinkedHashMap<>();
        for (Entry<T> e : d_entries)
            weights.merge(e.val, e.weight, Double::sum);
        double total = totalWeight();
        if (total > 0)
            weights.replaceAll((v, w) -> w / total);
        else if (!weights.isEmpty()) {
            double share = 1.0 / weights.size();
            weights.replaceAll((v, w) -> share);
        }
        return weights;
    }

    /**
     * @return a sampler whose draws follow the weights closely: each draw is random, but only
     *         among the values drawn less often so far than their share asks for, so after n
     *         draws every value has been drawn n * share times, rounded up or down.
     */
    public IUrnSampler<T> getSampler(Random rand) {
        return new Sampler<>(getWeights(), rand);
    }

    /**
     * @return this urn if no value has a zero weight; otherwise an urn without the zero-weight
     *         values (or, if all weights are zero, the same values with equal weights).
     */
    public IUrn<T> fixZeroWeights() {
        Map<T, Double> kept = new LinkedHashMap<>();
        boolean hasZero = false;
        for (Entry<T> e : d_entries) {
            if (e.weight == 0)
                hasZero = true;
            else
                kept.merge(e.val, e.weight, Double::sum);
        }
        if (!hasZero)
            return this;
        if (kept.isEmpty()) {
            for (Entry<T> e : d_entries)
                kept.put(e.val, 1.0);
        }
        return new InfiniteUrn<>(kept);
    }

    /** Infinite urns are equal when they give the same values with the same shares. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        return obj instanceof InfiniteUrn<?> other && getWeights().equals(other.getWeights());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getWeights());
    }

    @Override
    public String toString() {
        return format2(String::valueOf);
    }

    /** Draws among the values that are behind their share, at random in proportion to the lag. */
    private static final class Sampler<T> implements IUrnSampler<T> {
        private final List<T> d_vals = new ArrayList<>();
        private final double[] d_shares;
        private final long[] d_counts;
        private final Random d_rand;
        private long d_drawn;
        private T d_current;
        private boolean d_started;

        Sampler(Map<T, Double> shares, Random rand) {
            d_vals.addAll(shares.keySet());
            d_shares = new double[d_vals.size()];
            int i = 0;
            for (Double s : shares.values())
                d_shares[i++] = s;
            d_counts = new long[d_vals.size()];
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
            int n = d_vals.size();
            if (n == 0) {
                d_current = null;
                return null;
            }
            // lag[i] = expected count after this draw - actual count; the lags add up to 1.
            double[] lag = new double[n];
            double sum = 0;
            for (int i = 0; i < n; ++i) {
                lag[i] = Math.max(0, (d_drawn + 1) * d_shares[i] - d_counts[i]);
                sum += lag[i];
            }
            int pick = -1;
            if (sum > 0) {
                double r = d_rand.nextDouble() * sum;
                for (int i = 0; i < n && pick < 0; ++i) {
                    if (lag[i] > 0) {
                        r -= lag[i];
                        if (r < 0)
                            pick = i;
                    }
                }
                if (pick < 0) {
                    for (int i = n - 1; i >= 0 && pick < 0; --i) {
                        if (lag[i] > 0)
                            pick = i;
                    }
                }
            } else
                pick = d_rand.nextInt(n);
            ++d_counts[pick];
            ++d_drawn;
            d_current = d_vals.get(pick);
            return d_current;
        }
    }
}
