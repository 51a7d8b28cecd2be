// Replacement for the maker's library interface thunderheadeng.gui.IAdditionalLogParams (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.util.List;

/** Adds program-specific lines (e.g. current modes) to crash and error reports. */
public interface IAdditionalLogParams
{
    /** Appends "name: value" lines to params. */
    void getAdditionalParams(List<String> params);
}
