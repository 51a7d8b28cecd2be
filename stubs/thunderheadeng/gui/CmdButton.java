package thunderheadeng.gui;

public class CmdButton extends javax.swing.JButton {
}
