package common.geom;

import javax.vecmath.Point3d;

/**
 * Overlap tests between shapes in the horizontal (xy) plane.
 */
public class Intersect {
    /**
     * @return true if the disc of the given radius about {@code center} and the polygon (its
     *         outline and inside) share a point; z is ignored
     */
    public static boolean circlePoly(Point3d center, double radius, Point3d[] poly) {
        boolean inside = false;
        // Each edge runs from the previous vertex to this one, so the last vertex closes the
        // polygon. An empty array gives false.
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            Point3d a = poly[j], b = poly[i];
            if (distSqToSeg(center, a, b) <= radius * radius)
                return true;
            // Even-odd rule: each edge that a ray from the center toward +x crosses flips the
            // result. The y test skips horizontal edges, so the division never divides by zero.
            if ((a.y > center.y) != (b.y > center.y)
                    && center.x < a.x + (center.y - a.y) * (b.x - a.x) / (b.y - a.y))
                inside = !inside;
        }
        return inside;
    }

    private static double distSqToSeg(Point3d p, Point3d a, Point3d b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        // t is clamped to the segment. A zero-length segment gives the distance to a.
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
        double ex = a.x + t * dx - p.x, ey = a.y + t * dy - p.y;
        return ex * ex + ey * ey;
    }
}
