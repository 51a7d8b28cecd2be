// Replacement for the maker's library class thunderheadeng.geometry.AABoxTest (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test for bounds overlapping a box grown by a tolerance. */
public class AABoxTest implements ITest<AABox>
{
    public final AABox box;
    public final double tol;

    public AABoxTest(AABox box, double tol)
    {
        this.box = new AABox(box);
        this.tol = tol;
    }

    @Override
    public Containment test(AABox bounds)
    {
        return AABox.classify(box, bounds, tol);
    }
}
