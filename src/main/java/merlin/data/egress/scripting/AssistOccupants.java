/*
 * Describes a destination action for an occupant who assists clients as part of an
 * AssistedEvacTeam. All of its settings live in one PropertySet and are keyed by the static
 * DisplayProp constants. The static block registers those props, groups awareness, rooms and
 * radius as one composite scenario property, and declares the team and room dependencies that
 * takeDepSnapshot later reads. Access goes through get and set, or through getProperty and
 * setProperty, which route the name specially. set raises change events under a pause and clears
 * ROOMS when awareness leaves room mode, while getDestination hands out an inner Destination whose
 * identity is the team alone.
 */
package merlin.data.egress.scripting;

import common.data.ClientAwareness;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class AssistOccupants extends AMerlinObj implements IDestinationAction, IDirectDependent<MerlinData>, ICyclicSurrogate 
{
    private static final long serialVersionUID = 1;

    public static final DisplayProp<AssistedEvacTeam> TEAM = DisplayProps.build("AssistOccupants.TEAM",
            AssistedEvacTeam.class, null, Intl.intl("Team"),
            Intl.intl("The team on which the occupant will assist."))
            .attrMarkScenarioSupported().attrToProp();

    public static final DisplayProp<ClientAwareness> CLIENT_AWARENESS = DisplayProps.build("AssistOccupants.CLIENT_AWARENESS",
            ClientAwareness.class, ClientAwareness.GLOBAL, Intl.intl("Client Awareness"),
            Intl.intl("Determines which clients the assistant can assist."))
            .attrMarkScenarioSupported().attrFormatValue(awareness -> awareness.name)
            .attrToProp();

    /**
     * Defaults to an empty set; the formatter shows the room names, or "[none]" when the set is
     * empty.
     */
    public static final DisplayProp<Set<IEgressOccupiable>> ROOMS = DisplayProps.buildGeneric("AssistOccupants.ROOMS",
            IEgressOccupiable.class, DisplayProps.emptySet(IEgressOccupiable.class), Intl.intl("Rooms"),
            Intl.intl("The rooms in which this assistant can assist clients."))
            .attrMarkScenarioSupported().attrFormatValue(rooms -> MerlinUtil.formatNamedSet(rooms, Intl.intl("[none]")))
            .attrToProp();

    /**
     * Text shown in place of an infinite radius; the radius default below is positive infinity
     * metres, meaning no distance limit.
     */
    public static final String AWARENESS_RADIUS_DISABLED_STR = Intl.intl("INF");
    public static final DisplayProp<UnitDouble> AWARENESS_RADIUS = DisplayProps.build("AssistOccupants.AWARENESS_RADIUS",
            new UnitDouble(Double.POSITIVE_INFINITY, SI.METER), Intl.intl("Awareness Radius"),
            String.format(Intl.intl("The assistant will only assist clients they have been within this distance to.\n\"%s\" may be specified to disable distance requirements."),
            AWARENESS_RADIUS_DISABLED_STR), 0).attrMarkScenarioSupported().attrToProp();

    public static final PropertyDefs<AssistOccupants> PROP_TYPES;
    public static final List<IPropertySet.Prop<?>> ALL_PROPS;
    static
    {
        // NAME is listed with the stored props even though it is never stored: getProperty derives
        // it from the team.
        PROP_TYPES = new PropertyDefs<>(AssistOccupants.class, List.of(),
                NamedMerlinObj.NAME, TEAM, CLIENT_AWARENESS, ROOMS, AWARENESS_RADIUS);

        // Collected reflectively from the public static Prop fields of this class; restoreFrom
        // walks this list to copy every stored setting.
        ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(AssistOccupants.class);

        // The three assistance settings are registered together, so scenarios treat awareness,
        // rooms and radius as one unit.
        PROP_TYPES.registerCompositeScenarioProperty(CLIENT_AWARENESS, ROOMS, AWARENESS_RADIUS);

        // The team is a strong dependency held as a plain value, while each room in ROOMS is a
        // weak dependency held inside a set; takeDepSnapshot reports both through PROP_TYPES.
        PROP_TYPES.registerDependency(TEAM, Dependencies.newDependencyAsValue(TEAM, DLink.STRONG,
                AssistedEvacTeam.class, Predicates.alwaysTrue()));
        PROP_TYPES.registerDependency(ROOMS, Dependencies.newDependencyInSet(ROOMS, DLink.WEAK,
                IEgressOccupiable.class, Predicates.alwaysTrue()));
    }

    /**
     * The only instance state; every setting except the derived name is read from and written to
     * this set.
     */
    private PropertySet d_props;

    public AssistOccupants(AssistedEvacTeam team)
    {
        // Only TEAM is stored at construction, so the other props answer with their defaults until
        // set.
        d_props = new PropertySet();
        d_props.set(TEAM, team);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

    @Override
    public AssistOccupants clone()
    {
        AssistOccupants clone = (AssistOccupants) super.clone();
        // Gives the clone its own PropertySet so that edits made through set on one object do not
        // land in the other's property map.
        clone.d_props = d_props.clone();
        return clone;
    }

    @Override
    public AssistOccupants getRestoreObj()
    {
        // The restore snapshot is a clone, which restoreFrom later copies back prop by prop.
        return clone();
    }

    @Override
    public void restoreFrom(Object obj)
    {
        // Any object that is not an AssistOccupants is ignored and leaves this one unchanged.
        if (!(obj instanceof AssistOccupants ao))
        {
            return;
        }

        // Updates are paused around the loop so the copies of all props are delivered as one batch
        // instead of one event per prop.
        pauseUpdates();
        for (IPropertySet.Prop prop : ALL_PROPS)
        {
            d_props.setIfNotDefault(prop, ao.d_props.get(prop));
        }
        resumeUpdates();
    }

    /**
     * These three flags all return false, so this action is neither forced to the end of a
     * behavior, nor terminal, nor immediate.
     */
    @Override
    public boolean mustBeLast()
    {
        return false;
    }

    @Override
    public boolean isTerminal()
    {
        return false;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public String getName()
    {
        // The name is derived from the team each time it is read, so renaming the team renames
        // this action; a null team is not handled here.
        return String.format(Intl.intl("Assist <%s>"), get(TEAM).getName());
    }

    @Override
    public void setName(String name)
    {
        // Fixed name. Do not allow modification.
    }

    @Override
    public PropertyDefs<AssistOccupants> getAllLocalProperties()
    {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int options)
    {
        return PROP_TYPES.props();
    }

    @Override
    public Object getProperty(Object property)
    {
        // NAME is checked first because it is not stored in d_props and must come from getName.
        if (property == NamedMerlinObj.NAME)
        {
            return getName();
        }
        else if (property instanceof IPropertySet.Prop<?> prop)
        {
            return get(prop);
        }
        else
        {
            // Any key that is neither NAME nor a Prop is answered with the NOT_SUPPORTED marker
            // instead of null.
            return ICompElement.NOT_SUPPORTED;
        }
    }

    @Override
    public <T> void setProperty(Object property, T value)
    {
        if (property == NamedMerlinObj.NAME)
        {
            // Routed to setName, which discards the value, so the name cannot be changed through
            // properties either.
            setName((String) value);
        }
        else if (property instanceof IPropertySet.Prop<?> prop)
        {
            set((IPropertySet.Prop<T>) prop, value);
        }
    }

    public <T> T get(IPropertySet.Prop<T> prop)
    {
        // Unchecked cast; the Prop's type parameter is what guarantees that the stored value has
        // type T.
        return (T) d_props.get(prop);
    }

    public <T> void set(IPropertySet.Prop<T> prop, T value)
    {
        // Equal values return early, so no change event fires; this also ends the nested ROOMS
        // reset when ROOMS is already empty.
        if (!Objects.equals(value, d_props.get(prop)))
        {
            // The pause wraps the store, the change event and any cascading ROOMS reset. For
            // example, switching awareness from ROOMS to GLOBAL stores GLOBAL, fires its event,
            // then recurses once to empty ROOMS.
            try (IMerlinObj.EventPause paused = openPause())
            {
                d_props.setIfNotDefault(prop, value);
                changedEvt(prop);
    
                // Keys are compared rather than Prop identity, so any Prop carrying the
                // CLIENT_AWARENESS key triggers the reset.
                if (prop.key.equals(CLIENT_AWARENESS.key) && value != ClientAwareness.ROOMS)
                {
                    // Rooms only apply to room-based awareness; clear them otherwise.
                    set(ROOMS, Collections.emptySet());
                }
            }
        }
    }

    @Override
    public IDestination getDestination()
    {
        // A new Destination is built on each call; callers rely on equals and hashCode instead of
        // identity.
        return new Destination();
    }

    /**
     * Inner class tied to its AssistOccupants: two destinations are equal when their actions share
     * an equal team, whatever their rooms, awareness or radius.
     */
    public class Destination implements IDestination
    {
        @Override
        public IUnreachable getUnreachable(IEgressComp source)
        {
            return null; // This destination is reachable from any component
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj == this || (obj instanceof Destination other && other.getAction().get(TEAM).equals(AssistOccupants.this.get(TEAM)));
        }

        @Override
        public int hashCode()
        {
            // Hashes only the team, which keeps it consistent with equals.
            return 0xfa9832f ^ getAction().get(TEAM).hashCode(); // Completely arbitrary, but fixed
        }

        protected AssistOccupants getAction()
        {
            return AssistOccupants.this;
        }

        @Override
        public Collection<? extends IEgressComp> getExitComponents() throws Exception
        {
            throw new Exception(); // This is not a real location, and thus should never provide exit components.
        }
    }

    @Override
    public void takeDepSnapshot(DepList<MerlinData> deps)
    {
        // Reports the TEAM and ROOMS dependencies registered in the static block.
        PROP_TYPES.takeDepSnapshot(this, deps);
    }

    @Override
    public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet)
    {
        if (comparable == this)
        {
            return true;
        }
        else if (comparable == null || getClass() != comparable.getClass())
        {
            return false;
        }

        // The name is not compared because it is derived from TEAM; comparedSet is passed through
        // so mutually referencing objects are not compared twice.
        AssistOccupants comparableAction = (AssistOccupants) comparable;

        // The team, awareness, rooms and radius are all compared.
        return theUtil.equal(getProperty(TEAM), comparableAction.getProperty(TEAM), comparedSet)
                && theUtil.equal(getProperty(CLIENT_AWARENESS), comparableAction.getProperty(CLIENT_AWARENESS), comparedSet)
                && theUtil.equal(getProperty(ROOMS), comparableAction.getProperty(ROOMS), comparedSet)
                && theUtil.equal(getProperty(AWARENESS_RADIUS), comparableAction.getProperty(AWARENESS_RADIUS), comparedSet);
    }

    private int surrogateHashCode()
    {
        // Uses the inherited hashCode of this object.
        return hashCode();
    }
}
