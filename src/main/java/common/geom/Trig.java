package common.geom;

import javax.vecmath.Vector3d;

/**
 * Angles between directions in the horizontal (xy) plane.
 */
public class Trig {
    /**
     * @return the angle, in radians in [0, 2&pi;), turned counter-clockwise about +z from the
     *         direction {@code from} to the direction {@code to}; z components are ignored
     */
    public static double angle(Vector3d from, Vector3d to) {
        double angle = Math.atan2(to.y, to.x) - Math.atan2(from.y, from.x);
        if (angle < 0)
            angle += 2 * Math.PI;
        // Adding 2π to a tiny negative difference can round to exactly 2π. Mapping that to 0 keeps
        // the range [0, 2π).
        return angle >= 2 * Math.PI ? 0 : angle;
    }
}
