// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.nativebuffered.GeomDisplay (not
// served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

/** The display of one geometry source, with optional text labels, in a scene. */
public class GeomDisplay implements ISceneObject {
    private final IDisplayProps d_props;
    private IDisplayableGeomSrc d_source;
    private IDisplayableTextSrc d_text = new EmptyTextSrc();

    public GeomDisplay(IDisplayProps props, IDisplayableGeomSrc source) {
        d_props = props;
        d_source = source;
    }

    public void setSource(IDisplayableGeomSrc source) {
        d_source = source;
    }

    public void setTextSource(IDisplayableTextSrc text) {
        d_text = text != null ? text : new EmptyTextSrc();
    }
}
