package thunderheadeng.gui.value;

public abstract class APopupValEditor<T> extends thunderheadeng.gui.HTMLBtn implements IValEditor<T> {
}
