package thunderheadeng.gui;

public class DropDownButton extends javax.swing.JButton {
}
