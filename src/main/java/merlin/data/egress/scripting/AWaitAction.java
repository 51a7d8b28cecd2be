/*
 * Base for wait actions that keeps all typed property values in a private PropertySet and builds
 * cloning, undo restore, cycle-aware equality and generic property access on top of it. Which
 * properties exist comes from PROP_TYPES, built from this class and IWaitAction.PROP_TYPES.
 * getAllTypedProps keeps only the IPropertySet.Prop entries of that set, and both restoreFrom and
 * cyclicEquals iterate over that result. Writes through set fire changedEvt only when the value
 * actually changes.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Parent to all wait action implementations
 *
 */
public abstract class AWaitAction  extends AMerlinObj implements IWaitAction, ICyclicSurrogate
{
    private static final long serialVersionUID = 1L;
    
    public static final PropertyDefs<AWaitAction> PROP_TYPES = new PropertyDefs<>(AWaitAction.class, IWaitAction.PROP_TYPES);

    private PropertySet d_props = new PropertySet();

    @Override
    public AWaitAction clone()
    {
        AWaitAction clone = (AWaitAction) super.clone();

        // super.clone copies fields shallowly and would leave both objects sharing one property
        // set. Cloning it lets edits to the copy stay out of the original.
        clone.d_props = d_props.clone();

        return clone;
    }

    @Override
    public PropertyDefs<? extends AWaitAction> getAllLocalProperties()
    {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int options)
    {
        // The options argument is ignored, so every caller gets the full set.
        return PROP_TYPES.props();
    }

    /**
     * Requires the exact same runtime class, so two different wait action subclasses are never
     * equal. Property values are compared over the typed props, and comparedSet is passed down so
     * pairs already being compared are not revisited.
     */
    public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet)
    {
        if(comparable == this)
            return true;
        
        if(comparable == null || !comparable.getClass().equals(getClass()))
            return false;
        
        return d_props.cyclicCompare(((AWaitAction)comparable).d_props, getAllTypedProps().stream(), comparedSet);
    }

    public Collection<? extends IPropertySet.Prop<?>> getAllTypedProps()
    {
        Set<Object> props = getPropTypes(1);
        
        // Entries that are not IPropertySet.Prop are dropped. The raw cast is needed because
        // filter's result type does not match the wildcard collection.
        return (Collection) theUtil.filter(props, IPropertySet.Prop.class);
    }

    @Override
    public AWaitAction getRestoreObj()
    {
        // The undo snapshot is a full clone, which restoreFrom later copies back from.
        return clone();
    }

    @Override
    public void restoreFrom(Object obj)
    {
        // Objects of any other type are ignored silently.
        if(!(obj instanceof AWaitAction))
            return;
        
        AWaitAction ao = (AWaitAction)obj;
        
        // Property writes and their change events happen between pauseUpdates and resumeUpdates,
        // not as separate updates.
        pauseUpdates();
        
        // The name is copied through setName, separately from the typed props loop.
        setName(ao.getName());
        
        for(IPropertySet.Prop prop : getAllTypedProps())
            set(prop, ao.get(prop));
        
        resumeUpdates();
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> prop)
    {
        return (T)d_props.get(prop);
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T value)
    {
        // Compares with the currently stored value, so setting an equal value stores nothing and
        // fires no event.
        if(!Objects.equals(value, d_props.get(prop)))
        {
            d_props.setIfNotDefault(prop, value);
            
            changedEvt(prop);
        }
    }

    @Override
    public Object getProperty(Object property)
    {
        // NAME is matched by identity, not equals.
        if(property == NamedMerlinObj.NAME)
            return getName();
        if(property instanceof IPropertySet.Prop)
            return get((IPropertySet.Prop)property);
        // Unknown keys give NOT_SUPPORTED here, while setProperty just ignores them.
        return ICompElement.NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(Object property, T value)
    {
        if(property == NamedMerlinObj.NAME)
            setName((String) value);
        else if(property instanceof IPropertySet.Prop)
            set((IPropertySet.Prop)property, value);
    }
}
