package merlin.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * A check box shown in a table header (or a cell). In a header it works as a check box: a click on
 * its column's header toggles it and tells its action listeners (e.g. to check or clear every
 * row).
 */
public class CheckboxTableCellRenderer extends JCheckBox implements TableCellRenderer
{
    private static final long serialVersionUID = 1L;

    private JTableHeader d_header;

    public CheckboxTableCellRenderer()
    {
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column)
    {
        // A row below zero means the header is being drawn. The header shows the box's own
        // selected state, not the value.
        if (row < 0 && table != null) {
            hookHeader(table.getTableHeader());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setBackground(UIManager.getColor("TableHeader.background"));
            setForeground(UIManager.getColor("TableHeader.foreground"));
        } else {
            // The same component draws every cell, so a non-Boolean value shows whatever state was
            // drawn last.
            if (value instanceof Boolean)
                setSelected((Boolean) value);
            if (table != null) {
                setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            }
        }
        // Needed so the background colors set above are actually painted.
        setOpaque(true);
        return this;
    }

    /** Makes clicks on this renderer's column header toggle the check box. */
    private void hookHeader(JTableHeader header)
    {
        // The header is drawn repeatedly; this check adds only one mouse listener per header.
        if (header == null || header == d_header)
            return;
        d_header = header;
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel cols = header.getColumnModel();
                int viewCol = cols.getColumnIndexAtX(e.getX());
                // The listener covers the whole header; only clicks on a column drawn by this
                // renderer toggle it. A click past the last column gives -1.
                if (viewCol < 0 || cols.getColumn(viewCol).getHeaderRenderer() != CheckboxTableCellRenderer.this)
                    return;
                // toggles the box and tells the action listeners
                doClick(0);
                // The header is not redrawn on its own after the toggle.
                header.repaint();
            }
        });
    }
}
