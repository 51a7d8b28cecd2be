// Replacement for the maker's library class thunderheadeng.util.Warning (not served by any registry), written from its callers.
package thunderheadeng.util;

/** A plain warning: what went wrong and what was done about it (or how to fix it). */
public class Warning implements IWarning {
    /** Information type of the warning text. */
    public static final int INFO_WARNING = 0;
    /** Information type of the action taken (or the suggested fix). */
    public static final int INFO_ACTION = 1;

    private final String d_warning;
    private final String d_actionTaken;

    public Warning(String warning, String actionTaken) {
        d_warning = warning;
        d_actionTaken = actionTaken;
    }

    @Override
    public Comparable<?> getWarningInfo(int type) {
        String info = switch (type) {
            case INFO_WARNING -> d_warning;
            case INFO_ACTION -> d_actionTaken;
            default -> null;
        };
        return info != null ? info : "";
    }

    /** @return the information types of a plain warning, in table column order. */
    public static int[] getWarningInfoTypes() {
        return new int[] { INFO_WARNING, INFO_ACTION };
    }

    /** @return the column titles for {@link #getWarningInfoTypes()}. */
    public static String[] getWarningInfoDescriptions() {
        return new String[] { "Warning", "Action Taken" };
    }

    @Override
    public String toString() {
        return d_actionTaken == null || d_actionTaken.isEmpty() ? d_warning : d_warning + " " + d_actionTaken;
    }
}
