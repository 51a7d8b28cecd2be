// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.geom.IDisplayableGeomSrc
// (not served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

import java.util.function.Consumer;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/** An object that can be shown in a scene and picked there. */
public interface IDisplayableGeomSrc extends IPickable {
    boolean isVisible();

    /** @return the geometry to draw, with its display properties, for the given view settings */
    DisplayGeom getDisplayGeom(IDisplayProps props);

    /**
     * @param validateProgress to be run now and then while building; it throws to cancel
     * @return the geometry to pick against; by default the display geometry
     */
    default DisplayGeom getPickGeom(IDisplayProps props, Runnable validateProgress) {
        return getDisplayGeom(props);
    }

    /** Gives every pickable object of this source that the filter accepts (by default itself). */
    default void getAll(Consumer<Object> result, IIsectFilter filter) {
        if (filter == null || filter.acceptPickObject(this))
            result.accept(this);
    }
}
