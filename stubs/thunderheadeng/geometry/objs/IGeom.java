// Replacement for the maker's library class thunderheadeng.geometry.objs.IGeom (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Immutable geometry saved with the model. Geometry is made of primitives (faces, curves and
 * points), numbered 0.. in the order {@link #explode} yields them; per-primitive data (display
 * props, elements) follows that numbering.
 */
public interface IGeom extends Serializable, IManipulatable
{
    /** Primitive type bits, as used by {@link #getNumPrims(int)} and {@link #iteratePrimTypes(int)}. */
    byte PRIM_FACE = 1;
    byte PRIM_CURVE = 2;
    byte PRIM_POINT = 4;
    int ALL_PRIMS = PRIM_FACE | PRIM_CURVE | PRIM_POINT;

    /** Returns this geometry with its points shared through the optimizer (this if unchanged). */
    IGeom optimize(IPointOptimizer pointOptimizer);

    /** Adds the bounds of this geometry to aabb and returns it. */
    AABox getBoundingBox(AABox aabb);

    /** The transforms this geometry accepts. */
    IDOF getDOF();

    /** The transforms under which this geometry keeps its own kind. */
    IDOF getRetainingDOF();

    /** Returns the transformed geometry (this for the identity). */
    IGeom transform(TransformInfo ti, int options);

    /** True if this geometry, under the parent transform, is an axis-aligned block. */
    boolean isAxisAlignedBlock(TransformInfo parentXform);

    /** True if this geometry is a surface (made of faces). */
    boolean isShell();

    /** Number of primitives whose type bit is in types. */
    int getNumPrims(int types);

    /** Types of the primitives from primitive offset on. */
    Iterator<Byte> iteratePrimTypes(int offset);

    /** True if {@link #explode} splits this geometry into parts. */
    boolean canExplode();

    /** Adds the parts of this geometry to prims and returns prims. */
    Collection<IGeom> explode(Collection<IGeom> prims);

    /** Reports the primitives hit by the ray rayBegin + t * rayDirN, 0 <= t <= maxDist. */
    void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
            Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester);

    /** Reports the primitives inside or crossing the region. */
    void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking;

    /** Marks the primitives whose bounds pass the test. */
    void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

    /** Marks every primitive. */
    void getAll(IResult<? super IPrimitive> result);

    /** Plain geometry offers no handles. */
    @Override
    default void generateManipHandles(Consumer<? super IHandle> handles)
    {
    }

    /** A primitive found by {@link IGeom#find}, with its primitive index. */
    class FoundPrimitive
    {
        public final IPrimitive prim;
        public final int primIx;

        public FoundPrimitive(IPrimitive prim, int primIx)
        {
            this.prim = prim;
            this.primIx = primIx;
        }

        @Override
        public String toString()
        {
            return "FoundPrimitive[" + primIx + ": " + prim + "]";
        }
    }
}
