package thunderheadeng.gui;

public class SearchField<T> extends javax.swing.JTextField {
}
