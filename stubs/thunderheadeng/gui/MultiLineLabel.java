package thunderheadeng.gui;

public class MultiLineLabel extends javax.swing.JTextArea {
}
