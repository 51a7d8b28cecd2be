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
 * door's own limit, or the specific flow rate of the parameters times the door width; for a door
 * with neither, the SFPE maximum specific flow times the width less the boundary layer on each
 * side), and makes each occupant wait the door's wait time before it crosses. Occupants that are
 * held at the door are counted as waiting in it.
 */
public class DoorQueue implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The SFPE maximum specific flow of a door, pers/s/m, reached at 1.88 pers/m². */
	private static final double SFPE_MAX_SPECIFIC_FLOW = 1.32;

	public final ANode door;
	public final ANode node1, node2;
	private final IDoorFlowrate d_flowrate;
	private final double d_width;
	private final IDistributedVal<UnitDouble> d_waitTime;
	private final double d_maxFlow;
	/** The flow that paces the crossings: the door's flow, or the SFPE flow of its width. */
	private final double d_paceFlow;
	private final boolean d_flowFromDensity;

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
		// without a flow of its own or of the parameters (steering without door queues), the door
		// passes the SFPE maximum specific flow through its width less a boundary layer each side
		double open = params != null ? Math.max(width - 2 * params.boundary_layer, params.min_flowrate_factor) : width;
		d_paceFlow = flowrate == null && Double.isInfinite(flow) ? SFPE_MAX_SPECIFIC_FLOW * open : flow;
		d_flowFromDensity = flowrate == null && params != null && params.door_flow_from_density;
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
	 *         1.32 pers/s/m times its width less the boundary layers.
	 */
	public double getNominalFlowrate(KB kb, DoorDir dir) {
		if (isFlowLimited())
			return d_maxFlow;
		return d_paceFlow;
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
		double flow = d_paceFlow * getDensityFactor(agent.getOcc().curNode);
		if (flow > 0 && !Double.isInfinite(flow))
			d_nextFree = Math.max(d_nextFree, t) + 1.0 / flow;
		else
			d_nextFree = t;
	}

	/**
	 * @return for a door whose flow is a specific flow, with the flow at high density calculated
	 *         (door_flow_from_density), the part of the maximum specific flow that the SFPE gives
	 *         at the occupant density D of the node left: 1 up to 1.88 pers/m², Fs = (1 - aD) k D
	 *         above it (no less than 0.15 of the maximum); otherwise 1.
	 */
	private double getDensityFactor(ANode from) {
		if (!d_flowFromDensity || from == null || !(from.getArea() > 0))
			return 1.0;
		double density = from.getNumOccupants() / from.getArea();
		if (density <= 1.88)
			return 1.0;
		return Math.max(0.15, (1 - 0.266 * density) * 1.40 * density / SFPE_MAX_SPECIFIC_FLOW);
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
		if (d_paceFlow > 0 && !Double.isInfinite(d_paceFlow))
			wait += d_waiting.size() / d_paceFlow;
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
