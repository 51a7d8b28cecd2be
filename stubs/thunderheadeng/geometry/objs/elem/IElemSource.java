// Replacement for the maker's library class thunderheadeng.geometry.objs.elem.IElemSource (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.Iterator;

import thunderheadeng.geometry.objs.IPrimitive;

/**
 * Per-element data of geometry primitives: e.g. one orientation per primitive, one crease flag
 * per face edge, one texture coordinate per vertex. Sources are immutable.
 */
public interface IElemSource<T> extends Serializable
{
    /**
     * The value of element elemIx of primitive primIx; prim is the primitive itself (sources
     * computing values from the geometry use it; it may be null for per-primitive values).
     */
    T get(int primIx, IPrimitive prim, int elemIx);

    /** A source whose primitive 0 is primitive primIx of this one. */
    default IElemSource<T> getPrimSource(int primIx)
    {
        return primIx == 0 ? this : new Elements.OffsetSource<>(this, primIx);
    }

    /** Iterates the first element of each primitive, primitive 0 first, without end. */
    default Iterator<T> getPerPrimIterator()
    {
        return new Iterator<T>()
        {
            private int d_ix;

            @Override
            public boolean hasNext()
            {
                return true;
            }

            @Override
            public T next()
            {
                return get(d_ix++, null, 0);
            }
        };
    }
}
