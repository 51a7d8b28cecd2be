package merlin.builders;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.util.Events;

/**
 * Builds a {@link CreateAttractor} action: the trigger templates to create and where to place
 * them. A fixed location is picked in the model view and set with
 * {@link #setFixedLocation(IEgressOccupiable, Vector3d, Point3d)}.
 * <p>
 * Changes are announced with the action's own property keys ({@link CreateAttractor#PROP_ATTRACTORS},
 * {@link CreateAttractor#PROP_LOCATION}, {@link CreateAttractor#PROP_FIXED_LOCATION}).
 */
public class CreateAttractorActionBuilder extends ABehaviorActionBuilder {

    /**
     * Held unmodifiable and returned as is by getAttractors, so callers cannot change the
     * builder's set. It starts empty, so a new builder is invalid.
     */
    private Set<Attractor> d_attractors = Collections.emptySet();
    private CreateAttractor.LocationMode d_locationMode = CreateAttractor.PROP_LOCATION.defVal;
    private Point3d d_fixedLocation;
    private IEgressOccupiable d_fixedRoom;
    private Vector3d d_fixedNormal;

    public CreateAttractorActionBuilder(MerlinData md) {
        super(md);
        md.getEvents().addObserver(this);
    }

    public Set<Attractor> getAttractors() {
        return d_attractors;
    }

    public void setAttractors(Set<Attractor> attractors) {
        // Null means no triggers. The copy keeps the given order and is detached from the caller's
        // set. Sets are compared by content, so setting an equal set fires nothing.
        Set<Attractor> attrs = attractors == null ? Collections.emptySet() : new LinkedHashSet<>(attractors);
        if (attrs.equals(d_attractors)) {
            return;
        }
        d_attractors = Collections.unmodifiableSet(attrs);
        changed(CreateAttractor.PROP_ATTRACTORS);
    }

    public CreateAttractor.LocationMode getLocationMode() {
        return d_locationMode;
    }

    public void setLocationMode(CreateAttractor.LocationMode mode) {
        if (mode == null || mode == d_locationMode) {
            return;
        }
        d_locationMode = mode;
        changed(CreateAttractor.PROP_LOCATION);
    }

    /**
     * Sets the place used by {@link CreateAttractor.LocationMode#FIXED_LOCATION}: a point on a
     * room's floor and the normal of that floor there. A null room clears the place.
     */
    public void setFixedLocation(IEgressOccupiable room, Vector3d normal, Point3d loc) {
        // Without a room, the point and normal are dropped too, so a place is never kept without
        // its room.
        if (room == null) {
            loc = null;
            normal = null;
        }
        // The room is compared by identity and the point and normal by value; nothing fires when
        // all three are unchanged.
        if (room == d_fixedRoom && Objects.equals(loc, d_fixedLocation) && Objects.equals(normal, d_fixedNormal)) {
            return;
        }
        d_fixedRoom = room;
        // Copies keep later changes to the caller's vectors from moving the stored place.
        d_fixedNormal = normal == null ? null : new Vector3d(normal);
        d_fixedLocation = loc == null ? null : new Point3d(loc);
        changed(CreateAttractor.PROP_FIXED_LOCATION);
    }

    /**
     * Each change fires its own key and then VALIDITY. The finally block matches every pause()
     * with resume(), even when a listener throws.
     */
    private void changed(Object key) {
        pause();
        try {
            firePropChanged(key);
            firePropChanged(VALIDITY);
        } finally {
            resume();
        }
    }

    @Override
    protected void reset() {
    }

    /**
     * At least one trigger is needed; a fixed location also needs its place.
     */
    @Override
    public boolean isValid() {
        if (d_attractors.isEmpty()) {
            return false;
        }
        // Other location modes need no place.
        return d_locationMode != CreateAttractor.LocationMode.FIXED_LOCATION
                || (d_fixedLocation != null && d_fixedRoom != null);
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return create(md).mustBeLast();
    }

    @Override
    protected String getName(MerlinData md) {
        return create(md).getName();
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        // The place goes to the action only in fixed mode; in other modes nulls are passed even
        // when a place is stored. Copies keep the action from sharing the builder's objects.
        boolean fixed = d_locationMode == CreateAttractor.LocationMode.FIXED_LOCATION;
        return new CreateAttractor(new LinkedHashSet<>(d_attractors), d_locationMode,
                fixed && d_fixedLocation != null ? new Point3d(d_fixedLocation) : null,
                fixed ? d_fixedRoom : null,
                fixed && d_fixedNormal != null ? new Vector3d(d_fixedNormal) : null);
    }

    /**
     * Triggers and rooms removed from the model are dropped.
     */
    @Override
    public void update(Events events) {
        super.update(events);
        if (events == null) {
            return;
        }

        Set<Attractor> removedAttrs = events.getEvents(Attractor.class).getRemovedObjs();
        // The set is rebuilt only when one of its own triggers was removed, so unrelated removals
        // fire nothing.
        if (!removedAttrs.isEmpty() && d_attractors.stream().anyMatch(removedAttrs::contains)) {
            Set<Attractor> attrs = new LinkedHashSet<>(d_attractors);
            attrs.removeAll(removedAttrs);
            setAttractors(attrs);
        }
        if (d_fixedRoom != null && events.getEvents(IEgressOccupiable.class).getRemovedObjs().contains(d_fixedRoom)) {
            // This also clears the point and normal, and fires PROP_FIXED_LOCATION and VALIDITY.
            setFixedLocation(null, null, null);
        }
    }
}
