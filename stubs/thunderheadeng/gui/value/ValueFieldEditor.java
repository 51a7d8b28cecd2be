package thunderheadeng.gui.value;

public class ValueFieldEditor<T> {
}
