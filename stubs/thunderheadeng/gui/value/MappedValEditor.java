// Replacement for the maker's library class thunderheadeng.gui.value.MappedValEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Function;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;

/**
 * Value editor of T made from an editor of U: values are mapped to the inner editor with toInner
 * and back with toOuter.
 */
public class MappedValEditor<T, U> implements IValEditor<T>
{
    private final Class<T> d_type;
    private final IValEditor<U> d_editor;
    private final Function<? super U, ? extends T> d_toOuter;
    private final Function<? super T, ? extends U> d_toInner;

    public MappedValEditor(Class<T> type, IValEditor<U> editor, Function<? super U, ? extends T> toOuter,
                           Function<? super T, ? extends U> toInner)
    {
        d_type = type;
        d_editor = editor;
        d_toOuter = toOuter;
        d_toInner = toInner;
    }

    @Override
    public Class<T> getType()
    {
        return d_type;
    }

    @Override
    public T getValue()
    {
        U inner = d_editor.getValue();
        return inner == null ? null : d_toOuter.apply(inner);
    }

    @Override
    public void setValue(T value)
    {
        d_editor.setValue(value == null ? null : d_toInner.apply(value));
    }

    @Override
    public <DomainT extends Mediator> T commit(DomainT domain)
    {
        U inner = d_editor.commit(domain);
        return inner == null ? null : d_toOuter.apply(inner);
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

    /** Value listeners hear the mapped values. */
    @Override
    public void addValueListener(PropertyChangeListener listener)
    {
        d_editor.addValueListener(new Mapped(listener));
    }

    @Override
    public void removeValueListener(PropertyChangeListener listener)
    {
        d_editor.removeValueListener(new Mapped(listener));
    }

    private final class Mapped implements PropertyChangeListener
    {
        final PropertyChangeListener d_listener;

        Mapped(PropertyChangeListener listener)
        {
            d_listener = listener;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            Object o = e.getOldValue(), n = e.getNewValue();
            try {
                o = o == null ? null : d_toOuter.apply((U) o);
                n = n == null ? null : d_toOuter.apply((U) n);
            } catch (ClassCastException ex) {
                // not values of the inner editor: pass on as is
            }
            d_listener.propertyChange(new PropertyChangeEvent(e.getSource(), e.getPropertyName(), o, n));
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof MappedValEditor.Mapped && ((MappedValEditor<?, ?>.Mapped) obj).d_listener == d_listener;
        }

        @Override
        public int hashCode()
        {
            return System.identityHashCode(d_listener);
        }
    }
}
