// Replacement for the maker's library class thunderheadeng.geometry.objs.IIsectCollector (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;

/** Receives the ray hits found by {@link IGeom#pickPoints}. */
public interface IIsectCollector
{
    /** Called now and then during picking; throws to cancel. */
    default void validate() throws CancellationException
    {
    }

    /** A face was hit at p. */
    void addFace(Object source, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
            IPrimElements faceElements);

    /** A curve or point (primType {@link IGeom#PRIM_CURVE} or {@link IGeom#PRIM_POINT}) was hit near p. */
    void addNonFace(Object source, Point3d p, byte primType, int primIx, IPrimElements primElements);
}
