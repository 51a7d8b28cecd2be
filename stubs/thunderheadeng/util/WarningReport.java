// Replacement for the maker's library class thunderheadeng.util.WarningReport (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The warnings collected by an operation, laid out as a table for a warning dialog: one row per
 * warning, one column per information type ({@link IWarning#getWarningInfo(int)}), with titles.
 */
public class WarningReport<T extends IWarning> {
    private final Class<T> d_type;
    private final int[] d_infoTypes;
    private final String[] d_descriptions;
    private final int d_sortColumn;
    private final List<T> d_warnings = new ArrayList<>();

    /**
     * @param type         the class of the warnings
     * @param infoTypes    the information type shown in each column
     * @param descriptions the title of each column
     * @param sortColumn   the column the rows are sorted by
     */
    public WarningReport(Class<T> type, int[] infoTypes, String[] descriptions, int sortColumn) {
        if (infoTypes.length != descriptions.length)
            throw new IllegalArgumentException("One description is needed per information type");
        d_type = type;
        d_infoTypes = infoTypes.clone();
        d_descriptions = descriptions.clone();
        d_sortColumn = sortColumn;
    }

    public synchronized void addWarning(T warning) {
        d_warnings.add(d_type.cast(warning));
    }

    public synchronized boolean isEmpty() {
        return d_warnings.isEmpty();
    }

    /** @return the warnings sorted by the sort column (stable, so ties keep their order). */
    public synchronized List<T> getSortedWarnings() {
        List<T> sorted = new ArrayList<>(d_warnings);
        if (d_sortColumn >= 0 && d_sortColumn < d_infoTypes.length) {
            int type = d_infoTypes[d_sortColumn];
            sorted.sort(Comparator.comparing(w -> w.getWarningInfo(type), WarningReport::compareInfo));
        }
        return sorted;
    }

    public int getColumnCount() {
        return d_infoTypes.length;
    }

    public String getColumnName(int column) {
        return d_descriptions[column];
    }

    /** @return the information shown in the column for the warning. */
    public Comparable<?> getInfo(T warning, int column) {
        return warning.getWarningInfo(d_infoTypes[column]);
    }

    /** Compares two pieces of information: same-class values naturally, others by their text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareInfo(Comparable<?> a, Comparable<?> b) {
        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        if (a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }
}
