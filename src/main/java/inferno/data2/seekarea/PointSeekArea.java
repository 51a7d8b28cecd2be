package inferno.data2.seekarea;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.Arrive;

/**
 * Idling at a point: the occupant stays within a radius of it.
 */
public class PointSeekArea implements ISeekArea {
    static final long serialVersionUID = 1L;

    public final TriPoint loc;
    /** The occupant counts as in the area within this distance of the point, m. */
    public final double radius;
    /** Distance from the point at which the occupant stops when walking back to it, m. */
    public final double arriveRadius;

    public PointSeekArea(TriPoint loc, double radius, double arriveRadius) {
        this.loc = loc;
        this.radius = radius;
        this.arriveRadius = arriveRadius;
    }

    /**
     * Within the radius the occupant stays where it is; farther off it walks back to the point.
     */
    @Override
    public ISteeringBehavior getIdleSteer(KB kb, OccAgent agent, IdleParams params) {
        if (agent.getPos().distance(loc.p) <= radius)
            return new Arrive(agent.getLoc(), null);
        return new Arrive(loc, null, arriveRadius);
    }
}
