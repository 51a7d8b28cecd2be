// Replacement for the maker's library class thunderheadeng.util.stat.UrnUtil (not served by any
// registry), written from its callers.
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** Helpers that make and convert urns. */
public final class UrnUtil {
    private UrnUtil() {
    }

    /** @return an urn drawing each key of the map with probability proportional to its weight. */
    public static <T> InfiniteUrn<T> newUrn(Map<? extends T, Double> weights) {
        return new InfiniteUrn<>(weights);
    }

    /**
     * @return the given urn as an infinite urn with the same shares (the urn itself if it is
     *         one already).
     */
    public static <T> InfiniteUrn<T> makeInfinite(IUrn<T> urn) {
        if (urn instanceof InfiniteUrn<T> infinite)
            return infinite;
        return new InfiniteUrn<>(urn.getWeights());
    }

    /**
     * @return an urn of exactly {@code numBalls} balls whose values follow the shares of the
     *         given urn as closely as whole numbers allow: each value gets floor(share * n) balls,
     *         and the balls left over go to the values with the largest remainders (the earlier
     *         value on a tie). The balls of one value lie together, in the urn's order.
     */
    public static <T> Urn<T> makeFinite(IUrn<T> urn, int numBalls) {
        Map<T, Double> shares = urn.getWeights();
        List<T> vals = new ArrayList<>(shares.keySet());
        int n = vals.size();
        if (n == 0 || numBalls <= 0)
            return new Urn<>(new ArrayList<T>());
        int[] counts = new int[n];
        double[] remainders = new double[n];
        int assigned = 0;
        for (int i = 0; i < n; ++i) {
            double exact = shares.get(vals.get(i)) * numBalls;
            counts[i] = (int) Math.floor(exact);
            remainders[i] = exact - counts[i];
            assigned += counts[i];
        }
        while (assigned < numBalls) {
            int best = 0;
            for (int i = 1; i < n; ++i) {
                if (remainders[i] > remainders[best])
                    best = i;
            }
            ++counts[best];
            remainders[best] = -1;
            ++assigned;
            // All remainders used up (only when rounding made the floors fall short): start over.
            boolean allUsed = true;
            for (double r : remainders)
                allUsed &= r < 0;
            if (allUsed) {
                for (int i = 0; i < n; ++i)
                    remainders[i] = shares.get(vals.get(i));
            }
        }
        List<T> balls = new ArrayList<>(numBalls);
        for (int i = 0; i < n; ++i) {
            for (int c = 0; c < counts[i]; ++c)
                balls.add(vals.get(i));
        }
        return new Urn<>(balls);
    }

    /**
     * @return the value of the urn with the largest share (the first such value on a tie), or
     *         null if the urn is empty.
     */
    public static <T> T getDominant(IUrn<T> urn) {
        T best = null;
        double bestShare = -1;
        for (Map.Entry<T, Double> e : urn.getWeights().entrySet()) {
            if (e.getValue() > bestShare) {
                best = e.getKey();
                bestShare = e.getValue();
            }
        }
        return best;
    }

    /** Formats shares as in IUrn.format2. */
    static <T> String format(Map<T, Double> shares, Function<? super T, String> valFormat) {
        if (shares.size() == 1)
            return valFormat.apply(shares.keySet().iterator().next());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<T, Double> e : shares.entrySet()) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(valFormat.apply(e.getKey())).append(" (").append(formatPercent(e.getValue() * 100)).append("%)");
        }
        return sb.toString();
    }

    private static String formatPercent(double pct) {
        String s = String.format(Locale.ROOT, "%.1f", pct);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }
}
