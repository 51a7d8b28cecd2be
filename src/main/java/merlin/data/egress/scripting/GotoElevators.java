/*
 * Describes an action whose destination is a set of elevators, optionally tied to a target floor.
 * An empty elevator set means every elevator in the model's elevators group. The selection is held
 * in two fields, and each change made through the setters or the generic property methods raises
 * changedEvt. getDestination wraps the current fields in a Destination, which sorts elevator room
 * doors into connector and discharge doors, reports unreachable sources and lists the exit rooms
 * used for reachability checks. Static property definitions register weak dependencies on the
 * chosen elevators and floor.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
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
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class GotoElevators extends NamedMerlinObj implements IBehaviorAction, IDestinationAction,
        IDirectDependent<MerlinData> {
    @Override
    public IDestination getDestination() {
        return new Destination();
    }

    /**
     * Inner class, so equals, hashCode and getExitComponents read the outer fields live, while the
     * two door sets are fixed when the constructor runs.
     */
    public class Destination implements IDestination {
        private final Set<IEgressConnector> d_connectors;
        private final Set<IEgressConnector> d_dischargeDoors;

        public Destination() {
            // An empty selection falls back to every Elevator found deep inside the domain's
            // elevators group.
            Collection<Elevator> elevators = d_elevators.isEmpty() ?
                    ((MerlinData) getDomain()).elevators.getDeepMembers(Elevator.class) : d_elevators;
            Set<IEgressConnector> connectors = new LinkedIdentityHashSet<>();
            Set<IEgressConnector> dischargeDoors = new LinkedIdentityHashSet<>();
            // Iterating LinkedIdentityHashSet targets keeps door order stable and collapses a door
            // shared by several rooms to one entry.
            for (Elevator elevator : elevators) {
                for (ElevatorRoom er : elevator.getDeepMembers(ElevatorRoom.class)) {
                    // Doors of the room on the target floor are discharge doors, the rest are connectors
                    if (er == elevator.getFloorLevelMap().get(d_targetDischarge)) {
                        dischargeDoors.addAll(er.getDoors());
                    } else {
                        connectors.addAll(er.getDoors());
                    }
                }
            }
            d_connectors = connectors;
            d_dischargeDoors = dischargeDoors;
        }

        /**
         * Compares the other destination's elevators with this one's and the target floors
         * null-safely, so two destinations on different floors are not equal even with the same
         * elevators.
         */
        @Override
        public boolean equals(Object obj) {
            // The elevator set and the target floor are both compared.
            return (obj == this) ||
                    ((obj instanceof Destination) && ((Destination) obj).getElevators().equals(d_elevators)
                            && Objects.equals(((Destination) obj).getTargetFloor(), d_targetDischarge));
        }

        /**
         * Only the elevator set feeds the hash; that is enough because equal destinations always
         * have equal elevator sets.
         */
        @Override
        public int hashCode() {
            return (int) 0xFAEE8F ^ d_elevators.hashCode();
        }

        protected Set<Elevator> getElevators() {
            return (Set<Elevator>) d_elevators;
        }

        private Floor getTargetFloor() {
            return d_targetDischarge;
        }

        /**
         * Null tells the caller the source is connected to at least one connector door; otherwise
         * the returned object builds a CRITICAL error naming the source on demand.
         */
        @Override
        public IUnreachable getUnreachable(IEgressComp source) {
            if (MerlinUtil.isConnected(source, d_connectors)) {
                return null;
            }
            return new IUnreachable() {
                @Override
                public SimError getError(IMerlinObj source) {
                    String name = MerlinUtil.getName(source);
                    return new SimError(SimError.Level.CRITICAL,
                            String.format(Intl.intl("\"%s\" cannot reach the next elevator."), name),
                            String.format(Intl.intl("Move \"%s\" or change the next destination."), name), source);
                }
            };
        }

        /**
         * Picks one room per enabled elevator to serve as the exit component for reachability
         * checks.
         */
        @Override
        public Collection<? extends IEgressComp> getExitComponents() {
            Collection<Elevator> elevators = d_elevators.isEmpty() ?
                    ((MerlinData) getDomain()).elevators.getDeepMembers(Elevator.class) : d_elevators;
            List<IEgressComp> exitComps = new ArrayList<>(elevators.size());
            for (Elevator elevator : elevators) {
                //Ignore disabled elevators when doing reachability checks
                Object enabled = elevator.getProperty(MerlinData.ENABLED);
                // Only an explicit Boolean false skips an elevator; a missing or non-Boolean
                // ENABLED value keeps it.
                if ((enabled instanceof Boolean) && (!(Boolean) enabled)) {
                    continue;
                }
                // The elevator's own discharge floor is the default; a set target floor overrides
                // it, e.g. discharge floor Ground with target floor 3 yields the elevator's room
                // on floor 3.
                ElevatorRoom targetExit = elevator.getFloorLevelMap().get(elevator.getDischargeFloor());
                if (d_targetDischarge != null) {
                    targetExit = elevator.getFloorLevelMap().get(d_targetDischarge);
                }
                exitComps.add(targetExit);
            }
            return exitComps;
        }
    }

    public void takeDepSnapshot(DepList<MerlinData> deps) {
        PROP_TYPES.takeDepSnapshot(this, deps);
    }

    static final long serialVersionUID = -7706651152609813492L;

    /**
     * Declared as Collection, though setters take Set; readObject rewrites other shapes so the Set
     * casts below hold.
     */
    private Collection<Elevator> d_elevators;
    /**
     * Null means each elevator's own discharge floor is used.
     */
    private Floor d_targetDischarge;

    /**
     * Defaults to an empty set, which the rest of the class treats as any elevator.
     */
    public static final DisplayProp<Set<Elevator>> PROP_ELEVATORS =
            DisplayProps.buildGeneric("GotoElevators.ELEVATORS",
                            Set.class, DisplayProps.emptySet(Elevator.class), Intl.intl("Elevators"), "")
                    .attrMarkScenarioSupported()
                    .attrFormatValue((elevators) -> MerlinUtil.formatNamedSet(elevators, Intl.intl("[any]")))
                    .attrToProp();

    public static final DisplayProp<Floor> PROP_FLOOR = DisplayProps.build("GotoOccTarget.PROP_FLOOR", Floor.class,
                    null, Intl.intl("Target Floor"), "")
            .attrMarkScenarioSupported()
            .attrFormatValue((floor) -> (floor == null) ? Intl.intl("Discharge Floor") : floor.getName()).attrToProp();

    public static final PropertyDefs<GotoElevators> PROP_TYPES = new PropertyDefs<GotoElevators>(GotoElevators.class,
            List.of(),
            NamedMerlinObj.NAME, PROP_ELEVATORS, PROP_FLOOR
    );

    static {
        // Both links are WEAK and the predicates accept every Elevator or Floor.
        PROP_TYPES.registerDependency(PROP_ELEVATORS,
                Dependencies.newDependencyInSet(PROP_ELEVATORS, DLink.WEAK, Elevator.class, Predicates.alwaysTrue()));
        PROP_TYPES.registerDependency(PROP_FLOOR,
                Dependencies.newDependencyAsValue(PROP_FLOOR, DLink.WEAK, Floor.class, Predicates.alwaysTrue()));
    }

    public GotoElevators(Set<Elevator> elevators) {
        this(elevators, null);
    }

    public GotoElevators(Set<Elevator> elevators, Floor targetDischarge) {
        super(null);
        d_elevators = elevators;
        d_targetDischarge = targetDischarge;
    }

    /**
     * Streams holding the elevators as a List or IdentityHashSet are rebuilt into a
     * LinkedIdentityHashSet, so the casts to Set in getElevators, restoreFrom and
     * Destination.getElevators succeed.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (d_elevators instanceof List || d_elevators instanceof IdentityHashSet) {
            d_elevators = new LinkedIdentityHashSet<Elevator>(d_elevators);
        }
    }

    @Override
    public Object getRestoreObj() {
        return clone();
    }

    /**
     * Base for restore if it changed
     */
    @Override
    public void restoreFrom(Object obj) {
        // Objects of other types are ignored.
        if (!(obj instanceof GotoElevators ge)) {
            return;
        }
        // The three setters each raise changedEvt, so they run between pauseUpdates and
        // resumeUpdates.
        pauseUpdates();
        setElevators((Set<Elevator>) ge.d_elevators);
        setTargetDischarge(ge.d_targetDischarge);
        // Uses getSetName, not getName, so an unnamed behavior stays unnamed instead of taking its
        // generated default as a fixed name.
        setName(ge.getSetName());
        resumeUpdates();
    }

    /**
     * Neither terminal nor required to be last, so further actions may follow this one.
     */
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

    /**
     * Stores the caller's set itself; no copy is made here.
     */
    public void setElevators(Set<Elevator> list) {
        d_elevators = list;
        changedEvt();
    }

    public void setTargetDischarge(Floor floor) {
        d_targetDischarge = floor;
        changedEvt();
    }

    /**
     * Get the elevators (may be empty)
     */
    public Set<Elevator> getElevators() {
        // Read-only view over the stored set, so changes must go through setElevators to raise
        // changedEvt.
        return Collections.unmodifiableSet((Set<Elevator>) d_elevators);
    }

    /**
     * Get the target discharge floor
     */
    public Floor getTargetDischarge() {
        return d_targetDischarge;
    }

    /**
     * Return name
     */
    @Override
    public String getName() {
        String name = super.getName();
        if (name == null) {
            // Unnamed behaviors get a default: one elevator gives "Goto" plus its name, none gives
            // the any-elevator text, several give a generic label.
            if (d_elevators.size() == 1) {
                name = String.format(Intl.intl("Goto %s"), d_elevators.iterator().next().getName());
            } else if (d_elevators.isEmpty()) {
                name = Intl.intl("Goto Any Elevator");
            } else {
                name = String.format(Intl.intl("Goto Elevators"));
            }
        }
        return name;
    }

    @Override
    public String getSetName() {
        return super.getName();
    }

    /**
     * Get local type properties
     */
    @Override
    public PropertyDefs<GotoElevators> getAllLocalProperties() {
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
     * Get property value
     */
    @Override
    public Object getProperty(Object property) {
        // Properties are matched by identity against the three declared ones; anything else yields
        // NOT_SUPPORTED.
        if (property == NAME) {
            return getName();
        } else if (property == PROP_ELEVATORS) {
            return getElevators();
        } else if (property == PROP_FLOOR) {
            return getTargetDischarge();
        } else {
            return ICompElement.NOT_SUPPORTED;
        }
    }

    /**
     * Set property
     */
    @Override
    public <T> void setProperty(Object property, T value) {
        // Unknown properties are silently ignored.
        if (property == NAME) {
            setName((String) value);
        } else if (property == PROP_ELEVATORS) {
            setElevators((Set<Elevator>) value);
        } else if (property == PROP_FLOOR) {
            setTargetDischarge((Floor) value);
        }
    }

    /**
     * Seed 7 and multiplier 31 over iteration order, so order matters: elevators hashing to h1
     * then h2 give 31*(31*7+h1)+h2 = 6727+31*h1+h2.
     */
    private int surrogateHashCode() {
        int hash = 7;
        for (Elevator elevator : getElevators()) {
            hash = 31 * hash + theUtil.hashCode(elevator);
        }
        return hash;
    }

    public boolean surrogateEquals(Object comparable) {
        if (comparable == this) {
            return true;
        } else if ((comparable == null) || (getClass() != comparable.getClass())) {
            return false;
        }
        GotoElevators ge = (GotoElevators) comparable;
        Collection<Elevator> comparableElevators = ge.getElevators();
        // Compares the raw set names, so two unnamed behaviors match on name even if their
        // generated names differ.
        return Objects.equals(getSetName(), ge.getSetName()) &&
                theUtil.surrogateSetsEqual(d_elevators, comparableElevators)
                && theUtil.equal(d_targetDischarge, ge.d_targetDischarge);
    }
}
