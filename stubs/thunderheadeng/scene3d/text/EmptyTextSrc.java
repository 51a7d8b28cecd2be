// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.text.EmptyTextSrc (not served
// by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.text;

import java.util.Collections;
import java.util.List;

/** No text. */
public class EmptyTextSrc implements IDisplayableTextSrc {
    @Override
    public List<Label> getLabels() {
        return Collections.emptyList();
    }
}
