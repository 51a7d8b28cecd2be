package thunderheadeng.gui;

public class Utils {
}
