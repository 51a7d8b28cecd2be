package thunderheadeng.gui.tool;

public interface Tool {
}
