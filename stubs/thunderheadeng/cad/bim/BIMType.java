// Stand-in for the maker's CAD/BIM library class thunderheadeng.cad.bim.BIMType (not served by any
// registry; CAD import is not rebuilt), written from its callers.
package thunderheadeng.cad.bim;

/**
 * Kinds of BIM (IFC) objects, in a small hierarchy: the building elements (slabs, stairs, doors,
 * ...) are kinds of {@link #Element}; spaces and buildings are spatial kinds of their own.
 */
public enum BIMType {
    UNKNOWN(null),
    Element(null),
    Space(null),
    Building(null),
    Slab(Element),
    Covering(Element),
    Door(Element),
    Stair(Element),
    StairFlight(Element),
    Ramp(Element),
    RampFlight(Element),
    TransportElement(Element);

    private final BIMType d_parent;

    BIMType(BIMType parent) {
        d_parent = parent;
    }

    /** @return true if type is this kind or one of its sub-kinds */
    public boolean isAncestorOf(BIMType type) {
        for (BIMType t = type; t != null; t = t.d_parent)
            if (t == this)
                return true;
        return false;
    }
}
