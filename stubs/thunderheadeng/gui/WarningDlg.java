// Replacement for the maker's library class thunderheadeng.gui.WarningDlg (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

/**
 * Dialog listing the warnings of a report in a table (a column per piece of information), under a
 * message with the icon of the severity. Rows can be selected; the warnings can be filtered while
 * the dialog is open.
 */
public class WarningDlg<T extends IWarning> extends guiDialog
{
    private static final long serialVersionUID = 1L;

    public enum Severity
    {
        INFO("OptionPane.informationIcon"), WARNING("OptionPane.warningIcon"), ERROR("OptionPane.errorIcon");

        final String iconKey;

        Severity(String iconKey) { this.iconKey = iconKey; }
    }

    private final WarningReport<T> d_report;
    private final List<T> d_rows;
    private final JLabel d_message;
    private final JTable d_table;
    private final Model d_model = new Model();

    /** A warning dialog with an OK button. */
    public WarningDlg(Window owner, String title, String message, WarningReport<T> report)
    {
        this(owner, title, message, report, OK, Severity.WARNING);
    }

    /** @param buttons the buttons (see guiDialog) */
    public WarningDlg(Window owner, String title, String message, WarningReport<T> report, int buttons, Severity severity)
    {
        super(owner, title, buttons);
        d_report = report;
        d_rows = new ArrayList<>(report.getSortedWarnings());
        Icon icon = UIManager.getIcon(severity.iconKey);
        d_message = new JLabel(guiUtil.encodeToHtmlLabel(message), icon, JLabel.LEFT);
        d_table = new JTable(d_model);
        d_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        d_table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object value)
            {
                String s = value == null ? "" : value.toString();
                setText(s.regionMatches(true, 0, "<html>", 0, 6) || s.indexOf('<') < 0 && s.indexOf('&') < 0 ? s : "<html>" + s + "</html>");
                setToolTipText(s.isEmpty() ? null : getText());
            }
        });
        JScrollPane sp = new JScrollPane(d_table);
        sp.setPreferredSize(new Dimension(700, 250));
        getDialogPane().setLayout(new BorderLayout(0, 8));
        getDialogPane().add(d_message, BorderLayout.NORTH);
        getDialogPane().add(sp, BorderLayout.CENTER);
        setResizable(true);
    }

    private final class Model extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount()
        {
            return d_rows.size();
        }

        @Override
        public int getColumnCount()
        {
            return d_report.getColumnCount();
        }

        @Override
        public String getColumnName(int column)
        {
            return d_report.getColumnName(column);
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            return d_report.getInfo(d_rows.get(row), col);
        }
    }

    public void setMessage(String message)
    {
        d_message.setText(guiUtil.encodeToHtmlLabel(message));
    }

    /** The table of the warnings. */
    public JTable getTable()
    {
        return d_table;
    }

    /** The panel of the buttons, where more actions may be added. */
    public guiPanel getActionPanel()
    {
        return getButtonPanel();
    }

    /** The warnings of the selected rows. */
    public List<T> getSelectedWarnings()
    {
        List<T> result = new ArrayList<>();
        for (int row : d_table.getSelectedRows())
            result.add(d_rows.get(d_table.convertRowIndexToModel(row)));
        return result;
    }

    /** Drops the warnings that pass the test from the table. */
    public void removeIf(Predicate<? super T> test)
    {
        if (d_rows.removeIf(test))
            d_model.fireTableDataChanged();
    }
}
