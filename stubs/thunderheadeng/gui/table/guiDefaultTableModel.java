// Replacement for the maker's library class thunderheadeng.gui.table.guiDefaultTableModel (not served by any registry), written from its callers.
package thunderheadeng.gui.table;

import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

/**
 * Table model with a class per column. A growable model takes values for rows past its end
 * (adding the rows); rows cannot be removed below the minimum count, nor at all when the model is
 * not shrinkable.
 */
public class guiDefaultTableModel extends DefaultTableModel
{
    private static final long serialVersionUID = 1L;

    private Class<?>[] d_classes = new Class<?>[0];
    private boolean d_growable = true;
    private int d_minRows = 0;
    private boolean d_shrinkable = true;
    private int d_options = 0;

    public guiDefaultTableModel()
    {
        super();
    }

    /**
     * @param growable   whether values may be set past the last row
     * @param minRows    rows that cannot be removed
     * @param shrinkable whether rows can be removed
     * @param options    further option bits, kept for the table ({@link #getOptions()})
     */
    public guiDefaultTableModel(int rowCount, int columnCount, boolean growable, int minRows,
                                boolean shrinkable, int options)
    {
        super(rowCount, columnCount);
        d_growable = growable;
        d_minRows = minRows;
        d_shrinkable = shrinkable;
        d_options = options;
    }

    /** Sets the class of every column. */
    public void setColumnClass(Class<?> cls)
    {
        d_classes = new Class<?>[getColumnCount()];
        Arrays.fill(d_classes, cls);
        fireTableDataChanged();
    }

    public void setColumnClass(int col, Class<?> cls)
    {
        if (col >= d_classes.length)
            d_classes = Arrays.copyOf(d_classes, Math.max(col + 1, getColumnCount()));
        d_classes[col] = cls;
        fireTableDataChanged();
    }

    /** Sets the columns' names and classes. */
    public void setColumns(String[] names, Class<?>[] classes)
    {
        d_classes = classes.clone();
        setColumnIdentifiers(names);
    }

    @Override
    public Class<?> getColumnClass(int col)
    {
        if (col < d_classes.length && d_classes[col] != null)
            return d_classes[col];
        return Object.class;
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
        if (row < 0 || col < 0 || col >= getColumnCount())
            return;
        if (row >= getRowCount()) {
            if (!d_growable)
                return;
            setRowCount(row + 1);
        }
        super.setValueAt(value, row, col);
    }

    @Override
    public void removeRow(int row)
    {
        if (!d_shrinkable || getRowCount() <= d_minRows)
            return;
        super.removeRow(row);
    }
}
