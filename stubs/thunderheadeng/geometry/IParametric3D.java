// Replacement for the maker's library class thunderheadeng.geometry.IParametric3D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A curve in 3D with parameter t from 0 (start) to 1 (end). */
public interface IParametric3D extends Serializable
{
    /** The point at t. */
    Point3d get(double t);

    /** The derivative dP/dt at t (not normalized). */
    Vector3d getTangent(double t);

    /** True if the curve is a straight segment. */
    boolean isLinear();

    /** Arc length. */
    double length();

    /** Parameter in [0, 1] of the curve point nearest p. */
    double getClosestT(Point3d p);

    /** The same curve run from end to start. */
    IParametric3D reverse();

    /**
     * The curve in the local 2D coordinates of a plane: each point is moved by wlXform (world to
     * plane-local, e.g. {@link Util#getWorldToLocalXform(Plane3d)}) and its local z dropped.
     */
    IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform);
}
