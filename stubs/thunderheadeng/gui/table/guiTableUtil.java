package thunderheadeng.gui.table;

public class guiTableUtil {
}
