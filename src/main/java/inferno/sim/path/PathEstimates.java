package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The door queue estimates of a run: for each door, who heads for it next. Rebuilt once per time
 * step from the occupants' paths.
 */
public class PathEstimates {
	/**
	 * Keyed by identity: a door is matched by reference, not by equals.
	 */
	private final Map<ANode, DoorQueueEstimate> d_queues = new IdentityHashMap<>();

	/**
	 * @return the estimate for the door, or null if no one heads for it.
	 */
	public DoorQueueEstimate getQueue(ANode door) {
		return d_queues.get(door);
	}

	/** Forgets the estimates of the previous step. */
	public void clear() {
		d_queues.clear();
	}

	/**
	 * Records that the occupant will next cross the door edge in the given direction after the
	 * given distance.
	 */
	public void add(WingedEdge edge, DoorDir dir, OccAgent agent, double dist) {
		ANode door = edge.getDoor();
		// Edges that are not doors are ignored.
		if (door == null)
			return;
		// The estimate is created on first use, so getQueue stays null for doors no one heads for.
		d_queues.computeIfAbsent(door, DoorQueueEstimate::new).add(dir, agent, dist);
	}

	/** Rebuilds the estimates from the agents' paths. */
	public void update(Collection<OccAgent> agents) {
		// Clear first, so no entries from the previous step remain; each agent then adds its own.
		clear();
		for (OccAgent a : agents)
			a.addToPathEstimates(this);
	}
}
