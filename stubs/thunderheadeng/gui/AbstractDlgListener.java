// Replacement for the maker's library class thunderheadeng.gui.AbstractDlgListener (not served by any registry), written from its callers.
package thunderheadeng.gui;

/** A {@link DlgListener} that ignores every button; subclasses override the ones they need. */
public abstract class AbstractDlgListener implements DlgListener
{
    @Override public void okPressed()     {}
    @Override public void applyPressed()  {}
    @Override public void resetPressed()  {}
    @Override public void cancelPressed() {}
    @Override public void closePressed()  {}
    @Override public void helpPressed()   {}
}
