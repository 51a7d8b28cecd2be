// Replacement for the maker's library interface thunderheadeng.gui.colorscheme.ColorChangedListener (not served by any registry), written from its callers.
package thunderheadeng.gui.colorscheme;

/** Told when the colors of a {@link ColorMgr} change (another current scheme, or a color of it). */
public interface ColorChangedListener
{
    void colorsChanged(ColorMgr mgr);
}
