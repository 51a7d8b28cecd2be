package thunderheadeng.gui.colorscheme;

public class ColorScheme {
}
