// Replacement for the maker's library interface thunderheadeng.gui.DlgListener (not served by any registry), written from its callers.
package thunderheadeng.gui;

/** Told when a button of a {@link guiDialog} is pressed. */
public interface DlgListener
{
    void okPressed();

    void applyPressed();

    void resetPressed();

    void cancelPressed();

    void closePressed();

    void helpPressed();
}
