// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.geom.DisplayGeom (not served
// by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.picking.IPickable;

/** A geometry together with the display properties of its primitives. */
public class DisplayGeom implements Serializable {
    private static final long serialVersionUID = 1L;

    /** No geometry. */
    public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, IPickable.DEF_PROPS);

    public final IGeomNode node;
    public final IPropsSrc props;

    public DisplayGeom(IGeomNode node, IPropsSrc props) {
        this.node = node;
        this.props = props;
    }

    @Override
    public String toString() {
        return "DisplayGeom[" + node + "]";
    }
}
