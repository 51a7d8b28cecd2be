// Replacement for the maker's 3D renderer interface thunderheadeng.scene3d.picking.IPickRoot (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

/** The source of everything a view can pick. */
public interface IPickRoot {
    /** @return a new session; picks run between its begin() and end() */
    IPickSession beginPicking();
}
