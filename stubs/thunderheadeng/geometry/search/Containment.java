// Replacement for the maker's library class thunderheadeng.geometry.search.Containment (not served by any registry), written from its callers.
package thunderheadeng.geometry.search;

/** How a bounding volume relates to a search region. */
public enum Containment
{
    /** No part of the volume is in the region. */
    OUTSIDE,
    /** The volume is partly in the region. */
    INTERSECTS,
    /** The whole volume is in the region. */
    INSIDE;

    /** True unless OUTSIDE. */
    public boolean touches()
    {
        return this != OUTSIDE;
    }
}
