package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.function.Predicate;

/**
 * Which mesh edges an occupant may cross.
 */
public final class EdgeFilters {

	private EdgeFilters() {
	}

	/**
	 * @return whether crossing the edge is dangerous: it leads onto (or off) a stair sideways,
	 *         along its slope rather than across it.
	 */
	public static boolean isDangerous(WingedEdge edge) {
		// A null side is outside the mesh and never counts as stair.
		boolean stair1 = edge.t1 != null && edge.t1.terrain == Tri.Terrain.STAIR;
		boolean stair2 = edge.t2 != null && edge.t2.terrain == Tri.Terrain.STAIR;
		if (!stair1 && !stair2)
			return false;
		// The ends of a stair (where it is walked onto properly) are level edges; an edge that
		// rises along its length is a side of the stair.
		return Math.abs(edge.p1().z - edge.p2().z) > 0.05;
	}

	/**
	 * @return the edges the occupant may cross: not into components its profile restricts or
	 *         that are full, not onto stairs if it may not use them, and not through doors it must
	 *         not use.
	 */
	public static Predicate<WingedEdge> forAgent(KB kb, OccAgent agent) {
		Occupant occ = agent.getOcc();
		// Null means no component restriction.
		OccProfileSim.CompRestrictions restr = occ.get(OccProfileSim.OCC_RESTRICTED_COMPONENTS);
		boolean canUseStairs = occ.get(OccProfileSim.OCC_CAN_USE_STAIRS);
		// The profile values are read once, when the filter is made; occ.curNode and node capacity
		// are read each time an edge is tested.
		return edge -> {
			ANode door = edge.getDoor();
			// A door's restriction applies even when both sides of the edge are in the occupant's
			// current node.
			if (door != null && restr != null && !restr.allows(door))
				return false;
			for (Tri t : new Tri[] { edge.t1, edge.t2 }) {
				if (t == null || t.node == null)
					continue;
				// The occupant's own node is never refused, so it can always move within it and
				// leave it, even when full or restricted.
				if (t.node == occ.curNode)
					continue;
				if (restr != null && !restr.allows(t.node))
					return false;
				// Only nodes with a capacity are checked for room.
				if (t.node.getCapacity() != null && !t.node.hasRoomForOneMore(kb))
					return false;
				if (!canUseStairs && t.terrain == Tri.Terrain.STAIR)
					return false;
			}
			return true;
		};
	}
}
