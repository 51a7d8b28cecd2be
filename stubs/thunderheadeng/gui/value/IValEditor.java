// Replacement for the maker's library interface thunderheadeng.gui.value.IValEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;

/**
 * Editor of a value of type T shown by a component. A change of the value is sent to the value
 * listeners as a property change {@link #VALUE_PROP} of the component.
 * <p>
 * A live editor's value follows each edit; an editor that is not live (e.g. one whose edit
 * needs the domain to build the value) only gets its value in {@link #commit}, and meanwhile shows
 * its edit as {@link #formatNonLiveValue()}.
 */
public interface IValEditor<T>
{
    /** Property of the value change events. */
    String VALUE_PROP = "value";

    Class<T> getType();

    T getValue();

    void setValue(T value);

    /** Makes the value from the edits, in the domain (which may be given objects the value needs), and returns it. */
    <DomainT extends Mediator> T commit(DomainT domain);

    /** The component showing the editor. */
    JComponent getComponent();

    /** Adds the editor's component(s) to the current row of the helper. */
    void add(GridBagHelper gb);

    /** Whether the value follows each edit (else it is only made by {@link #commit}). */
    boolean isLive();

    /** Text of the edit of an editor that is not live. */
    String formatNonLiveValue();

    default void addListener(String prop, PropertyChangeListener listener)
    {
        getComponent().addPropertyChangeListener(prop, listener);
    }

    default void removeListener(String prop, PropertyChangeListener listener)
    {
        getComponent().removePropertyChangeListener(prop, listener);
    }

    default PropertyChangeListener[] getListeners(String prop)
    {
        return getComponent().getPropertyChangeListeners(prop);
    }

    /** Listens to the changes of the value. */
    default void addValueListener(PropertyChangeListener listener)
    {
        addListener(VALUE_PROP, listener);
    }

    default void removeValueListener(PropertyChangeListener listener)
    {
        removeListener(VALUE_PROP, listener);
    }
}
