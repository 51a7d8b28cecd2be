// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.geom.IDisplayProps (not
// served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

/** The display settings of a view, which objects use to build their display geometry. */
public interface IDisplayProps {
    /** @return true if obj is shown as a wireframe (edges only) */
    boolean isWireframe(Object obj);
}
