// Replacement for the maker's library class thunderheadeng.geometry.objs.IPrimitive (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A single primitive: a face, a curve or a point. */
public interface IPrimitive extends IGeom
{
    /** One of {@link IGeom#PRIM_FACE}, {@link IGeom#PRIM_CURVE}, {@link IGeom#PRIM_POINT}. */
    byte getPrimType();

    /** The defining points of the primitive (vertices, control points). */
    Point3d[] getPoints();
}
