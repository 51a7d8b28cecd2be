// Replacement for the maker's library interface thunderheadeng.util.stat.IUrnSampler (not served
// by any registry), written from its callers.
package thunderheadeng.util.stat;

/**
 * Draws a sequence of values from an urn, keeping state between draws so that the values drawn
 * follow the urn's mix (see IUrn.getSampler).
 */
public interface IUrnSampler<T> {
    /** @return the current sample: the last one drawn, or the first one if none was drawn yet. */
    T getCurrentSample();

    /** Draws the next sample, makes it the current one and returns it. */
    T sampleNext();
}
