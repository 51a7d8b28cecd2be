// Replacement for the maker's library class thunderheadeng.geometry.objs.IPolygon (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

/** A planar polygon: an outer loop (loop 0) and possibly holes (further loops). */
public interface IPolygon extends IPlanarFace
{
    int getNumLoops();

    int getNumPoints(int loop);

    Point3d getPoint(int loop, int ix);

    @Override
    default Plane3d getPlane(boolean ccw)
    {
        return new Plane3d(ccw, PolyUtil.getLoop(this, 0, false));
    }

    @Override
    default IPolygon toPoly(double edgeError)
    {
        return this;
    }

    /** Where a point lies relative to the polygon, the point projected onto its plane. */
    default Classification classify(Point3d p, double tol)
    {
        return PolyUtil.classify(this, p, tol);
    }

    /** Result of {@link IPolygon#classify}. */
    final class Classification
    {
        /** Inside the polygon or on its boundary. */
        public final boolean positive;
        /** On the boundary (within the tolerance). */
        public final boolean boundary;

        public Classification(boolean positive, boolean boundary)
        {
            this.positive = positive;
            this.boundary = boundary;
        }

        @Override
        public String toString()
        {
            return boundary ? "BOUNDARY" : positive ? "INSIDE" : "OUTSIDE";
        }
    }
}
