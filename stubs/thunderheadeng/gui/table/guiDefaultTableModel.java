package thunderheadeng.gui.table;

public class guiDefaultTableModel extends javax.swing.table.DefaultTableModel {
}
