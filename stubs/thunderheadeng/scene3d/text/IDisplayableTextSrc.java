// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.text.IDisplayableTextSrc
// (not served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.text;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

/** Text labels placed in a scene. */
public interface IDisplayableTextSrc {
    /** A label: text shown at a point of the scene. */
    record Label(Point3d location, String text, Color color) {
    }

    List<Label> getLabels();
}
