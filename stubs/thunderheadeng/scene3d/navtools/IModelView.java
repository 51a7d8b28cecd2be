// Part of the stand-in for the maker's 3D renderer package thunderheadeng.scene3d.navtools (not
// served by any registry): what the navigation tools need of the view they work in.
package thunderheadeng.scene3d.navtools;

import org.jscience.physics.units.Unit;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.IPickRoot;

/** A view of a model that tools work in. */
public interface IModelView {
    /** @return the scene panel mouse events come from, with the camera */
    ModelScene getMainScene();

    /** @return the length units used to show lengths; entry 1 (if any) is the one for labels */
    Unit<?>[] getLengthUnits();

    /** @return what can be picked in the view, or null if nothing */
    default IPickRoot getPickRoot() {
        return null;
    }
}
