// Replacement for the maker's library class thunderheadeng.geometry.objs.IFace (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/** A face primitive. Its front side is the one from which its vertices run counter-clockwise. */
public interface IFace extends IPrimitive
{
    /** Triangles (a mesh of type 2) covering the face, keeping the face's own winding. */
    Mesh triangulate(double error);

    /**
     * Triangles covering the face and whether they are to be read counter-clockwise: the winding
     * of the triangles is the face's own, so the flag is ccw, the orientation asked for.
     */
    default Pair<Mesh, Boolean> triangulate(double error, boolean ccw)
    {
        return new Pair<>(triangulate(error), ccw);
    }

    /** The point p projected onto the (plane of the) face; it may lie outside the face. */
    Point3d project(Point3d p);
}
