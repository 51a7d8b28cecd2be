package thunderheadeng.gui;

public class MRUMenu extends javax.swing.JMenu {
}
