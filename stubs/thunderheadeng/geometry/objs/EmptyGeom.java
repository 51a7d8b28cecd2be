// Replacement for the maker's library class thunderheadeng.geometry.objs.EmptyGeom (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Geometry without primitives; a single instance, also when read back from a file. */
public final class EmptyGeom extends ACompositeGeom
{
    private static final long serialVersionUID = 1L;

    public static final EmptyGeom INSTANCE = new EmptyGeom();

    private EmptyGeom()
    {
    }

    @Override
    protected List<? extends IGeom> getParts()
    {
        return Collections.emptyList();
    }

    @Override
    public boolean canExplode()
    {
        return false;
    }

    @Override
    public EmptyGeom transform(TransformInfo ti, int options)
    {
        return this;
    }

    @Override
    public EmptyGeom optimize(IPointOptimizer pointOptimizer)
    {
        return this;
    }

    private Object readResolve() throws ObjectStreamException
    {
        return INSTANCE;
    }

    @Override
    public String toString()
    {
        return "EmptyGeom";
    }
}
