package thunderheadeng.gui;

public class guiComboBox<T> extends javax.swing.JComboBox<T> {
}
