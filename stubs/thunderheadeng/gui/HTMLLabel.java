package thunderheadeng.gui;

public class HTMLLabel extends javax.swing.JLabel {
}
