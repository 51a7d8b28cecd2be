/*
 * Builds one of three scripted behavior actions (wait for assistance, detach assistants, or assist
 * occupants) from values kept in a property set. Each type-specific property records its owning
 * type, so setting one switches the builder to that type. isValid checks whether the current
 * values are complete, and create turns them into a fresh action; getName and mustBeLast create a
 * throwaway action just to ask it. As an event observer, the builder drops removed teams and rooms
 * from its values and uses reset to pick a replacement team.
 */
package merlin.builders;

import common.data.ClientAwareness;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;

public class AssistedEvacActionBuilder extends ABehaviorActionBuilder implements IEventObserver {

    public enum Type {
        WAIT_FOR_ASSISTANCE,
        DETACH_ASSISTANTS,
        ASSIST,
    }

    /**
     * Starts as ASSIST; the constructor then overwrites it with the caller's initial type.
     */
    public static final RWProp<Type> TYPE = new RWProp<>("AssistedEvacActionBuilder.TYPE", Type.class, Type.ASSIST);
    /**
     * Never stored: get computes it from isValid on every read, and it is only announced as
     * changed.
     */
    public static final RProp<Boolean> VALID = new RProp<>("AssistedEvacActionBuilder.VALID", Boolean.class, false);

    /**
     * The type field ties each property to the action type it belongs to; setLocked switches TYPE
     * to it.
     */
    public static class Prop<T> extends RWProp<T> {
        public final Type type;

        public Prop(Type type, Object key, Class<T> valType, T defVal) {
            super(key, valType, defVal);
            this.type = type;
        }

        public Prop(Type type, Object key, Class<T> clazz) {
            super(key, clazz);
            this.type = type;
        }
    }

    /**
     * The double cast is needed because a class literal cannot carry the Set element type.
     */
    public static final Prop<Set<AssistedEvacTeam>> TEAMS = new Prop<>(Type.WAIT_FOR_ASSISTANCE,
            "AssistedEvacActionBuilder.TEAMS", (Class<Set<AssistedEvacTeam>>) (Class<?>) Set.class, Collections.emptySet());

    public static final Prop<AssistedEvacTeam> TEAM = new Prop<>(Type.ASSIST,
            "AssistedEvacActionBuilder.TEAM", AssistedEvacTeam.class);
    /**
     * Both defaults come from AssistOccupants, so an untouched builder produces an action with
     * that action's own defaults.
     */
    public static final Prop<ClientAwareness> CLIENT_AWARENESS = new Prop<>(Type.ASSIST,
            "AssistedEvacActionBuilder.CLIENT_AWARENESS", ClientAwareness.class, AssistOccupants.CLIENT_AWARENESS.getDefaultVal());
    public static final Prop<Set<IEgressOccupiable>> ROOMS = new Prop<>(Type.ASSIST,
            "AssistedEvacActionBuilder.ROOMS", (Class<Set<IEgressOccupiable>>) (Class<?>) Set.class, Collections.emptySet());
    public static final Prop<UnitDouble> AWARENESS_RADIUS = new Prop<>(Type.ASSIST,
            "AssistedEvacActionBuilder.AWARENESS_RADIUS", UnitDouble.class, AssistOccupants.AWARENESS_RADIUS.getDefaultVal());

    /**
     * Holds every stored value; get falls back to each property's default when nothing is stored.
     */
    private PropertySet d_props = new PropertySet();

    public AssistedEvacActionBuilder(MerlinData md, Type initialType) {
        super(md);
        // Registered here so that later removals of teams and rooms reach update.
        MerlinApp.getApp().getData().getEvents().addObserver(this);

        set(TYPE, initialType);
        // Runs after TYPE is set, so an ASSIST builder gets a default team at once.
        reset();
    }

    /**
     * When lock() returns false, the value is not stored and no change is fired.
     */
    public <T> void set(RWProp<T> prop, T value) {
        if (lock()) {
            try {
                setLocked(prop, value);
            } finally {
                release();
            }
        }
    }
    /**
     * The pause/resume pair brackets the type switch and the value change, including the nested
     * TYPE call.
     */
    private <T> void setLocked(RWProp<T> prop, T value) {
        pause();
        try {
            // Setting a type-specific property switches the builder to that type
            if (prop instanceof Prop) {
                // Recurses once only, since TYPE is a plain RWProp; for example, set(ROOMS, x)
                // first makes TYPE ASSIST, then stores x.
                setLocked(TYPE, ((Prop<T>)prop).type);
            }
            // An unchanged value fires nothing, although the TYPE switch above has already
            // happened.
            if (Objects.equals(get(prop), value)) {
                return;
            }

            d_props.setIfNotDefault(prop, value);
            firePropChanged(prop);
            // Any stored change may change validity, so both validity properties are announced
            // too.
            firePropChanged(VALID);
            firePropChanged(VALIDITY);
        } finally {
            resume();
        }
    }
    public <T> T get(RProp<T> prop) {
        if (prop == VALID) {
            return (T) Boolean.valueOf(isValid());
        } else {
            return d_props.get(prop);
        }
    }

    @Override
    public boolean isValid() {
        // WAIT_FOR_ASSISTANCE and DETACH_ASSISTANTS need nothing. ASSIST needs a team, plus at
        // least one room when awareness is ROOMS.
        switch (get(TYPE)) {
            case WAIT_FOR_ASSISTANCE:
                return true;
            case DETACH_ASSISTANTS:
                return true;
            case ASSIST:
                if (get(TEAM) == null) {
                    return false;
                }
                if (get(CLIENT_AWARENESS) == ClientAwareness.ROOMS && get(ROOMS).isEmpty()) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        // Only the awareness-specific value that applies is copied: rooms for ROOMS, radius for
        // LINE_OF_SIGHT. Any other awareness keeps the action's defaults.
        switch (get(TYPE)) {
            case WAIT_FOR_ASSISTANCE:
                return new WaitForAssistance(get(TEAMS));
            case DETACH_ASSISTANTS:
                return new DetachAssistants();
            case ASSIST:
                AssistOccupants assist = new AssistOccupants(get(TEAM));
                ClientAwareness awareness = get(CLIENT_AWARENESS);
                assist.set(AssistOccupants.CLIENT_AWARENESS, awareness);
                if (awareness == ClientAwareness.ROOMS) {
                    assist.set(AssistOccupants.ROOMS, get(ROOMS));
                } else if (awareness == ClientAwareness.LINE_OF_SIGHT) {
                    assist.set(AssistOccupants.AWARENESS_RADIUS, get(AWARENESS_RADIUS));
                }
                return assist;
            default:
                return null;
        }
    }

    @Override
    public void reset() {
        // Fills TEAM only for ASSIST with no team, taking the first flattened team; with no teams,
        // TEAM stays null and isValid stays false.
        if (get(TYPE) == Type.ASSIST && get(TEAM) == null) {
            Collection<AssistedEvacTeam> teams = MerlinApp.getApp().getData().assistedEvacTeams.flatten(AssistedEvacTeam.class);
            if (!teams.isEmpty()) {
                set(TEAM, teams.iterator().next());
            }
        }
    }

    @Override
    protected String getName(MerlinData md) {
        // Builds a whole action just to read its name, so it relies on create returning non-null
        // for the current type.
        return create(md).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return create(md).mustBeLast();
    }

    @Override
    public void update(Events events) {
        super.update(events);

        {
            // The identity-based copy removes teams by reference, not by equals.
            Set<AssistedEvacTeam> teams = new IdentityHashSet<>(get(TEAMS));
            for (EventChannel<? extends AssistedEvacTeam> e: events.getAffectedChannels(AssistedEvacTeam.class)) {
                for (AssistedEvacTeam team: e.getRemovedObjs()) {
                    // A removed team held in TEAM is cleared, and reset then tries to choose
                    // another one.
                    if (get(TEAM) == team) {
                        set(TEAM, null);
                        reset();
                    }
                    teams.remove(team);
                }
            }
            // TEAMS is written back only for WAIT_FOR_ASSISTANCE, because setting this typed
            // property would switch the builder to that type.
            if (get(TYPE) == Type.WAIT_FOR_ASSISTANCE) {
                set(TEAMS, teams);
            }
        }

        // Likewise, ROOMS is only pruned in ASSIST, since setting it forces the ASSIST type.
        if (get(TYPE) == Type.ASSIST) {
            Set<IEgressOccupiable> rooms = new IdentityHashSet<>(get(ROOMS));
            for (EventChannel<? extends IEgressOccupiable> e: events.getAffectedChannels(IEgressOccupiable.class)) {
                for (IEgressOccupiable room: e.getRemovedObjs()) {
                    rooms.remove(room);
                }
            }
            set(ROOMS, rooms);
        }
    }
}
