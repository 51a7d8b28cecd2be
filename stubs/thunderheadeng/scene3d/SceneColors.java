// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.SceneColors (not served by any
// registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d;

import java.awt.Color;

import thunderheadeng.util.IPropertySet;

/** Keys of the colour-scheme colours the scene uses for tools. */
public final class SceneColors {
    private SceneColors() {
    }

    /** Tool graphics (rubber-band lines, previews). */
    public static final IPropertySet.Prop<Color> TOOL_COLOR = new IPropertySet.Prop<>("scene.tool", new Color(0x38B5FC));
    /** Snap guides of the tools. */
    public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR = new IPropertySet.Prop<>("scene.tool.guides", new Color(0x268BD2));
    /** The marker of the point snapped to. */
    public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR = new IPropertySet.Prop<>("scene.snap.point", new Color(0xD33682));
}
