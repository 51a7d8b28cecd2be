// Replacement for the maker's library class thunderheadeng.geometry.IParametric2D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.io.Serializable;

import javax.vecmath.Point2d;

/** A curve in 2D with parameter t from 0 (start) to 1 (end). */
public interface IParametric2D extends Serializable
{
    /** The point at t. */
    Point2d get(double t);

    /** True if the curve is a straight segment. */
    boolean isLinear();

    /** Appends the curve to the path, from the path's current point (taken to be the start) to the end. */
    void appendToPath(Path2D path);
}
