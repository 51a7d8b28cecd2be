package thunderheadeng.gui.value;

public class BooleanValEditor {
}
