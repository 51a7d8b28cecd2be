package inferno.geom;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Spline3D;

/**
 * Small geometry and collection helpers for the simulation.
 */
public class Util {

    private Util() {
    }

    /**
     * Normalizes the vector unless it is shorter than eps (then it is left as it is).
     * @return the length before normalizing, or 0 if it was shorter than eps
     */
    public static double safeNormalize(Vector3d v, double eps) {
        double len = v.length();
        // The test is inclusive, so with eps 0 only a zero vector is skipped. A return of 0 tells
        // the caller v was not normalized.
        if (len <= eps)
            return 0;
        v.scale(1.0 / len);
        return len;
    }

    /** @return the cubic curve from p1 to p2 with control points c1 and c2. */
    public static IParametric3D newCurve(Point3d p1, Point3d c1, Point3d c2, Point3d p2) {
        return new Spline3D.Cubic(p1, c1, c2, p2);
    }

    /** @return whether the collection holds any of the given elements. */
    public static boolean containsAny(Collection<?> coll, Collection<?> elements) {
        // An empty elements collection gives false. Cost is one contains on coll per element.
        for (Object e : elements)
            if (coll.contains(e))
                return true;
        return false;
    }
}
