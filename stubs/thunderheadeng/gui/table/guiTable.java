package thunderheadeng.gui.table;

public class guiTable extends javax.swing.JTable {
}
