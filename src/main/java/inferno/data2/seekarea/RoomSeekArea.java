package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.simple.Arrive;

import java.util.Collection;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Idling in any of a set of rooms.
 */
public class RoomSeekArea implements ISeekArea {
    static final long serialVersionUID = 1L;

    public final Set<ANode> rooms;

    public RoomSeekArea(Collection<ANode> rooms) {
        // Copied into an identity set, so later changes to the given collection do not reach the
        // area.
        this.rooms = new LinkedIdentityHashSet<>(rooms);
    }

    /**
     * With reactive steering the occupant wanders in the rooms; otherwise it stays where it is.
     */
    @Override
    public ISteeringBehavior getIdleSteer(KB kb, OccAgent agent, IdleParams params) {
        // An occupant outside the rooms wanders only when params ask for wandering. Otherwise it
        // stands where it is rather than walking in. Without reactive steering it always stands.
        if (kb.getParams().reactive_steering && (params.wander || rooms.contains(agent.getOcc().curNode)))
            return new WanderRoom(kb, agent, rooms, params.wander);
        // Arriving at its own location keeps the occupant still.
        return new Arrive(agent.getLoc(), null);
    }
}
