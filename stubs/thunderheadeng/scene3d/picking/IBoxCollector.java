// Replacement for the maker's 3D renderer interface thunderheadeng.scene3d.picking.IBoxCollector (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.search.Containment;

/** Receives the objects a box (region) pick finds. */
public interface IBoxCollector {
    /**
     * @param obj the object found
     * @param ctmt whether the object is inside the region or crosses its boundary
     */
    void add(Object obj, Containment ctmt);
}
