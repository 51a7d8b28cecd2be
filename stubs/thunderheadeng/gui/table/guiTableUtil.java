// Replacement for the maker's library class thunderheadeng.gui.table.guiTableUtil (not served by any registry), written from its callers.
package thunderheadeng.gui.table;

import javax.swing.table.TableModel;

/** Makes tables with a fixed set of columns. */
public class guiTableUtil
{
    /** Options of the tables made without options: copy/paste and the Delete key. */
    public static final int DEFAULT_OPTIONS = guiTable.OPT_CLIPBOARD | guiTable.OPT_DELETE_KEY;

    private guiTableUtil() {}

    /** A table of the columns (names and value classes), with no rows yet. */
    public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes)
    {
        return fixedColumnTable(headers, classes, DEFAULT_OPTIONS);
    }

    /** A table of the columns with the table options (see guiTable). */
    public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, int options)
    {
        return fixedColumnTable(headers, classes, new guiTable(new guiDefaultTableModel(), options));
    }

    /** Gives the table (whose model must be a guiDefaultTableModel) the columns; @return the table */
    public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, guiTable table)
    {
        TableModel m = table.getModel();
        if (!(m instanceof guiDefaultTableModel))
            throw new IllegalArgumentException("The table's model must be a guiDefaultTableModel");
        ((guiDefaultTableModel) m).setColumns(headers, classes);
        table.createDefaultColumnsFromModel();
        return table;
    }
}
