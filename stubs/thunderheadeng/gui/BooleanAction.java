package thunderheadeng.gui;

public abstract class BooleanAction extends guiAction {
}
