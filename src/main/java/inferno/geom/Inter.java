package inferno.geom;

import javax.vecmath.Tuple3d;

/**
 * Plane geometry helpers for the simulation.
 */
public class Inter {

    private Inter() {
    }

    /**
     * Rotates the tuple in place about a vertical axis through the given center, by the given
     * angle (radians, counter-clockwise seen from above). Only x and y change.
     */
    public static void rotateTuple2D(Tuple3d t, double angle, Tuple3d center) {
        // The plane rotation matrix, e.g. (1, 0) about the origin by pi/2 becomes (0, 1); z is
        // untouched.
        double c = Math.cos(angle), s = Math.sin(angle);
        double dx = t.x - center.x, dy = t.y - center.y;
        t.x = center.x + c * dx - s * dy;
        t.y = center.y + s * dx + c * dy;
    }
}
