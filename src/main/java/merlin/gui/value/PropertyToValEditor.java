package merlin.gui.value;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Property;

/**
 * Edits values with an editor of properties (values that may differ between the objects edited):
 * a value is given to the editor as a uniform property, and null as a non-uniform one; a
 * non-uniform property edited reads as null.
 */
public class PropertyToValEditor<T> implements IValEditor<T>
{
    private final Class<T> d_type;
    private final IValEditor<Property<T>> d_editor;

    public PropertyToValEditor(Class<T> type, IValEditor<Property<T>> editor)
    {
        d_type = type;
        d_editor = editor;
    }

    private static <T> T toValue(Property<T> p)
    {
        // A null or non-uniform property reads as null.
        return p != null && p.isUniform() ? p.get() : null;
    }

    @Override
    public Class<T> getType()
    {
        return d_type;
    }

    @Override
    public T getValue()
    {
        return toValue(d_editor.getValue());
    }

    @Override
    public void setValue(T value)
    {
        // Null is passed on as a non-uniform property, so the inner editor shows its mixed state.
        d_editor.setValue(value != null ? Property.of(value) : Property.nonUniform());
    }

    @Override
    public <DomainT extends Mediator> T commit(DomainT domain)
    {
        // The committed property is mapped to a value the same way as getValue.
        return toValue(d_editor.commit(domain));
    }

    @Override
    public JComponent getComponent()
    {
        return d_editor.getComponent();
    }

    @Override
    public void add(GridBagHelper gb)
    {
        d_editor.add(gb);
    }

    @Override
    public boolean isLive()
    {
        return d_editor.isLive();
    }

    @Override
    public String formatNonLiveValue()
    {
        return d_editor.formatNonLiveValue();
    }
}
