// Replacement for the maker's library class thunderheadeng.geometry.objs.elem.IPrimElements (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.elem;

import thunderheadeng.geometry.objs.IPrimitive;

/** The elements of one primitive, as handed to pick collectors. */
public interface IPrimElements
{
    int getPrimIx();

    IPrimitive getPrim();

    /** The value of element elemIx of this primitive in the given source. */
    default <T> T get(IElemSource<T> source, int elemIx)
    {
        return source.get(getPrimIx(), getPrim(), elemIx);
    }

    /** True if edge edgeIx of this primitive is a crease (a visible edge). */
    boolean isCrease(int edgeIx);
}
