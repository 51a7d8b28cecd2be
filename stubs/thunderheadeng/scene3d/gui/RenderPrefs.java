// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.gui.RenderPrefs (not served by
// any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.gui;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** Rendering preferences. */
public final class RenderPrefs {
    private RenderPrefs() {
    }

    /** Anisotropic texture filtering level (1 for off, up to 16). */
    public static final TypedProp<Integer> PREF_ANISOTROPIC_FILTERING =
            TypedProps.newProp("RenderPrefs.ANISOTROPIC_FILTERING", 4);

    /** Sets the rendering preferences to their safe-mode values (the simplest rendering). */
    public static void loadSafeModeProps(TeciProps props) {
        props.set(PREF_ANISOTROPIC_FILTERING, 1);
    }
}
