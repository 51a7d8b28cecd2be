package thunderheadeng.gui;

public class guiToolBar extends javax.swing.JToolBar {
}
