package thunderheadeng.gui;

public abstract class guiAction extends javax.swing.AbstractAction {
}
