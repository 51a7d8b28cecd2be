// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.nativebuffered.ISceneObject
// (not served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

/** An object placed in a scene (displays of model objects, labels). */
public interface ISceneObject {
}
