package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;
import java.util.Random;
import java.util.Set;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The queue of a door: it lets occupants through no faster than the door's flow rate (the
 * door's own limit, or the specific flow rate of the parameters times the door width), and makes
 * each occupant wait the door's wait time before it crosses. Occupants that are held at the door
 * are counted as waiting in it.
 */
public class DoorQueue implements Serializable {
	private static final long serialVersionUID = 1L;

	public final ANode door;
	public final ANode node1, node2;
	private final IDoorFlowrate d_flowrate;
	private final double d_width;
	private final IDistributedVal<UnitDouble> d_waitTime;
	private final double d_maxFlow;

	/** Sim time from which the door lets the next occupant through. */
	private double d_nextFree = Double.NEGATIVE_INFINITY;
	/** Sim time at which the waits of the occupants that came to the door so far are over. */
	private double d_waitsEnd = Double.NEGATIVE_INFINITY;
	private final Set<OccAgent> d_waiting = new LinkedIdentityHashSet<>();
	private int d_crossings;

	/**
	 * @param flowrate the door's own flow limit, or null to use the specific flow rate of the
	 *            parameters
	 * @param width the usable width of the door, m
	 * @param waitTime the time each occupant waits in the door before crossing, or null
	 */
	public DoorQueue(KB kb, Param params, ANode door, ANode node1, ANode node2, IDoorFlowrate flowrate, double width,
			IDistributedVal<UnitDouble> waitTime) {
		this.door = door;
		this.node1 = node1;
		this.node2 = node2;
		d_flowrate = flowrate;
		d_width = width;
		d_waitTime = waitTime;

		double specific = params != null ? params.specific_flowrate_max * width : Double.POSITIVE_INFINITY;
		if (Double.isNaN(specific))
			specific = Double.POSITIVE_INFINITY;
		double flow = flowrate != null ? flowrate.getMaxFlow(width) : specific;
		if (params != null && flowrate == null && params.min_flowrate_factor > 0 && params.specific_flowrate_max > 0
				&& !Double.isInfinite(params.specific_flowrate_max)) {
			// A door narrower than any occupant still lets a fraction of the nominal flow through.
			flow = Math.max(flow, params.min_flowrate_factor * params.specific_flowrate_max);
		}
		d_maxFlow = flow;
	}

	public ANode getDoor() {
		return door;
	}

	/** @return the direction of crossing the door into the given node. */
	public DoorDir getDir(ANode dest) {
		return door.getDoorDir(dest);
	}

	/** @return the node reached by crossing the door in the given direction (null past an exit). */
	public ANode getDestNode(DoorDir dir) {
		return dir == DoorDir.TO_1 ? node1 : node2;
	}

	/** @return the node on the other side of the door from the given one (null past an exit). */
	public ANode getAdjNode(ANode node) {
		return node == node1 ? node2 : node1;
	}

	/**
	 * @return the flow rate the door lets through in the direction when it is used at capacity
	 *         (pers/s): its limit, or for a door without one, the SFPE maximum specific flow of
	 *         1.32 pers/s/m times its width.
	 */
	public double getNominalFlowrate(KB kb, DoorDir dir) {
		if (isFlowLimited())
			return d_maxFlow;
		return 1.32 * Math.max(d_width, 0);
	}

	public IDoorFlowrate getFlowrate() {
		return d_flowrate;
	}

	public double getWidth() {
		return d_width;
	}

	/** @return the most occupants per second the door lets through (infinite for no limit). */
	public double getMaxFlow() {
		return d_maxFlow;
	}

	/** @return whether the door limits the flow through it. */
	public boolean isFlowLimited() {
		return !Double.isInfinite(d_maxFlow) && d_maxFlow > 0;
	}

	/** @return whether each occupant waits in the door before crossing. */
	public boolean hasWaitTime() {
		return d_waitTime != null;
	}

	/**
	 * @return the time the occupant waits in the door before crossing it (0 for none): the door
	 *         takes one occupant at a time through its wait, so this one's wait starts when the
	 *         waits of those that came to the door before it are over.
	 */
	public double drawWaitTime(OccAgent agent, double t) {
		if (d_waitTime == null)
			return 0;
		Random rnd = new Random(agent.getOcc().rseed ^ 0x3d1e22a7f0c5L ^ door.getId() ^ (long) t);
		d_waitsEnd = Math.max(d_waitsEnd, t) + Math.max(0, d_waitTime.getValue(rnd).get(SI.SECOND));
		return d_waitsEnd - t;
	}

	/**
	 * @return whether the door lets an occupant through at time t.
	 */
	public boolean canCross(double t) {
		if (!door.isOpen())
			return false;
		return t >= d_nextFree - 1e-9;
	}

	/**
	 * @return the time until the door lets the next occupant through, from time t.
	 */
	public double getTimeUntilFree(double t) {
		return Math.max(0, d_nextFree - t);
	}

	/**
	 * Records an occupant crossing the door at time t: the next one may cross a flow interval
	 * later.
	 */
	public void crossed(OccAgent agent, DoorDir dir, double t) {
		d_waiting.remove(agent);
		d_crossings++;
		if (isFlowLimited())
			d_nextFree = Math.max(d_nextFree, t) + 1.0 / d_maxFlow;
		else
			d_nextFree = t;
	}

	/** Marks the occupant as held at the door (or no longer). */
	public void setWaiting(OccAgent agent, boolean waiting) {
		if (waiting)
			d_waiting.add(agent);
		else
			d_waiting.remove(agent);
	}

	public boolean isWaiting(OccAgent agent) {
		return d_waiting.contains(agent);
	}

	/** @return the number of occupants held at the door now. */
	public int getNumWaiting() {
		return d_waiting.size();
	}

	/**
	 * @return the estimated time an occupant arriving now waits at the door, given the occupants
	 *         already waiting.
	 */
	public double getEstimatedWait(double t) {
		double wait = getTimeUntilFree(t);
		if (isFlowLimited())
			wait += d_waiting.size() / d_maxFlow;
		return wait;
	}

	/** @return how many occupants crossed the door. */
	public int getCrossings() {
		return d_crossings;
	}

	@Override
	public String toString() {
		return "DoorQueue[" + door + "]";
	}
}
