package thunderheadeng.gui;

public class guiButtonGroup extends javax.swing.ButtonGroup {
}
