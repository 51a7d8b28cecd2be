// Replacement for the maker's library class thunderheadeng.geometry.search.ITest (not served by any registry), written from its callers.
package thunderheadeng.geometry.search;

/**
 * A search region for spatial searches: classifies the bounds (e.g. an AABox) of a search node or
 * object against the region.
 */
public interface ITest<T>
{
    Containment test(T bounds);
}
