/*
 * A behavior action that abandons reserved occupant targets, either only the most recent one or
 * all of them, as chosen by the WHICH property. It runs immediately, is not terminal and does not
 * need to be last. Its name is computed from WHICH and cannot be set. Values live in a private
 * PropertySet: clone copies it, and restoreFrom writes straight into it without change events.
 * surrogateEquals treats two instances as equal when they have the same class and the same WHICH
 * choice.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class AbandonOccTargets extends AMerlinObj implements IBehaviorAction
{
    private static final long serialVersionUID = 1L;

    /**
     * Each choice has a short label for display and a longer description of its effect.
     */
    public static enum Which
    {
        MOST_RECENT(Intl.intl("Most Recent"), Intl.intl("Abandons the most recently used occupant target.")),
        ALL(Intl.intl("All"), Intl.intl("Abandons all reserved occupant targets."));

        public final String shortDesc;
        public final String longDesc;

        private Which(String shortDesc, String longDesc)
        {
            this.shortDesc = shortDesc;
            this.longDesc = longDesc;
        }
    };

    /**
     * The key is a fixed Integer, unlike the string keys used elsewhere. The default is ALL, shown
     * by its short label.
     */
    public static final DisplayProp<Which> WHICH = DisplayProps.build(Integer.valueOf(-1289179601),
            Which.class, Which.ALL, Intl.intl("Locations"), Intl.intl("Defines which location(s) will be abandoned."))
            .attrMarkScenarioSupported()
            .attrFormatValue(which -> which.shortDesc)
            .attrToProp();

    /**
     * Collected from the public static props declared on this class, such as WHICH. This list
     * drives restoreFrom and PROP_TYPES.
     */
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(AbandonOccTargets.class);

    /**
     * Built with no parent definitions, the collected props and NAME, so NAME shows up among the
     * property types even though setName ignores it.
     */
    public static final PropertyDefs<AbandonOccTargets> PROP_TYPES = new PropertyDefs<>(AbandonOccTargets.class,
            List.of(), ALL_PROPS, NamedMerlinObj.NAME);

    private PropertySet d_props = new PropertySet();
    
    @Override
    public AbandonOccTargets clone()
    {
        AbandonOccTargets clone = (AbandonOccTargets) super.clone();
        
        // Without this copy the clone and the original would share one property set after
        // super.clone.
        clone.d_props = d_props.clone();
        
        return clone;
    }

    @Override
    public AbandonOccTargets getRestoreObj()
    {
        return clone();
    }

    @Override
    public void restoreFrom(Object obj)
    {
        if(!(obj instanceof AbandonOccTargets))
            return;
        
        AbandonOccTargets ao = (AbandonOccTargets)obj;
        
        pauseUpdates();
        
        // Writes go directly into d_props instead of through set, so no changedEvt fires for each
        // property. The name needs no restoring because it is derived.
        for(IPropertySet.Prop prop : ALL_PROPS)
            d_props.setIfNotDefault(prop, ao.d_props.get(prop));
        
        resumeUpdates();
    }

    @Override
    public boolean isTerminal()
    {
        return false;
    }

    @Override
    public boolean mustBeLast()
    {
        return false;
    }

    @Override
    public boolean isImmediate()
    {
        // True marks the action as immediate, unlike isTerminal and mustBeLast, which are both
        // false.
        return true;
    }

    @Override
    public String getName()
    {
        // The name follows the stored choice. For example, WHICH = MOST_RECENT gives "Abandon Most
        // Recent Occ Target", and the default ALL gives "Abandon All Occ Targets".
        switch(get(WHICH))
        {
            case MOST_RECENT:
                return Intl.intl("Abandon Most Recent Occ Target");
            case ALL:
                return Intl.intl("Abandon All Occ Targets");
            default:
                assert false;
                return "";
        }
    }

    @Override
    public void setName(String name) { }
    
    @Override
    public PropertyDefs<AbandonOccTargets> getAllLocalProperties()
    {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int options)
    {
        // The options argument is ignored.
        return PROP_TYPES.props();
    }
    
    @Override
    public Object getProperty(Object property)
    {
        // NAME is matched by identity and answered with the derived name. Any key that is not a
        // Prop gives NOT_SUPPORTED.
        if(property == NamedMerlinObj.NAME)
            return getName();
        if(property instanceof IPropertySet.Prop)
            return get((IPropertySet.Prop)property);
        return ICompElement.NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(Object property, T value)
    {
        if(property == NamedMerlinObj.NAME)
            setName((String)value);
        else if(property instanceof IPropertySet.Prop)
            set((IPropertySet.Prop)property, value);
    }

    public <T> T get(IPropertySet.Prop<T> prop)
    {
        return (T)d_props.get(prop);
    }

    public <T> void set(IPropertySet.Prop<T> prop, T value)
    {
        // Setting the value already stored does nothing and fires no event. A real change is
        // stored and then reported through changedEvt.
        if(!Objects.equals(value, d_props.get(prop)))
        {
            d_props.setIfNotDefault(prop, value);
            
            changedEvt(prop);
        }
    }

    public boolean surrogateEquals(Object comparable)
    {
        if(comparable == this)
            return true;
        
        // An exact class match is required, so a subclass instance is never equal.
        if(comparable == null || !getClass().equals(comparable.getClass()))
            return false;
        
        AbandonOccTargets aoc = (AbandonOccTargets)comparable;
        
        // WHICH is an enum, so comparing with == is enough. No other property is compared.
        return get(WHICH) == aoc.get(WHICH);
    }
}
