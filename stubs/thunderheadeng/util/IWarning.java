// Replacement for the maker's library interface thunderheadeng.util.IWarning (not served by any registry), written from its callers.
package thunderheadeng.util;

/**
 * A problem reported to the user in a warning table. Each warning gives one piece of
 * information per type number (a table column), e.g. {@link Warning#INFO_WARNING}.
 */
public interface IWarning {
    /** @return the information of the given type, or an empty string if the warning has none. */
    Comparable<?> getWarningInfo(int type);
}
