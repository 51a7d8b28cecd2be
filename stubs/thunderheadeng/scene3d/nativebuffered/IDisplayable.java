// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.nativebuffered.IDisplayable
// (not served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

/** A display of an object in the scene. */
public interface IDisplayable {
    void setVisible(boolean visible);

    void setSelected(boolean selected);

    /** Called when the displayed object changed. */
    void update();
}
