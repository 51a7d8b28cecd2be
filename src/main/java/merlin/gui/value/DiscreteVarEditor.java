package merlin.gui.value;

import java.awt.Component;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.table.TableCellEditor;

import thunderheadeng.gui.guiComboBox;

/**
 * Shows and edits the values of a variant (see {@link VariantButton}) that are one of a few
 * values, each with its name (e.g. a door's state: open or closed).
 */
public class DiscreteVarEditor<T> implements VariantButton.IVarEditor<T>
{
    private final Map<T, String> d_names;

    /** Two values with their names. */
    public DiscreteVarEditor(T value1, String name1, T value2, String name2)
    {
        // The LinkedHashMap keeps the order given. If both values are equal, there is one entry
        // with the second name.
        d_names = new LinkedHashMap<>();
        d_names.put(value1, name1);
        d_names.put(value2, name2);
    }

    /** The values with their names, in the order offered. */
    public DiscreteVarEditor(Map<T, String> names)
    {
        // The map is copied, so later changes to the caller's map do not reach the editor.
        d_names = new LinkedHashMap<>(names);
    }

    @Override
    public String format(T value)
    {
        String name = d_names.get(value);
        // A value with no name shows its toString. Null shows as empty unless it has a name of its
        // own.
        return name != null ? name : value == null ? "" : value.toString();
    }

    @Override
    public TableCellEditor getCellEditor()
    {
        // The choices are the keys, in the order given.
        guiComboBox<T> combo = new guiComboBox<>(d_names.keySet());
        combo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @SuppressWarnings("unchecked")
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Shows the names instead of the values' toString.
                setText(format((T) value));
                return this;
            }
        });
        // Each call builds a new combo box and cell editor.
        return new DefaultCellEditor(combo);
    }

    @Override
    public List<String> getMessages()
    {
        // These values never carry messages.
        return Collections.emptyList();
    }
}
