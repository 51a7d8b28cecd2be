// Replacement for the maker's library class thunderheadeng.util.ResultsIdGen (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Hands out the ids that tie model objects to their simulation results. Ids are non-negative
 * random longs (-1 means "no id"), so ids made independently, e.g. in copies of a model, do not
 * clash. A generator made from a seed gives the same ids every time.
 */
public class ResultsIdGen {
    /** The shared generator for new objects. */
    public static final ResultsIdGen INSTANCE = new ResultsIdGen(new SecureRandom());

    private final Random d_random;

    /** A generator whose ids follow from the seed. */
    public ResultsIdGen(long seed) {
        this(new Random(seed));
    }

    private ResultsIdGen(Random random) {
        d_random = random;
    }

    /** @return a new id (never negative). */
    public synchronized long nextId() {
        return d_random.nextLong() & Long.MAX_VALUE;
    }
}
