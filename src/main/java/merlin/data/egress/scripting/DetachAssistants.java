/*
 * Defines a behavior action that has no settings of its own. Its name is a fixed localized label,
 * its property definitions expose only NAME, and name changes are ignored. Generic property access
 * routes NAME to that label and other property keys to get and set. Restore support works by
 * cloning, then copying properties back between batched update calls.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class DetachAssistants extends AMerlinObj implements IBehaviorAction {
    //==============================================================================
    private static final long serialVersionUID = 1L;

    //==============================================================================
    public static final PropertyDefs<DetachAssistants> PROP_TYPES = new PropertyDefs<>(
            DetachAssistants.class, List.of(), NamedMerlinObj.NAME);

    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(WaitForAssistance.class);

    private PropertySet d_props = new PropertySet();

    //==============================================================================
    @Override
    public DetachAssistants clone() {
        // The clone gets its own copy of d_props in place of the reference taken over from the
        // original, so property changes on one do not reach the other.
        DetachAssistants clone = (DetachAssistants)super.clone();
        clone.d_props = this.d_props.clone();
        return clone;
    }

    @Override
    public DetachAssistants getRestoreObj() {
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        // Objects of any other type are ignored without error.
        if( !(obj instanceof DetachAssistants) )
            return;
        DetachAssistants ao = (DetachAssistants) obj;

        // pauseUpdates and resumeUpdates must stay paired around the copy loop; the early return
        // above comes before the pause, so nothing is left paused.
        pauseUpdates();
        // individually update props
        for( IPropertySet.Prop prop : ALL_PROPS ) {
            d_props.setIfNotDefault(prop, ao.d_props.get(prop));
        }
        resumeUpdates();
    }

    public boolean surrogateEquals(Object comparable) {
        // No state is compared, so any two instances of exactly the same class count as equal,
        // while an instance of a subclass does not.
        return comparable == this || comparable != null && comparable.getClass().equals(getClass());
    }

    @Override
    public boolean mustBeLast() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override public String getName() {
        return Intl.intl("Detach assistants");
    }

    /**
     * The name is fixed, so both setName and setProperty with NAME leave the object unchanged.
     */
    @Override
    public void setName(String name) {}

    @Override
    public PropertyDefs<DetachAssistants> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES.props();
    }

    @Override
    public Object getProperty(Object prop) {
        if(prop == NamedMerlinObj.NAME)
            return getName();
        if( prop instanceof IPropertySet.Prop )
            return get((IPropertySet.Prop<?>)prop);
        return ICompElement.NOT_SUPPORTED;
    }
    @Override
    public <T> void setProperty(Object prop, T value) {
        if( prop == NamedMerlinObj.NAME ) {
            setName((String)value);
        }
        else if( prop instanceof IPropertySet.Prop )
            set((IPropertySet.Prop<T>)prop, value);
    }

    public <T> T get(IPropertySet.Prop<T> prop) {
        return null;
    }
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
    }
}
