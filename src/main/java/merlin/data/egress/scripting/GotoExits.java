/*
 * Describes a terminal action whose destination is a set of exit doors, with an empty set meaning
 * any exit. The door set lives in a PropertySet and is read and written through get and set, which
 * raise changedEvt only when the value actually changes. getDestination wraps the current door set
 * in an ExitDestination, which reports no unreachable sources and no exit components. A static
 * block registers a weak dependency on the chosen doors, limited to doors whose isExit returns
 * true.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class GotoExits extends NamedMerlinObj implements IBehaviorAction, IDestinationAction,
        IDirectDependent<MerlinData> {

    static final long serialVersionUID = 1;
    /**
     * Holds the exit set under PROP_EXITS; clone gives each copy its own instance.
     */
    private PropertySet d_props;
    public static final DisplayProp<Set<EgressDoor>> PROP_EXITS =
            DisplayProps.buildGeneric("GotoExits.EXITS",
                            Set.class, DisplayProps.emptySet(EgressDoor.class), Intl.intl("Exits"), "")
                    .attrMarkScenarioSupported()
                    .attrFormatValue((exits) -> MerlinUtil.formatNamedSet(exits, Intl.intl("[any]")))
                    .attrToProp();

    public static final PropertyDefs<GotoExits> PROP_TYPES = new PropertyDefs<GotoExits>(GotoExits.class,
            List.of(),
            NamedMerlinObj.NAME, PROP_EXITS);

    static {
        // Only doors reporting isExit are tracked as dependencies.
        PROP_TYPES.registerDependency(PROP_EXITS,
                Dependencies.newDependencyInSet(PROP_EXITS, DLink.WEAK, EgressDoor.class, (door) -> door.isExit()));
    }

    public GotoExits() {
        // An empty set makes this a go-to-any-exit behavior, as isGotoAny reports.
        this(Collections.<EgressDoor>emptySet());
    }

    public GotoExits(Set<EgressDoor> doors) {
        super(null);
        // Must exist before set runs, because set first reads the current value through get.
        d_props = new PropertySet();
        set(PROP_EXITS, doors);
    }

    /**
     * Clone
     */
    @Override
    public GotoExits clone() {
        GotoExits ge = (GotoExits) super.clone();
        // super.clone would leave both objects sharing one PropertySet, so the clone gets its own.
        ge.d_props = d_props.clone();
        return ge;
    }

    /**
     * Get object to restore with
     */
    @Override
    public GotoExits getRestoreObj() {
        return (GotoExits) clone();
    }

    /**
     * Base for restore if it changed
     */
    @Override
    public void restoreFrom(Object obj) {
        if (!(obj instanceof GotoExits ge)) {
            return;
        }
        // The set and setName calls run between pauseUpdates and resumeUpdates; the name comes
        // from getSetName so an unnamed behavior stays unnamed.
        pauseUpdates();
        set(PROP_EXITS, ge.get(PROP_EXITS));
        setName(ge.getSetName());
        resumeUpdates();
    }

    /**
     * Outgoing must be last
     */
    @Override
    public boolean mustBeLast() {
        // Unlike the elevator action, this one ends the sequence: it must be last and is terminal.
        return true;
    }

    /**
     * Is terminal
     */
    @Override
    public boolean isTerminal() {
        return true;
    }

    /**
     * Is immediate behavior
     */
    @Override
    public boolean isImmediate() {
        return false;
    }

    /**
     * Is goto any set
     */
    public boolean isGotoAny() {
        return get(PROP_EXITS).isEmpty();
    }

    /**
     * Get named property
     */
    public <T> T get(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }

    /**
     * Set named property
     */
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        // An equal value returns early, so no change event fires for a no-op assignment.
        if (Objects.equals(get(prop), value)) {
            return;
        }
        d_props.setIfNotDefault(prop, value);
        // Passes the changed property so listeners can tell which one moved.
        changedEvt(prop);
    }

    /**
     * Get local type properties
     */
    @Override
    public PropertyDefs<GotoExits> getAllLocalProperties() {
        return PROP_TYPES;
    }

    /**
     * Get properties
     */
    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES.props();
    }

    /**
     * Set property
     */
    @Override
    public <T> void setProperty(Object property, T value) {
        if (property == NAME) {
            setName((String) value);
        } else if (property instanceof IPropertySet.Prop) {
            set((IPropertySet.Prop<T>) property, value);
        }
    }

    /**
     * Get property value
     */
    @Override
    public Object getProperty(Object property) {
        if (property == NAME) {
            return getName();
        } else if (property instanceof IPropertySet.Prop) {
            return get((IPropertySet.Prop<?>) property);
        } else {
            return NOT_SUPPORTED;
        }
    }

    /**
     * Return name of set behavior, or a default built from the exits when unnamed.
     */
    @Override
    public String getName() {
        String name = super.getName();
        if (name == null) {
            Set<EgressDoor> exits = get(PROP_EXITS);
            // One exit gives its name in angle brackets, none gives the any text, several a
            // generic door-set label.
            if (exits.size() == 1) {
                name = String.format(Intl.intl("Exit <%s>"), exits.iterator().next().getName());
            } else if (exits.isEmpty()) {
                name = Intl.intl("Exit <any>");
            } else {
                name = String.format(Intl.intl("Exit <door set>"));
            }
        }
        return name;
    }

    /**
     * Return actual name of set behavior. MAY BE NULL FOR UNNAMED.
     */
    @Override
    public String getSetName() {
        return super.getName();
    }

    /**
     * Generate and return new Destination named behavior
     */
    @Override
    public IDestination getDestination() {
        return new ExitDestination();
    }

    private class ExitDestination implements IDestination {
        /**
         * Captured at construction; later set calls put a new value in d_props and leave this
         * field unchanged.
         */
        private final Set<EgressDoor> d_exits;

        private ExitDestination() {
            d_exits = get(PROP_EXITS);
        }

        /**
         * Hash and equality rest only on the exit set, so two destinations for the same doors are
         * interchangeable.
         */
        public int hashCode() {
            return (int) 0xF98AF3EE ^ d_exits.hashCode();
        }

        public boolean equals(Object obj) {
            return (obj == this) ||
                    ((obj instanceof ExitDestination) && ((ExitDestination) obj).getExits().equals(d_exits));
        }

        protected Set<EgressDoor> getExits() {
            return d_exits;
        }

        @Override
        public IUnreachable getUnreachable(IEgressComp source) {
            // Returns null for every source, so no unreachable error is reported by this
            // destination.
            return null;
        }

        private IUnreachable allExitsUnreachable() {
            return new IUnreachable() {
                @Override
                public SimError getError(IMerlinObj source) {
                    String name = MerlinUtil.getName(source);
                    return new SimError(SimError.Level.MODERATE,
                            String.format(Intl.intl("\"%s\" cannot reach any exits."), name),
                            String.format(Intl.intl("Move \"%s,\" move the exits, or connect their rooms."), name),
                            source);
                }
            };
        }

        private IUnreachable someExitsUnreachable(final List<? extends IEgressConnector> exits) {
            return new IUnreachable() {
                @Override
                public SimError getError(IMerlinObj source) {
                    // Unreachable exits fill the front of the array and the source takes the last
                    // slot, e.g. two exits give a length-3 array with the source at index 2 and a
                    // message of "cannot reach 2 of its exits".
                    IMerlinObj[] objs = new IMerlinObj[1 + exits.size()];
                    for (int m = 0; m < exits.size(); m++) {
                        objs[m] = (IMerlinObj) exits.get(m);
                    }
                    objs[objs.length - 1] = source;
                    String name = MerlinUtil.getName(source);
                    return new SimError(SimError.Level.MODERATE,
                            String.format(Intl.intl("\"%1$s\" cannot reach %2$d of its exits."), name, exits.size()),
                            String.format(
                                    Intl.intl("Move \"%1$s,\" move the unreachable exits, or connect their rooms."),
                                    name), objs);
                }
            };
        }

        /**
         * Get exit components for reachability check
         */
        @Override
        public Collection<? extends IEgressComp> getExitComponents() {
            // An empty list, so no exit component is handed to reachability checks from here.
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Surrogate equals
     */
    public boolean surrogateEquals(Object comparable) {
        if (comparable == this) {
            return true;
        } if (!(comparable instanceof GotoExits comparableBehavior)) {
            return false;
        }
        return Objects.equals(getSetName(), comparableBehavior.getSetName()) &&
                theUtil.surrogateSetsEqual(get(PROP_EXITS), comparableBehavior.get(PROP_EXITS));
    }

    /**
     * Surrogate hash code
     */
    private int surrogateHashCode() {
        // Same seed-7, multiplier-31 scheme as the elevator action, applied to the exit doors in
        // iteration order.
        int hash = 7;
        for (EgressDoor door : get(PROP_EXITS)) {
            hash = 31 * hash + theUtil.hashCode(door);
        }
        return hash;
    }

    /**
     * Take snapshot of dependencies
     */
    public void takeDepSnapshot(DepList<MerlinData> deps) {
        PROP_TYPES.takeDepSnapshot(this, deps);
    }
}
