package thunderheadeng.gui.colorscheme;

public class ColorMgr {
}
