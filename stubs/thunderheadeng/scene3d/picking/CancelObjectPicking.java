// Replacement for the maker's 3D renderer class thunderheadeng.scene3d.picking.CancelObjectPicking
// (not served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

/** Thrown by a pick to stop it early (for example when enough objects were collected). */
public class CancelObjectPicking extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
