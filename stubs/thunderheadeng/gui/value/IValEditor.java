package thunderheadeng.gui.value;

public interface IValEditor<T> {
}
