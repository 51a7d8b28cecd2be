package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Who is heading for a door, per direction of crossing: the occupants whose path crosses the door
 * next, nearest first, with their distance along the path to the door.
 */
public class DoorQueueEstimate {

	/**
	 * An occupant and its distance (along its path) to the door.
	 */
	public static class OccDist {
		public final OccAgent occ;
		public final double dist;

		public OccDist(OccAgent occ, double dist) {
			this.occ = occ;
			this.dist = dist;
		}
	}

	/**
	 * The occupants heading for the door in one direction, nearest first.
	 */
	public static class OccQueue {
		private final List<OccDist> d_occs = new ArrayList<>();
		/**
		 * Sorted lazily: add only marks the list, and readers sort on demand; an empty list counts
		 * as sorted.
		 */
		private boolean d_sorted = true;

		void add(OccDist od) {
			d_occs.add(od);
			d_sorted = false;
		}

		private void sort() {
			if (!d_sorted) {
				// List.sort is stable, so occupants at equal distance keep the order they were
				// added in.
				d_occs.sort(Comparator.comparingDouble(od -> od.dist));
				d_sorted = true;
			}
		}

		public int size() {
			return d_occs.size();
		}

		public OccDist get(int ix) {
			sort();
			return d_occs.get(ix);
		}

		public List<OccDist> getAll() {
			sort();
			// The view is live: later adds show through it and may be reordered by the next sort.
			return Collections.unmodifiableList(d_occs);
		}

		/**
		 * @return the index of the first occupant that is held (waiting) at the door, or -1 if no
		 *         one is.
		 */
		public int getQueueBegin() {
			sort();
			for (int i = 0; i < d_occs.size(); i++) {
				// The first waiting occupant in nearest-first order; nearer occupants before it
				// are not waiting.
				if (d_occs.get(i).occ.isWaitingAtDoor())
					return i;
			}
			return -1;
		}
	}

	public final ANode door;
	/**
	 * One queue per crossing direction, indexed by dir.index, which must be 0 or 1.
	 */
	private final OccQueue[] d_queues = { new OccQueue(), new OccQueue() };

	public DoorQueueEstimate(ANode door) {
		this.door = door;
	}

	public OccQueue getQueue(DoorDir dir) {
		return d_queues[dir.index];
	}

	/**
	 * Package-private: filled through PathEstimates.
	 */
	void add(DoorDir dir, OccAgent occ, double dist) {
		d_queues[dir.index].add(new OccDist(occ, dist));
	}
}
