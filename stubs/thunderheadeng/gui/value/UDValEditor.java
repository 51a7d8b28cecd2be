package thunderheadeng.gui.value;

public class UDValEditor {
}
