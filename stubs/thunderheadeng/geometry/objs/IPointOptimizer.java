// Replacement for the maker's library class thunderheadeng.geometry.objs.IPointOptimizer (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/** Shares equal points between geometries: returns an existing equal point, or keeps the given one. */
public interface IPointOptimizer
{
    Tuple3d getExisting(Tuple3d p);

    /** An optimizer pooling points by equal coordinates. */
    static IPointOptimizer newPool()
    {
        Map<Tuple3d, Tuple3d> pool = new HashMap<>();
        return p -> {
            if (p == null) return null;
            Tuple3d existing = pool.putIfAbsent(new Point3d(p), p);
            return existing != null ? existing : p;
        };
    }
}
