package thunderheadeng.gui.value;

public class MappedValEditor<T, U> {
}
