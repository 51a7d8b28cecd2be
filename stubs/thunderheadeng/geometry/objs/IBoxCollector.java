// Replacement for the maker's library class thunderheadeng.geometry.objs.IBoxCollector (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.scene3d.picking.CancelObjectPicking;

/** Receives the primitives found by {@link IGeom#pickBox}. */
public interface IBoxCollector
{
    /** A primitive lies in (INSIDE) or crosses (INTERSECTS) the region; throw to stop picking. */
    void add(Object source, int primIx, IPrimitive prim, Containment ctmt) throws CancelObjectPicking;
}
