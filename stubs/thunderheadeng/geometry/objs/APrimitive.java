// Replacement for the maker's library class thunderheadeng.geometry.objs.APrimitive (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Base of the single primitives: one primitive, no parts. */
public abstract class APrimitive implements IPrimitive
{
    private static final long serialVersionUID = 1L;

    @Override
    public abstract IGeom transform(TransformInfo ti, int options);

    @Override
    public int getNumPrims(int types)
    {
        return (types & getPrimType()) != 0 ? 1 : 0;
    }

    @Override
    public Iterator<Byte> iteratePrimTypes(int offset)
    {
        return offset == 0 ? Collections.singletonList(getPrimType()).iterator() : Collections.emptyIterator();
    }

    @Override
    public boolean canExplode()
    {
        return false;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims)
    {
        return prims;
    }

    @Override
    public IGeom optimize(IPointOptimizer pointOptimizer)
    {
        return this;
    }

    @Override
    public AABox getBoundingBox(AABox aabb)
    {
        for (Point3d p : getPoints()) aabb.add(p);
        return aabb;
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.ALL;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.ALL;
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform)
    {
        return false;
    }

    @Override
    public boolean isShell()
    {
        return getPrimType() == PRIM_FACE;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
            Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
    {
        Picking.pickPrim(this, 0, isects, source, creases, rayBegin, rayDirN, maxDist, tester);
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
            IBoxCollector isects) throws CancelObjectPicking
    {
        Picking.boxPrim(this, 0, source, region, isects);
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
    {
        Containment c = test.test(getBoundingBox(new AABox()));
        if (c != Containment.OUTSIDE) result.mark(new FoundPrimitive(this, 0), c);
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result)
    {
        result.mark(this, Containment.INSIDE);
    }
}
