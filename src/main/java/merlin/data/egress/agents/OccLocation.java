package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Where an occupant stands: the point, the room found under it, the occupants it overlaps and
 * whether it overlaps walls or stands in a room its profile may not use. The room and the
 * overlapping occupants are links of the topology; they are not part of the default serialized
 * form and are written by {@link #writeTopology(ObjectOutputStream)}.
 */
public class OccLocation implements Serializable {
	static final long serialVersionUID = 1L;

	/** The room under the point, or null when none was found. */
	public transient IEgressOccupiable room;
	public final boolean overlapsWalls;
	/** True when the room is one the occupant's profile may not use. */
	public final boolean failsFilter;
	public final Point3d point;

	/**
	 * Transient: it is reset to empty by readObject and then filled by readTopology.
	 */
	private transient Set<EgressAgent> d_overlapping;

	/**
	 * A location not yet checked against the model.
	 */
	public OccLocation(Point3d point) {
		this(null, Collections.<EgressAgent>emptyList(), false, false, point);
	}

	public OccLocation(IEgressOccupiable room, Collection<EgressAgent> overlappingAgents, boolean overlapsWalls,
			boolean failsFilter, Point3d point) {
		this.room = room;
		this.overlapsWalls = overlapsWalls;
		this.failsFilter = failsFilter;
		// Copies the point, so later changes to the caller's Point3d do not move this location.
		this.point = new Point3d(point);
		// Copied into an identity set, so each agent counts once by identity and the caller's
		// collection is not kept.
		d_overlapping = new LinkedIdentityHashSet<>(overlappingAgents);
	}

	/**
	 * @return the occupants this location overlaps; a read-only view
	 */
	public Collection<EgressAgent> getOverlappingAgents() {
		// The view cannot be written through, but later add and remove calls still show in it.
		return Collections.unmodifiableSet(d_overlapping);
	}

	public boolean isOverlappingAgents() {
		return !d_overlapping.isEmpty();
	}

	/**
	 * @return true if the agent was not yet listed as overlapping
	 */
	public boolean add(EgressAgent agent) {
		return d_overlapping.add(agent);
	}

	/**
	 * @return true if the agent was listed as overlapping
	 */
	public boolean remove(EgressAgent agent) {
		return d_overlapping.remove(agent);
	}

	/**
	 * Writes the room and the overlapping occupants; read back in the same order.
	 */
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(room);
		// A fresh set is written each time. The stream would otherwise send only a back-reference
		// to an earlier write of the same set, and its later contents would be lost.
		oos.writeObject(new LinkedIdentityHashSet<>(d_overlapping));
	}

	@SuppressWarnings("unchecked")
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Reads must follow writeTopology's order: room first, then the set.
		room = (IEgressOccupiable) ois.readObject();
		Set<EgressAgent> overlapping = (Set<EgressAgent>) ois.readObject();
		// A null set in the stream gives an empty set.
		d_overlapping = overlapping != null ? new LinkedIdentityHashSet<>(overlapping) : new LinkedIdentityHashSet<>();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_overlapping = new LinkedIdentityHashSet<>();
	}

	/**
	 * Locations are equal when they stand at the same point in the same room with the same wall
	 * and filter results. The overlapping occupants change as others move and are left out.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof OccLocation))
			return false;
		OccLocation loc = (OccLocation) obj;
		// The room is compared by identity, matching the identityHashCode used in hashCode.
		return Objects.equals(point, loc.point) && room == loc.room && overlapsWalls == loc.overlapsWalls
				&& failsFilter == loc.failsFilter;
	}

	@Override
	public int hashCode() {
		// The hash uses only the point and the room; equal locations still hash alike, since
		// equals checks both.
		return Objects.hashCode(point) ^ System.identityHashCode(room);
	}

	@Override
	public String toString() {
		if (room == null)
			return String.format(Intl.intl("(%.3f, %.3f, %.3f) <no room>"), point.x, point.y, point.z);
		return String.format(Intl.intl("(%.3f, %.3f, %.3f) in %s"), point.x, point.y, point.z, room.getName());
	}
}
