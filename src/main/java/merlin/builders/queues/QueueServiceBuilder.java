package merlin.builders.queues;

import java.util.Objects;

import javax.vecmath.Vector3d;

import merlin.builders.AQueueElementBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.Geometry;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Builds instances of QueueService: a service point on a room's floor and its service time.
 */
public class QueueServiceBuilder extends AQueueElementBuilder {
    public static final Object WAIT_CHANGED = "QueueServiceBuilder.WAIT_CHANGED";
    public static final Object DEST_CHANGED = "QueueServiceBuilder.DEST_CHANGED";

    /**
     * Starts with the default of QueueService's time property, so a new service point gets the
     * same default time.
     */
    private IDistributedVal<UnitDouble> d_waitTime = QueueService.PROP_TIME.defVal;
    /**
     * Starts at the origin with no room, so the builder stays invalid until a destination on a
     * room is set.
     */
    private UnitPoint3D d_destination = new UnitPoint3D(0, 0, 0, Geometry.LENGTH_UNIT);
    private IEgressOccupiable d_room;
    /**
     * A copy, so the builder never changes the shared +Z constant.
     */
    private Vector3d d_normal = new Vector3d(GeomConstants.VEC3D_ZPOS);

    public QueueServiceBuilder(MerlinData md) {
        super(md);
        // Registers for model events so that update can see a room being removed.
        md.getEvents().addObserver(this);
    }

    public IDistributedVal<UnitDouble> getWaitTime() {
        return d_waitTime;
    }

    /**
     * A null time is ignored, since a service point needs a service time.
     */
    public void setWaitTime(IDistributedVal<UnitDouble> waitTime) {
        if (waitTime == null || waitTime.equals(d_waitTime)) {
            return;
        }
        d_waitTime = waitTime;
        firePropChanged(WAIT_CHANGED);
    }

    public UnitPoint3D getDestination() {
        return d_destination;
    }

    /**
     * Sets the service point: a point, the room whose floor it lies on (null when it lies on none,
     * which makes the builder invalid) and the floor's normal there.
     */
    public void setDestination(UnitPoint3D dest, IEgressOccupiable room, Vector3d normal) {
        if (dest == null) {
            return;
        }
        // A null normal counts as +Z, so passing null or +Z for an unchanged place raises no
        // event.
        Vector3d norm = normal != null ? normal : GeomConstants.VEC3D_ZPOS;
        // The room is compared by identity, the point and normal by value; an unchanged place
        // raises no event.
        if (dest.equals(d_destination) && room == d_room && Objects.equals(norm, d_normal)) {
            return;
        }
        d_destination = dest;
        d_room = room;
        // A copy, so later changes to the caller's vector do not move the stored normal.
        d_normal = new Vector3d(norm);
        firePropChanged(DEST_CHANGED);
    }

    @Override
    public boolean isValid() {
        return d_room != null && d_waitTime != null;
    }

    @Override
    protected IQueueElement create() {
        // Takes the current name and then moves the generator on, so each created service point
        // uses up one name.
        String name = d_data.queueServiceNameGen.getCurrentName();
        d_data.queueServiceNameGen.nextName();
        // The point is read in Geometry.LENGTH_UNIT, and the normal is copied again so the service
        // point and the builder never share a vector.
        return new QueueService(name, d_destination.getPoint3dValue(Geometry.LENGTH_UNIT), d_waitTime, d_room,
                new Vector3d(d_normal));
    }

    /**
     * The service time and the place are kept for the next service point.
     */
    @Override
    public void reset() {
    }

    /**
     * A room removed from the model no longer holds the service point.
     */
    @Override
    public void update(Events events) {
        super.update(events);
        // Null events are ignored; acts only when the held room is among the removed rooms.
        if (events != null && d_room != null && events.getEvents(IEgressOccupiable.class).getRemovedObjs().contains(d_room)) {
            // Keeps the point and normal but drops the room, which makes the builder invalid and
            // raises DEST_CHANGED.
            setDestination(d_destination, null, d_normal);
        }
    }
}
