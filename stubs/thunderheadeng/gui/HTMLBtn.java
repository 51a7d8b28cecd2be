package thunderheadeng.gui;

public class HTMLBtn extends javax.swing.JButton {
}
