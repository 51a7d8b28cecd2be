// Replacement for the maker's library class thunderheadeng.gui.value.ValueFieldEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.value;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;

/** Value editor that is a {@link ValueField}: the value is the field's committed value. */
public class ValueFieldEditor<T> implements IValEditor<T>
{
    private final Class<T> d_type;
    private final ValueField<T> d_field;

    public ValueFieldEditor(Class<T> type, ValueField<T> field)
    {
        d_type = type;
        d_field = field;
    }

    @Override
    public Class<T> getType()
    {
        return d_type;
    }

    @Override
    public T getValue()
    {
        return d_field.getTypedValue();
    }

    @Override
    public void setValue(T value)
    {
        d_field.setTypedValue(value);
    }

    /** Commits the field's text (if valid) and returns the value. */
    @Override
    public <DomainT extends Mediator> T commit(DomainT domain)
    {
        d_field.validateData(false, true);
        d_field.setModified(false);
        return getValue();
    }

    @Override
    public JComponent getComponent()
    {
        return d_field;
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(d_field, 1.0);
    }

    @Override
    public boolean isLive()
    {
        return true;
    }

    @Override
    public String formatNonLiveValue()
    {
        return d_field.getText();
    }
}
