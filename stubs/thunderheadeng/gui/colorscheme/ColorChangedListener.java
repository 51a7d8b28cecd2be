package thunderheadeng.gui.colorscheme;

public interface ColorChangedListener {
}
