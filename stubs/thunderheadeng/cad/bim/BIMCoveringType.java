// Stand-in for the maker's CAD/BIM library class thunderheadeng.cad.bim.BIMCoveringType (not
// served by any registry; CAD import is not rebuilt), written from its callers.
package thunderheadeng.cad.bim;

/** The predefined type of a BIM covering. */
public enum BIMCoveringType {
    UNKNOWN,
    FLOORING
}
