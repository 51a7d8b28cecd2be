// Replacement for the maker's library class thunderheadeng.geometry.objs.IPointOptimizer (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Tuple3d;

/** Shares equal points between geometries: returns an existing equal point, or keeps the given one. */
public interface IPointOptimizer
{
    Tuple3d getExisting(Tuple3d p);
}
