// Replacement for the maker's library class thunderheadeng.geometry.objs.elem.IPrimElements (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.elem;

/** The elements of one primitive, as handed to pick collectors. */
public interface IPrimElements
{
}
