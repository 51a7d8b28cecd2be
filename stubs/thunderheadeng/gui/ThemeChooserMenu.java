package thunderheadeng.gui;

public class ThemeChooserMenu extends javax.swing.JMenu {
}
