package inferno.data2.seekarea;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

/**
 * Where an occupant stays while it has nothing to seek (after a goal, or while waiting): a point or
 * a set of rooms.
 */
public interface ISeekArea extends Serializable {

    /** @return the steering that keeps the agent idling in the area. */
    ISteeringBehavior getIdleSteer(KB kb, OccAgent agent, IdleParams params);
}
