// Replacement for the maker's library class thunderheadeng.gui.value.DiscreteValEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.value;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.Pair;

/** Value editor choosing one of a fixed set of values, shown with the formatter's text and tooltip. */
public class DiscreteValEditor<T> extends AValEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final guiComboBox<T> d_combo;

    @SafeVarargs
    public DiscreteValEditor(Class<T> type, Function<? super T, Pair<String, String>> formatter, T... values)
    {
        this(type, formatter, Arrays.asList(values));
    }

    public DiscreteValEditor(Class<T> type, Function<? super T, Pair<String, String>> formatter, Collection<? extends T> values)
    {
        super(type);
        d_combo = guiUtil.newCombo(formatter, values);
        d_combo.addActionListener(e -> updateValue());
        setLayout(new java.awt.BorderLayout());
        add(d_combo, java.awt.BorderLayout.CENTER);
        if (d_combo.getItemCount() > 0)
            setValue(d_combo.getItemAt(0));
        setModified(false);
    }

    @Override
    protected void loadValue(T value)
    {
        d_combo.setSelectedItem(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T saveValue(Mediator mediator)
    {
        return (T) d_combo.getSelectedItem();
    }
}
