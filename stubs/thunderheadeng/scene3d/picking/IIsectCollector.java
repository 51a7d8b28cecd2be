// Replacement for the maker's 3D renderer interface thunderheadeng.scene3d.picking.IIsectCollector
// (not served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

/** Receives the points a pick ray hits. */
public interface IIsectCollector {
    /** Called now and then during a pick; throws to cancel it. */
    void validate() throws CancellationException;

    /**
     * A face hit.
     *
     * @param obj the object hit
     * @param p the point hit
     * @param primIx the index of the face in the object's geometry
     * @param getPrim gives the face
     * @param getNormal gives the face normal (may be null if unknown)
     * @param faceElements the face's per-primitive data
     * @param faceProps the face's display properties
     */
    void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
            IPrimElements faceElements, IPrimProps faceProps);

    /** A vertex or edge hit (type says which). */
    void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements);

    /** A hit on an unbounded object (a snap line or plane); prim may be null. */
    void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);
}
