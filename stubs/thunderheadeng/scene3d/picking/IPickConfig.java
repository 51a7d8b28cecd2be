// Replacement for the maker's 3D renderer interface thunderheadeng.scene3d.picking.IPickConfig (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** One group of pickable objects of a pick session, with the region they are clipped to. */
public interface IPickConfig {
    /** @return the region outside which hits are ignored (an empty hull accepts everything) */
    ConvexHull getClippingRegion();

    /**
     * Marks in result the objects whose bounds pass test.
     *
     * @param quick true for a faster, coarser search
     */
    void find(ITest<AABox> test, IResult<IPickable> result, boolean quick);
}
