// Replacement for the maker's library class thunderheadeng.geometry.IMutableGeomSrc (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** An object whose geometry can be read and replaced, e.g. by the editor's handles and transforms. */
public interface IMutableGeomSrc
{
    IGeomNode getGeom();

    void setGeom(IGeomNode geom);
}
