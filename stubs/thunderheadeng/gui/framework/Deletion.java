package thunderheadeng.gui.framework;

public class Deletion {
}
