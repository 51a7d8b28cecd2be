package thunderheadeng.gui.table;

public class DefaultTableClipboard {
}
