package thunderheadeng.gui;

public abstract class AbstractCommand extends javax.swing.AbstractAction {
}
