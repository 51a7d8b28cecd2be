// Replacement for the maker's library class thunderheadeng.gui.table.DefaultTableClipboard (not served by any registry), written from its callers.
package thunderheadeng.gui.table;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies and pastes blocks of table cells. Copied values are kept as objects (so that they can be
 * pasted into another table of the program) and put on the system clipboard as tab-separated text.
 * Pasting puts each value with {@link #pasteObject}, which subclasses may override to map values.
 */
public class DefaultTableClipboard
{
    /** The cells copied last within the program (rows of values), and their text. */
    private static List<Object[]> s_cells = new ArrayList<>();
    private static String s_text = null;

    /** Copies the selected cells of the table. */
    public void copy(guiTable table)
    {
        if (!table.stopEditing())
            return;
        int[] rows = table.getSelectedRows(), cols = table.getSelectedColumns();
        if (rows.length == 0 || cols.length == 0)
            return;
        List<Object[]> cells = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (int r : rows) {
            Object[] vals = new Object[cols.length];
            for (int c = 0; c < cols.length; c++) {
                vals[c] = table.getValueAt(r, cols[c]);
                if (c > 0)
                    text.append('\t');
                text.append(vals[c] == null ? "" : vals[c].toString());
            }
            cells.add(vals);
            text.append('\n');
        }
        s_cells = cells;
        s_text = text.toString();
        Clipboard cb = systemClipboard();
        if (cb != null)
            cb.setContents(new StringSelection(s_text), null);
    }

    /**
     * Pastes from the selected cell on: the cells copied in the program if they are still on the
     * clipboard, else the clipboard's text (tab-separated), read as the column's values where
     * possible.
     */
    public void paste(guiTable table)
    {
        if (!table.stopEditing())
            return;
        int row0 = Math.max(0, table.getSelectedRow()), col0 = Math.max(0, table.getSelectedColumn());
        List<Object[]> cells = s_cells;
        Clipboard cb = systemClipboard();
        String text = null;
        try {
            if (cb != null && cb.isDataFlavorAvailable(DataFlavor.stringFlavor))
                text = (String) cb.getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            text = null;
        }
        if (text != null && !text.equals(s_text)) {
            cells = new ArrayList<>();
            for (String line : text.split("\r?\n"))
                cells.add(line.split("\t", -1));
        }
        for (int r = 0; r < cells.size(); r++) {
            Object[] vals = cells.get(r);
            for (int c = 0; c < vals.length; c++) {
                int row = row0 + r, col = col0 + c;
                if (col >= table.getColumnCount())
                    break;
                if (row >= table.getRowCount())
                    table.insertRow(table.getModel().getRowCount());
                if (row >= table.getRowCount())
                    return;
                table.getClipboard(col).pasteObject(table, vals[c], row, col);
            }
        }
    }

    /**
     * Puts one value into a cell (view indexes) if the cell is editable and the value fits the
     * column (text is converted to numbers and booleans).
     * @return whether the value was put
     */
    public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol)
    {
        if (!table.isCellEditable(pasteRow, pasteCol))
            return false;
        Class<?> cls = table.getColumnClass(pasteCol);
        Object value = data;
        if (value instanceof String && cls != String.class && cls != Object.class)
            value = convert((String) value, cls);
        if (value != null && !cls.isInstance(value))
            return false;
        table.setValueAt(value, pasteRow, pasteCol);
        return true;
    }

    private static Object convert(String text, Class<?> cls)
    {
        String t = text.trim();
        if (t.isEmpty())
            return null;
        try {
            if (cls == Integer.class) return Integer.valueOf(t);
            if (cls == Long.class) return Long.valueOf(t);
            if (cls == Double.class) return Double.valueOf(t);
            if (cls == Float.class) return Float.valueOf(t);
            if (cls == Boolean.class) return Boolean.valueOf(t);
        } catch (NumberFormatException e) {
            return text;
        }
        return text;
    }

    private static Clipboard systemClipboard()
    {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (Exception e) {
            return null;
        }
    }
}
