// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.nativebuffered.IRenderable
// (not served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

/** Something a scene draws directly (tool graphics such as rubber-band lines). */
public interface IRenderable {
}
