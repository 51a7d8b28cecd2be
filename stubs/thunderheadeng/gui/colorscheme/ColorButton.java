package thunderheadeng.gui.colorscheme;

public class ColorButton extends javax.swing.JButton {
}
