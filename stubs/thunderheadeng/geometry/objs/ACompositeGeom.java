// Part of the replacement for the maker's library package thunderheadeng.geometry.objs (not served by any registry): the shared base of its composite geometries, written from the callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Base of geometry made of parts; its primitives are those of its parts, in order. */
public abstract class ACompositeGeom implements IGeom
{
    private static final long serialVersionUID = 1L;

    /** The parts, in primitive order. */
    protected abstract List<? extends IGeom> getParts();

    @Override
    public AABox getBoundingBox(AABox aabb)
    {
        for (IGeom part : getParts()) part.getBoundingBox(aabb);
        return aabb;
    }

    @Override
    public int getNumPrims(int types)
    {
        int n = 0;
        for (IGeom part : getParts()) n += part.getNumPrims(types);
        return n;
    }

    @Override
    public Iterator<Byte> iteratePrimTypes(int offset)
    {
        List<? extends IGeom> parts = getParts();
        return new Iterator<Byte>()
        {
            private int d_part = 0;
            private int d_skip = offset;
            private Iterator<Byte> d_cur = Collections.emptyIterator();

            @Override
            public boolean hasNext()
            {
                while (!d_cur.hasNext()) {
                    if (d_part >= parts.size()) return false;
                    IGeom part = parts.get(d_part++);
                    int n = part.getNumPrims(ALL_PRIMS);
                    if (d_skip >= n) {
                        d_skip -= n;
                        continue;
                    }
                    d_cur = part.iteratePrimTypes(d_skip);
                    d_skip = 0;
                }
                return true;
            }

            @Override
            public Byte next()
            {
                if (!hasNext()) throw new NoSuchElementException();
                return d_cur.next();
            }
        };
    }

    @Override
    public boolean canExplode()
    {
        return true;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims)
    {
        prims.addAll(getParts());
        return prims;
    }

    @Override
    public IDOF getDOF()
    {
        List<IDOF> dofs = new ArrayList<>();
        for (IGeom part : getParts()) dofs.add(part.getDOF());
        return IDOF.group(dofs);
    }

    @Override
    public IDOF getRetainingDOF()
    {
        List<IDOF> dofs = new ArrayList<>();
        for (IGeom part : getParts()) dofs.add(part.getRetainingDOF());
        return IDOF.group(dofs);
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform)
    {
        return false;
    }

    @Override
    public boolean isShell()
    {
        boolean any = false;
        for (IGeom part : getParts()) {
            if (part.getNumPrims(ALL_PRIMS) == 0) continue;
            if (!part.isShell()) return false;
            any = true;
        }
        return any;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
            Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
    {
        if (tester != null && tester.test(getBoundingBox(new AABox())) == thunderheadeng.geometry.search.Containment.OUTSIDE) return;
        Picking.pickPoints(this, isects, source, creases, rayBegin, rayDirN, maxDist, tester);
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
            IBoxCollector isects) throws CancelObjectPicking
    {
        Picking.pickBox(this, source, region, isects);
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
    {
        Picking.find(this, test, result);
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result)
    {
        Picking.getAll(this, result);
    }
}
