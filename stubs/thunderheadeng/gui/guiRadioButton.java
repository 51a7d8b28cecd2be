package thunderheadeng.gui;

public class guiRadioButton extends javax.swing.JRadioButton {
}
