package merlin.builders;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.util.IPropertySet;

/**
 * Builds a {@link GotoWaypoint} action at the point picked in a room ({@link #ROOM} and
 * {@link GotoWaypoint#PROP_LOC}); it is valid once a room is picked.
 */
public class GotoWaypointActionBuilder extends ABehaviorActionBuilder {
    /**
     * Defaults to null, so the builder is invalid until a room is picked.
     */
    public static final IPropertySet.Prop<IEgressOccupiable> ROOM = new IPropertySet.Prop<>("GotoWaypointActionBuilder.ROOM", null);

    public GotoWaypointActionBuilder(MerlinData md) {
        super(md, prop -> prop == ROOM);
    }

    /** Clears the room picked, so the next waypoint is picked anew. */
    @Override
    protected void reset() {
        set(ROOM, null);
    }

    @Override
    public boolean isValid() {
        return get(ROOM) != null;
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return false;
    }

    @Override
    protected String getName(MerlinData md) {
        return create(md).getName();
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        // PROP_LOC must be set, because copying a null point throws. The copy keeps the action
        // from sharing the builder's point. The floor normal is always +Z here.
        return new GotoWaypoint(null, new Point3d(get(GotoWaypoint.PROP_LOC)), get(ROOM), GeomConstants.VEC3D_ZPOS,
                                get(GotoWaypoint.PROP_ARRIVE_RADIUS));
    }
}
