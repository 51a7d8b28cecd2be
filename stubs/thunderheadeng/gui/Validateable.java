// Replacement for the maker's library interface thunderheadeng.gui.Validateable (not served by any registry), written from its callers.
package thunderheadeng.gui;

/** A control or editor whose entered data can be checked before it is used. */
public interface Validateable
{
    /**
     * @param showWarn    whether to tell the user what is wrong
     * @param allowModify whether the check may correct the data (e.g. reformat a field)
     * @return whether the data is valid
     */
    boolean validateData(boolean showWarn, boolean allowModify);
}
