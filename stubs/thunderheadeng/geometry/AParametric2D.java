// Replacement for the maker's library class thunderheadeng.geometry.AParametric2D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/** Base of 2D curves: by default a curve goes into a path as a polyline through samples of it. */
public abstract class AParametric2D implements IParametric2D
{
    private static final long serialVersionUID = 1L;

    protected static final int SAMPLES = 64;

    @Override
    public void appendToPath(Path2D path)
    {
        for (int m = 1; m <= SAMPLES; ++m) {
            Point2d p = get((double) m / SAMPLES);
            path.lineTo(p.x, p.y);
        }
    }
}
