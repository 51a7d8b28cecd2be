package thunderheadeng.gui;

public abstract class SelectableAction extends guiAction {
}
