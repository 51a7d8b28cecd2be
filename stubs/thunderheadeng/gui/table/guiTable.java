// Replacement for the maker's library class thunderheadeng.gui.table.guiTable (not served by any registry), written from its callers.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * The toolkit's table: columns can be made read-only, empty cells can be forbidden (checked by
 * {@link #validateData}), cells can be copied and pasted (objects within the program, text with
 * other programs), and the Delete key empties the selected cells. The table counts as modified
 * once its data changes, until {@link #setModified(boolean) setModified(false)}.
 * <p>
 * Option bits: {@link #OPT_ROW_SELECTION} 1, {@link #OPT_SINGLE_SELECTION} 2, {@link #OPT_REORDER} 4,
 * {@link #OPT_CLIPBOARD} 8, {@link #OPT_DELETE_KEY} 16.
 */
public class guiTable extends JTable implements Modifiable, Validateable
{
    private static final long serialVersionUID = 1L;

    /** Option: whole rows are selected (else cells). */
    public static final int OPT_ROW_SELECTION = 1;
    /** Option: one row (or cell) at a time. */
    public static final int OPT_SINGLE_SELECTION = 2;
    /** Option: columns can be dragged to another place. */
    public static final int OPT_REORDER = 4;
    /** Option: Ctrl+C / Ctrl+V copy and paste the selected cells. */
    public static final int OPT_CLIPBOARD = 8;
    /** Option: Delete empties the selected editable cells. */
    public static final int OPT_DELETE_KEY = 16;

    private final int d_options;
    private final Set<Integer> d_readOnlyColumns = new HashSet<>();
    private final Map<Class<?>, DefaultTableClipboard> d_clipboards = new HashMap<>();
    private final DefaultTableClipboard d_defaultClipboard = new DefaultTableClipboard();
    private boolean d_nullValuesAllowed = true;
    private boolean d_modified = false;

    public guiTable(TableModel model, int options)
    {
        super(model);
        d_options = options;
        setSurrendersFocusOnKeystroke(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        getTableHeader().setReorderingAllowed((options & OPT_REORDER) != 0);
        if ((options & OPT_ROW_SELECTION) != 0) {
            setRowSelectionAllowed(true);
            setColumnSelectionAllowed(false);
        } else {
            setCellSelectionEnabled(true);
        }
        setSelectionMode((options & OPT_SINGLE_SELECTION) != 0 ? ListSelectionModel.SINGLE_SELECTION
                                                                : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());
        if ((options & OPT_CLIPBOARD) != 0) {
            bind(KeyStroke.getKeyStroke(KeyEvent.VK_C, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                 "guiTable.copy", this::copySelection);
            bind(KeyStroke.getKeyStroke(KeyEvent.VK_V, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                 "guiTable.paste", this::pasteSelection);
        }
        if ((options & OPT_DELETE_KEY) != 0)
            bind(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "guiTable.clear", this::clearSelectedCells);
    }

    public guiTable(TableModel model)
    {
        this(model, OPT_CLIPBOARD | OPT_DELETE_KEY);
    }

    public int getOptions()
    {
        return d_options;
    }

    private void bind(KeyStroke ks, String name, Runnable r)
    {
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, name);
        getActionMap().put(name, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                r.run();
            }
        });
    }

    // ---- editing

    /** Makes the column (model index) editable or read-only. */
    public void setColumnEditable(int modelColumn, boolean editable)
    {
        if (editable)
            d_readOnlyColumns.remove(modelColumn);
        else
            d_readOnlyColumns.add(modelColumn);
    }

    public boolean isColumnEditable(int modelColumn)
    {
        return !d_readOnlyColumns.contains(modelColumn);
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return isColumnEditable(convertColumnIndexToModel(column)) && super.isCellEditable(row, column);
    }

    /** Whether empty cells are valid (see {@link #validateData}). */
    public void setNullValuesAllowed(boolean allowed)
    {
        d_nullValuesAllowed = allowed;
    }

    public boolean getNullValuesAllowed()
    {
        return d_nullValuesAllowed;
    }

    /** The values of a row added by the table editor: all empty (subclasses give other defaults). */
    protected Object[] allocateRow()
    {
        return new Object[getModel().getColumnCount()];
    }

    /** Adds a row with {@link #allocateRow()}'s values at the model row index (at the end if out of range). */
    public void insertRow(int modelRow)
    {
        TableModel m = getModel();
        if (!(m instanceof DefaultTableModel))
            return;
        DefaultTableModel dm = (DefaultTableModel) m;
        Object[] values = allocateRow();
        if (modelRow < 0 || modelRow > dm.getRowCount())
            dm.addRow(values);
        else
            dm.insertRow(modelRow, values);
    }

    /** Removes all rows. */
    public void clearRows()
    {
        stopEditing();
        TableModel m = getModel();
        if (m instanceof DefaultTableModel)
            ((DefaultTableModel) m).setRowCount(0);
    }

    /** Ends a cell edit in progress (keeping the value if it is valid). @return whether no edit is left */
    public boolean stopEditing()
    {
        TableCellEditor ed = getCellEditor();
        return ed == null || ed.stopCellEditing();
    }

    /** Fires a property change of the name each time the table's data changes. */
    public void addValueChangedListener(String propertyName)
    {
        getModel().addTableModelListener(e -> firePropertyChange(propertyName, null, e));
    }

    /** Any change of the model's data (or columns) marks the table modified. */
    @Override
    public void tableChanged(TableModelEvent e)
    {
        d_modified = true;
        super.tableChanged(e);
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }

    // ---- validation

    /**
     * Ends a cell edit in progress and, if empty cells are not allowed, checks there are none.
     * The first bad cell is flagged ({@link #flagInvalidCell}).
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (isEditing() && !getCellEditor().stopCellEditing()) {
            if (showWarn && !GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(this, "The cell being edited holds an invalid value.", "Invalid Entry",
                                              JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (!d_nullValuesAllowed) {
            for (int row = 0; row < getRowCount(); row++)
                for (int col = 0; col < getColumnCount(); col++)
                    if (getValueAt(row, col) == null) {
                        flagInvalidCell(row, col, showWarn, allowModify, "Empty cells are not permitted.");
                        return false;
                    }
        }
        return true;
    }

    /**
     * Points out a bad cell (view indexes): selects it and scrolls to it when allowModify, and tells
     * the user msg when showWarn.
     */
    public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg)
    {
        if (allowModify && row >= 0 && row < getRowCount() && col >= 0 && col < getColumnCount()) {
            changeSelection(row, col, false, false);
            scrollRectToVisible(getCellRect(row, col, true));
        }
        if (showWarn && !GraphicsEnvironment.isHeadless())
            JOptionPane.showMessageDialog(this, msg, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }

    // ---- sizes

    /** Sizes the columns to their header and contents. */
    public void autoSizeColumns()
    {
        autoSizeColumns(Integer.MAX_VALUE);
    }

    /** Sizes the columns to their header and contents, none wider than maxWidth. */
    public void autoSizeColumns(int maxWidth)
    {
        for (int col = 0; col < getColumnCount(); col++) {
            TableColumn column = getColumnModel().getColumn(col);
            int w = 20;
            TableCellRenderer hr = column.getHeaderRenderer() != null ? column.getHeaderRenderer()
                : getTableHeader() != null ? getTableHeader().getDefaultRenderer() : null;
            if (hr != null)
                w = Math.max(w, hr.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, col)
                                  .getPreferredSize().width + 8);
            int rows = Math.min(getRowCount(), 500);
            for (int row = 0; row < rows; row++) {
                Component c = prepareRenderer(getCellRenderer(row, col), row, col);
                w = Math.max(w, c.getPreferredSize().width + getIntercellSpacing().width + 6);
            }
            column.setPreferredWidth(Math.min(w, maxWidth));
        }
    }

    // ---- clipboard

    /** Uses the clipboard for pasting values into the columns of the class. */
    public void setClipboard(Class<?> columnClass, DefaultTableClipboard clipboard)
    {
        d_clipboards.put(columnClass, clipboard);
    }

    /** The clipboard of the column (view index). */
    public DefaultTableClipboard getClipboard(int col)
    {
        Class<?> cls = getColumnClass(col);
        for (Map.Entry<Class<?>, DefaultTableClipboard> e : d_clipboards.entrySet())
            if (e.getKey().isAssignableFrom(cls))
                return e.getValue();
        return d_defaultClipboard;
    }

    /** Copies the selected cells. */
    public void copySelection()
    {
        d_defaultClipboard.copy(this);
    }

    /** Pastes into the table from the selected cell on. */
    public void pasteSelection()
    {
        d_defaultClipboard.paste(this);
    }

    /** Empties the selected editable cells. */
    public void clearSelectedCells()
    {
        if (!stopEditing())
            return;
        for (int row : getSelectedRows())
            for (int col : getSelectedColumns())
                if (isCellEditable(row, col))
                    setValueAt(null, row, col);
    }

    // ---------------------------------------------------------------------------------------------

    /** The text editor's parser: the value of the text. */
    @FunctionalInterface
    public interface Parser<T>
    {
        T parse(String text) throws ParseException;
    }

    /** Renderer of values with a unit: the number and the unit, right-aligned. */
    @SuppressWarnings("rawtypes")
    public static class UnitDoubleRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public UnitDoubleRenderer()
        {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        protected void setValue(Object value)
        {
            setText(value instanceof UnitDouble ? Global.format((UnitDouble) value) : value == null ? "" : value.toString());
        }
    }

    /** Renderer showing a value as the text the function gives. */
    public static class FormattedRenderer<T> extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private final Function<? super T, String> d_format;

        public FormattedRenderer(Function<? super T, String> format)
        {
            d_format = format;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void setValue(Object value)
        {
            String s;
            try {
                s = value == null ? "" : d_format.apply((T) value);
            } catch (ClassCastException e) {
                s = value.toString();
            }
            setText(s == null ? "" : s);
            setToolTipText(s == null || s.isEmpty() ? null : s);
        }
    }

    /**
     * Text cell editor of values of type T: the text is parsed and the value checked; an invalid
     * entry keeps the editor open with a red border.
     */
    public static class ValidatedEditor<T> extends DefaultCellEditor
    {
        private static final long serialVersionUID = 1L;

        private final Function<? super T, String> d_format;
        private final Parser<? extends T> d_parser;
        private final Predicate<? super T> d_valid;
        private final JTextField d_field;
        private T d_value;

        /**
         * @param format    text of a value
         * @param parser    value of a text
         * @param valid     which values are valid
         * @param addBorder whether the text field keeps a border while editing
         */
        public ValidatedEditor(Function<? super T, String> format, Parser<? extends T> parser,
                               Predicate<? super T> valid, boolean addBorder)
        {
            super(new JTextField());
            d_format = format;
            d_parser = parser;
            d_valid = valid;
            d_field = (JTextField) getComponent();
            if (!addBorder)
                d_field.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            setClickCountToStart(2);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            d_value = (T) value;
            super.getTableCellEditorComponent(table, value, isSelected, row, column);
            d_field.setText(value == null ? "" : d_format.apply((T) value));
            d_field.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            return d_field;
        }

        @Override
        public boolean stopCellEditing()
        {
            String text = d_field.getText();
            try {
                T v = text.trim().isEmpty() ? null : d_parser.parse(text.trim());
                if (v != null && !d_valid.test(v))
                    throw new ParseException("invalid", 0);
                d_value = v;
            } catch (ParseException | RuntimeException e) {
                d_field.setBorder(new LineBorder(java.awt.Color.RED));
                return false;
            }
            return super.stopCellEditing();
        }

        @Override
        public Object getCellEditorValue()
        {
            return d_value;
        }
    }

    /** Cell editor of values with a unit, entered in the unit (or with a compatible unit written after the number). */
    @SuppressWarnings("rawtypes")
    public static class UnitDoubleEditor extends ValidatedEditor<UnitDouble>
    {
        private static final long serialVersionUID = 1L;

        public UnitDoubleEditor(Unit unit)
        {
            super(v -> v == null ? "" : Global.format(v, unit), new UnitParser(unit), v -> !Double.isNaN(v.getRawValue()), false);
            ((JTextField) getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static final class UnitParser implements Parser<UnitDouble>
    {
        private final Unit d_unit;

        UnitParser(Unit unit)
        {
            d_unit = unit;
        }

        @Override
        public UnitDouble parse(String text) throws ParseException
        {
            String t = text.trim();
            int end = 0;
            while (end < t.length() && "+-0123456789.eE".indexOf(t.charAt(end)) >= 0)
                end++;
            double v;
            try {
                v = Double.parseDouble(t.substring(0, end));
            } catch (NumberFormatException e) {
                throw new ParseException("\"" + text + "\" is not a number.", 0);
            }
            String u = t.substring(end).trim();
            if (u.isEmpty() || u.equals(d_unit.toString()))
                return new UnitDouble(v, d_unit);
            Unit given;
            try {
                given = new Unit(javax.measure.unit.Unit.valueOf(u));
            } catch (RuntimeException e) {
                throw new ParseException("Unknown unit \"" + u + "\".", end);
            }
            if (!given.isCompatible(d_unit))
                throw new ParseException("The unit \"" + u + "\" does not fit " + d_unit + ".", end);
            return new UnitDouble(v, given).convert(d_unit);
        }
    }

    /**
     * A command of a table editor: a named action (with icon and key) on a table, shown as a
     * button and bound to its key stroke on the table.
     */
    public static class TableCommand extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private final guiTable d_table;
        private final BiConsumer<ActionEvent, guiTable> d_action;

        /**
         * @param iconPath resource path of the icon ("" for none)
         * @param key      key stroke on the table, or null
         */
        public TableCommand(guiTable table, String name, String iconPath, KeyStroke key,
                            BiConsumer<ActionEvent, guiTable> action)
        {
            super(name);
            d_table = table;
            d_action = action;
            if (iconPath != null && !iconPath.isEmpty()) {
                Icon icon = guiUtil.loadIcon(iconPath, 16);
                if (icon != null)
                    putValue(SMALL_ICON, icon);
            }
            putValue(SHORT_DESCRIPTION, name);
            if (key != null) {
                putValue(ACCELERATOR_KEY, key);
                String id = "guiTable.cmd." + name;
                table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, id);
                table.getActionMap().put(id, this);
            }
        }

        public guiTable getTable()
        {
            return d_table;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (!d_table.stopEditing())
                return;
            d_action.accept(e, d_table);
        }
    }
}
