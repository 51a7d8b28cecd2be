// Replacement for the maker's library class thunderheadeng.dependencies.DLink (not served by any registry), written from its callers.
package thunderheadeng.dependencies;

/**
 * Kind of reference a dependent object holds to the object it depends on. Deletion, copy/paste and
 * reference listings decide by it what happens to the dependent when its target goes away.
 */
public enum DLink
{
    /** The dependent can live without the target: the reference is removed or replaced. */
    WEAK,
    /** The dependent needs the target: it must get a replacement or be deleted with the target. */
    STRONG,
    /** The dependent lies inside the target (an occupant in a room) and goes away with it. */
    CONTAINED_BY
}
