package thunderheadeng.gui.value;

public class DiscreteValEditor<T> {
}
