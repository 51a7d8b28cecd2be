// Replacement for the maker's library interface thunderheadeng.gui.Modifiable (not served by any registry), written from its callers.
package thunderheadeng.gui;

/** A control or editor that tracks whether the user changed it since it was last loaded or saved. */
public interface Modifiable
{
    boolean isModified();

    void setModified(boolean modified);
}
