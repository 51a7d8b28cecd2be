// Replacement for the maker's library class thunderheadeng.geometry.objs.GeomGroup (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A group of geometries; its primitives are those of its children, in order. */
public class GeomGroup extends ACompositeGeom
{
    private static final long serialVersionUID = 1L;

    public final List<IGeom> children;

    public GeomGroup(Collection<? extends IGeom> children)
    {
        this.children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    @Override
    protected List<? extends IGeom> getParts()
    {
        return children;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return this;
        List<IGeom> result = new ArrayList<>(children.size());
        for (IGeom child : children) result.add(child.transform(ti, options));
        return new GeomGroup(result);
    }

    @Override
    public IGeom optimize(IPointOptimizer pointOptimizer)
    {
        List<IGeom> result = new ArrayList<>(children.size());
        boolean changed = false;
        for (IGeom child : children) {
            IGeom opt = child.optimize(pointOptimizer);
            changed |= opt != child;
            result.add(opt);
        }
        return changed ? new GeomGroup(result) : this;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == getClass() && ((GeomGroup) obj).children.equals(children);
    }

    @Override
    public int hashCode()
    {
        return children.hashCode();
    }

    @Override
    public String toString()
    {
        return "GeomGroup" + children;
    }
}
