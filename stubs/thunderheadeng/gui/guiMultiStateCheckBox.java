package thunderheadeng.gui;

public class guiMultiStateCheckBox extends javax.swing.JCheckBox {
}
