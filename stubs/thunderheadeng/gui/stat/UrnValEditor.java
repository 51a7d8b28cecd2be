package thunderheadeng.gui.stat;

public class UrnValEditor<T> {
}
