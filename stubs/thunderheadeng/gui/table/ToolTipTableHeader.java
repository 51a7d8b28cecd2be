package thunderheadeng.gui.table;

public class ToolTipTableHeader extends javax.swing.table.JTableHeader {
}
