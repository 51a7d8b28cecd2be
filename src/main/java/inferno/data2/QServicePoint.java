package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * A place at the head of a queue where one occupant at a time is served for a time drawn from a
 * distribution.
 */
public class QServicePoint implements Serializable {
    static final long serialVersionUID = 1L;

    public final String name;
    public final TriPoint loc;
    public final IDistributedVal<UnitDouble> serviceTime;

    private QBaseQueue d_queue;
    private OccAgent d_client;

    public QServicePoint(String name, TriPoint loc, IDistributedVal<UnitDouble> serviceTime) {
        this.name = name;
        this.loc = loc;
        this.serviceTime = serviceTime;
    }

    void setQueue(QBaseQueue queue) {
        d_queue = queue;
    }

    /** @return a service time, s. */
    public double drawServiceTime(Random rand) {
        // No distribution means no service time. Negative draws are clamped to 0 s, so the time is
        // never negative.
        return serviceTime != null ? Math.max(0, serviceTime.getValue(rand).get(SI.SECOND)) : 0.0;
    }

    public boolean isFree() {
        return d_client == null;
    }

    /**
     * The agent takes the service point.
     * @return false if another agent has it
     */
    public boolean take(OccAgent agent) {
        // Taking a point the agent already holds succeeds, so repeated calls change nothing.
        if (d_client != null && d_client != agent)
            return false;
        d_client = agent;
        return true;
    }

    /** The agent is done with the service point. */
    public void release(OccAgent agent) {
        // A release by any other agent is ignored and cannot free the point from its holder.
        if (d_client == agent)
            d_client = null;
    }

    @Override
    public String toString() {
        return "QServicePoint[" + name + "]";
    }
}
