// Replacement for the maker's library class thunderheadeng.gui.value.AValEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.value;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;

/**
 * Base of value editors that are panels. Subclasses show a value in their controls
 * ({@link #loadValue}) and make the value from them ({@link #saveValue}); a change in a control
 * given to {@link #registerEd} makes the value again ({@link #updateValue}).
 * Setting or updating the value marks the editor modified and tells the value listeners.
 */
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final Class<?> d_type;
    private T d_value;
    private int d_loading = 0;

    protected AValEditor(Class<?> type)
    {
        d_type = type;
    }

    /** Shows the value in the controls. */
    protected abstract void loadValue(T value);

    /** Makes the value from the controls; the mediator is null when the value is only read. */
    protected abstract T saveValue(Mediator mediator);

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getType()
    {
        return (Class<T>) d_type;
    }

    @Override
    public T getValue()
    {
        return d_value;
    }

    @Override
    public void setValue(T value)
    {
        T old = d_value;
        d_value = value;
        d_loading++;
        try {
            loadValue(value);
        } finally {
            d_loading--;
        }
        setModified(true);
        fireValueChanged(old, value);
    }

    @Override
    public <DomainT extends Mediator> T commit(DomainT domain)
    {
        T old = d_value;
        d_value = saveValue(domain);
        setModified(false);
        fireValueChanged(old, d_value);
        return d_value;
    }

    /** Makes the value again from the controls after one of them changed. */
    protected void updateValue()
    {
        if (d_loading > 0)
            return;
        T old = d_value;
        d_value = saveValue(null);
        setModified(true);
        fireValueChanged(old, d_value);
    }

    /** Tells the value listeners that the edit changed while the value (not live) did not. */
    protected void fireNonLiveValueEdited()
    {
        if (d_loading > 0)
            return;
        setModified(true);
        firePropertyChange(VALUE_PROP, null, null);
    }

    private void fireValueChanged(Object old, Object value)
    {
        if (old == value && old != null)
            return;
        if (Objects.equals(old, value) && old != null) {
            // equal but a different object: still a new value for the listeners
            firePropertyChange(VALUE_PROP, null, value);
            return;
        }
        firePropertyChange(VALUE_PROP, old, value);
    }

    /**
     * Makes the value again each time the control changes: a value editor's value, or another
     * component's "value" property (a guiTable fires it once addValueChangedListener("value")).
     * @return the control
     */
    protected <E> E registerEd(E ed)
    {
        if (ed instanceof IValEditor) {
            ((IValEditor<?>) ed).addValueListener(e -> updateValue());
        } else if (ed instanceof Component) {
            ((Component) ed).addPropertyChangeListener(VALUE_PROP, e -> updateValue());
        }
        return ed;
    }

    @Override
    public JComponent getComponent()
    {
        return this;
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(this, 1.0);
    }

    @Override
    public boolean isLive()
    {
        return true;
    }

    @Override
    public String formatNonLiveValue()
    {
        return "";
    }
}
