/*
 * Configures an action that sends an occupant toward their current trigger. Its arrival radius,
 * tracking mode and choice for an unreachable trigger are held in a PropertySet keyed by the
 * public static DisplayProp constants. Generic getProperty and setProperty route NAME to the name
 * and any other Prop to get and set, and set fires changedEvt only when the value really changes.
 * Restore support clones the object through getRestoreObj and later copies the name and properties
 * back with restoreFrom. getDestination hands out one shared Destination.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.util.ILabeledEnum;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class GotoCurrentAttractor extends NamedMerlinObj implements IBehaviorAction, IDestinationAction {
    //==============================================================================
    static final long serialVersionUID = 1L;

    //==============================================================================

    // Tracking options for GotoCurrentAttractor
    public enum Tracking implements ILabeledEnum {
        /**
         * The name field holds the localized label, while Enum.name() still returns the constant
         * identifier such as DYNAMIC_ONCE.
         */
        DYNAMIC_ONCE(Intl.intl("Go to trigger"),
                Intl.intl("The occupant seeks their current trigger until they are within the arrival\n" +
                        "radius and there is a clear line-of-sight to the trigger.")),
        DYNAMIC_CONTINUOUS(Intl.intl("Follow trigger"),
                Intl.intl("The occupant seeks and follows the trigger as long as the\n" +
                        "trigger still exists.")),
        INITIAL_LOC(Intl.intl("Go to initial location"),
                Intl.intl("The occupant records the location of their current trigger when the action\n" +
                        "is started, and then seeks that point until they are within the arrival radius\n" +
                        "and there is a clear line-of-sight to the point.\n" +
                        "NOTE: The trigger might not still be at the point when the occupant\n" +
                        "arrives."));
        
        //--------------------------------------------------------------------------
        public final String name;
        public final String desc;
        
        //--------------------------------------------------------------------------
        Tracking(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }
        
        @Override
        public String getDescription() {
            return desc;
        }
        
        @Override
        public String getName() {
            return name;
        }
    }

    public enum TargetUnreachable implements ILabeledEnum {
        SKIP(Intl.intl("Skip action"),
                Intl.intl("This action is skipped.")),
        WAIT(Intl.intl("Wait"),
                Intl.intl("The occupant waits until the trigger becomes reachable again."));

        public final String name;
        public final String desc;

        TargetUnreachable(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }

        @Override
        public String getDescription() {
            return desc;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public static final DisplayProp<UnitDouble> PROP_ARRIVAL_RADIUS = DisplayProps.build("GotoCurrentAttractor.ARRIVAL_RADIUS",
            new UnitDouble(1, SI.METER), Intl.intl("Arrival Radius"),
            Intl.intl("The distance to the trigger at which the occupant decides they have reached the trigger."), 0)
            .attrMarkScenarioSupported().attrToProp();
    /**
     * attrFormatValue reads v.name, the label field, so the value is shown as "Go to trigger"
     * rather than as the constant name.
     */
    public static final DisplayProp<Tracking> PROP_TRACKING = DisplayProps.build("GotoCurrentAttractor.TRACKING",
            Tracking.class, Tracking.DYNAMIC_ONCE,
            Intl.intl("Tracking"),
            Intl.intl("Defines how the occupant will track the trigger."))
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v.name)
            .attrToProp();
    public static final DisplayProp<TargetUnreachable> PROP_UNREACHABLE = DisplayProps.build("GotoCurrentAttractor.PROP_UNREACHABLE",
            TargetUnreachable.class, TargetUnreachable.SKIP,
            Intl.intl("Destination unreachable"),
            Intl.intl("Defines what to do if the trigger becomes unreachable, such as if all paths to the trigger become blocked."))
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v.name)
            .attrToProp();

    /**
     * Collected from the public static Prop fields of this class during class initialization, so
     * the three PROP_ constants must stay declared above this line; one declared later would still
     * be null when read here.
     */
    private static final Collection<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(GotoCurrentAttractor.class);
    /**
     * Key-to-property lookup that clone uses to find the Prop for each stored value.
     */
    private static final Map<Object, IPropertySet.Prop<?>> ALL_PROPS_MAP = IPropertySet.getKeyToPropMap(ALL_PROPS);

    public static final PropertyDefs<GotoCurrentAttractor> PROP_TYPES = new PropertyDefs<>(
            GotoCurrentAttractor.class, List.of(), ALL_PROPS, NAME);

    //==============================================================================
    private PropertySet d_props = new PropertySet();

    //==============================================================================
    public GotoCurrentAttractor() {
        // A null name makes getName fall back to the localized default label.
        super(null); // name will be autogenerated
    }
    /**
     * Tracking is not set here, so it stays at its default, DYNAMIC_ONCE.
     */
    public GotoCurrentAttractor(String name, UnitDouble arriveRad, TargetUnreachable unreachable) {
        super(name);

        set(PROP_ARRIVAL_RADIUS, arriveRad);
        set(PROP_UNREACHABLE, unreachable);
    }

    @Override
    public GotoCurrentAttractor clone() {
        GotoCurrentAttractor clone = (GotoCurrentAttractor) super.clone();
        // getSetName is used instead of getName so that a null name stays null in the clone rather
        // than becoming the default label.
        clone.setName(getSetName());
        // Each stored value is passed to the lambda along with its Prop, found through
        // ALL_PROPS_MAP; display properties copy the value with cloneValue, and any other value is
        // reused as it is.
        clone.d_props = MerlinUtil.clone(d_props, ALL_PROPS_MAP::get,
                (prop, v) -> prop instanceof IDisplayProp
                        ? ((IDisplayProp<Object>)prop).cloneValue(v)
                        : v);
        return clone;
    }

    @Override
    public GotoCurrentAttractor getRestoreObj() {
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        GotoCurrentAttractor gca;
        if( !(obj instanceof GotoCurrentAttractor) )
            return;
        gca = (GotoCurrentAttractor) obj;

        pauseUpdates();
        setName(gca.getSetName());
        // The other object's PropertySet reference is taken over, so both objects share one set
        // afterwards; changedEvt() is then fired without an argument because any property may have
        // changed.
        d_props = gca.d_props;
        changedEvt();
        resumeUpdates();
    }
    
    public boolean surrogateEquals(Object comparable) {
        if( comparable == this ) { return true; }
        if( comparable == null || !getClass().equals(comparable.getClass()) ) { return false; }
        GotoCurrentAttractor gca = (GotoCurrentAttractor) comparable;
        
        // getName includes the default label, so an unnamed action equals one explicitly named
        // with that label when the three properties compare equal.
        return getName().equals(gca.getName()) && d_props.compare(gca.d_props,
                PROP_UNREACHABLE, PROP_TRACKING, PROP_ARRIVAL_RADIUS);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        // Objects.equals treats two nulls as equal, so setting the value already stored, for
        // example a 1 m radius twice, fires no change event the second time.
        if( Objects.equals(d_props.get(prop), value) )
            return;
        d_props.setIfNotDefault(prop, value);
        changedEvt(prop);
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
        return false;
    }

    @Override
    public String getSetName() {
        return super.getName();
    }

    @Override
    public String getName() {
        String name = super.getName();
        // Null means no name was set; getSetName returns the raw null for callers that must keep
        // that distinction.
        if( name == null )
            name = Intl.intl("Goto Current Trigger");
        return name;
    }

    @Override
    public PropertyDefs<GotoCurrentAttractor> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES.props();
    }

    @Override
    public <T> void setProperty(Object prop, T value) {
        if( prop == NAME ) {
            setName((String)value);
        }
        else if( prop instanceof IPropertySet.Prop ) {
            set((IPropertySet.Prop<T>)prop, value);
        }
    }
    @Override
    public Object getProperty(Object prop) {
        // NAME maps to the display name, including the default; keys that are not Props get
        // NOT_SUPPORTED.
        if( prop == NAME ) {
            return getName();
        }
        else if( prop instanceof IPropertySet.Prop ) {
            return get((IPropertySet.Prop<?>)prop);
        }
        return NOT_SUPPORTED;
    }

    @Override
    public IDestination getDestination() {
        // One shared, stateless Destination serves every instance.
        return Destination.INSTANCE;
    }

    //==============================================================================
    private static class Destination implements IDestination {
        public static final Destination INSTANCE = new Destination();
        @Override
        public IUnreachable getUnreachable(IEgressComp source) {
            // Reports no unreachable information for any source.
            return null;
        }

        @Override
        public Collection<? extends IEgressComp> getExitComponents() throws Exception {
            // Every call throws a plain Exception with no message, so any caller that reaches this
            // must handle it.
            throw new Exception();
        }
    }
}
