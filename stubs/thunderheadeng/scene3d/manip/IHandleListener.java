// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.manip.IHandleListener (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.manip;

/** Told about handle drags of a {@link HandleMgr}. */
public interface IHandleListener {
    void handleChanged(HandleEvent evt);
}
