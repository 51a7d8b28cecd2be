package thunderheadeng.gui;

public class guiCheckBox extends javax.swing.JCheckBox {
}
