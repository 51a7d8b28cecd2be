package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * A spot an occupant can go to and occupy (a seat, a desk): one occupant at a time may reserve it
 * and then stand at it.
 */
public class OccTarget implements Serializable {
    static final long serialVersionUID = 1L;

    public final int id;
    public final String name;
    public final TriPoint loc;
    /** Direction the occupant faces at the target, or null for any. */
    public final Vector3d orient;
    /** Higher priorities are preferred. */
    public final double priority;

    private OccAgent d_reservedBy;
    private OccAgent d_occupiedBy;
    /** Sim time of the current reservation, s. */
    private double d_reservedAt;

    public OccTarget(int id, String name, TriPoint loc, Vector3d orient, double priority) {
        this.id = id;
        this.name = name;
        this.loc = loc;
        this.orient = orient;
        this.priority = priority;
    }

    public ANode getNode() {
        return loc.getNode();
    }

    /** @return the occupant that has reserved the target, or null. */
    public OccAgent getReservedBy() {
        return d_reservedBy;
    }

    public boolean isReserved() {
        return d_reservedBy != null;
    }

    /** @return the sim time of the current reservation, s. */
    public double getReservedAt() {
        return d_reservedAt;
    }

    /**
     * Reserves the target for the agent at sim time t.
     * @return false if another agent has it reserved
     */
    public boolean reserve(OccAgent agent, double t) {
        if (d_reservedBy != null && d_reservedBy != agent)
            return false;
        if (d_reservedBy == null)
            d_reservedAt = t;
        d_reservedBy = agent;
        return true;
    }

    /** Gives up the agent's reservation (and occupation) of the target. */
    public void release(OccAgent agent) {
        if (d_reservedBy == agent)
            d_reservedBy = null;
        if (d_occupiedBy == agent)
            d_occupiedBy = null;
    }

    /** @return the occupant standing at the target, or null. */
    public OccAgent getOccupiedBy() {
        return d_occupiedBy;
    }

    public boolean isOccupied() {
        return d_occupiedBy != null;
    }

    /** The agent (which has reserved the target) arrives at it. */
    public void occupy(OccAgent agent) {
        d_reservedBy = agent;
        d_occupiedBy = agent;
    }

    @Override
    public String toString() {
        return "OccTarget[" + name + "]";
    }
}
