package thunderheadeng.gui.colorscheme;

public class ColorValEditor {
}
