package thunderheadeng.gui;

public class guiMenu extends javax.swing.JMenu {
}
