package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The client part of an occupant that needs assistance to evacuate: the spots where assistants
 * attach to it (the attach positions of its vehicle, or one spot behind a person), the
 * assistants that reserved them and those attached.
 */
public class AssistedEvacClientAgent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;
	private final OccAgent d_agent;
	private final List<Spot> d_spots = new ArrayList<>();
	/**
	 * Keyed by identity and kept in insertion order, so the choice of the farthest reservation
	 * below is repeatable when distances tie.
	 */
	private final Map<OccAgent, Spot> d_reservations = new LinkedIdentityHashMap<>();
	private final java.util.Set<OccAgent> d_attached = new LinkedIdentityHashSet<>();
	private Map<OccAgent, Double> d_reservationDists = new LinkedIdentityHashMap<>();

	/**
	 * A spot at the client, moving with it: an offset in the client's own frame (x forward).
	 */
	private static class Spot implements ITpSource {
		private static final long serialVersionUID = 1L;
		private final OccAgent d_client;
		private final Vector3d d_offset;
		private final Mesh d_mesh;

		Spot(OccAgent client, Vector3d offset, Mesh mesh) {
			d_client = client;
			d_offset = offset;
			d_mesh = mesh;
		}

		@Override
		public TriPoint getTriPoint() {
			Occupant occ = d_client.getOcc();
			Vector3d o = occ.orient;
			double len = Math.sqrt(o.x * o.x + o.y * o.y);
			// A heading with no horizontal part falls back to facing +x, so the spot still has a
			// direction and there is no division by zero.
			double cx = len > 0 ? o.x / len : 1, cy = len > 0 ? o.y / len : 0;
			// Rotates the offset by the heading. Facing +y with offset (-d, 0), the spot lands at
			// loc + (0, -d), which is behind the client.
			Point3d p = new Point3d(occ.loc.x + cx * d_offset.x - cy * d_offset.y,
					occ.loc.y + cy * d_offset.x + cx * d_offset.y, occ.loc.z);
			// With no mesh, or a spot that lies off the mesh, the assistant is sent to the
			// client's own position instead.
			Tri tri = d_mesh != null ? d_mesh.locate(occ.tri, p) : null;
			if (tri == null)
				return new TriPoint(occ.tri, new Point3d(occ.loc));
			return new TriPoint(tri, tri.toPlane(p));
		}
	}

	public AssistedEvacClientAgent(KB kb, OccAgent agent) {
		d_kb = kb;
		d_agent = agent;
		Occupant occ = agent.getOcc();
		Mesh mesh = kb.getMesh();
		if (occ.bodyShape instanceof OccProfileSim.PolyShape
				&& !((OccProfileSim.PolyShape) occ.bodyShape).body.attachedPositions.isEmpty()) {
			for (Point3d p : ((OccProfileSim.PolyShape) occ.bodyShape).body.attachedPositions)
				d_spots.add(new Spot(agent, new Vector3d(p.x, p.y, 0), mesh));
		} else {
			// one assistant, just behind the client
			double d = agent.getOccupantRadius() * 2 + 0.1;
			d_spots.add(new Spot(agent, new Vector3d(-d, 0, 0), mesh));
		}
	}

	public OccAgent getOccAgent() {
		return d_agent;
	}

	public Occupant getOcc() {
		return d_agent.getOcc();
	}

	/** @return how many assistants the client needs. */
	public int getRequiredAttachedAgentsCount() {
		return d_spots.size();
	}

	public int getAttachedAgentsCount() {
		return d_attached.size();
	}

	public int getMissingAttachedAgentsCount() {
		return Math.max(0, getRequiredAttachedAgentsCount() - getAttachedAgentsCount());
	}

	public int getMissingReservationCount() {
		return Math.max(0, getRequiredAttachedAgentsCount() - d_reservations.size());
	}

	public boolean isFullyReserved() {
		return getMissingReservationCount() == 0;
	}

	/** @return whether some but not all spots are reserved. */
	public boolean isPartiallyReserved() {
		return !d_reservations.isEmpty() && !isFullyReserved();
	}

	/** @return whether all the assistants needed are attached. */
	public boolean isFullyOccupied() {
		return getMissingAttachedAgentsCount() == 0;
	}

	/** @return the assistants that reserved a spot. */
	public Collection<OccAgent> getReservedSpots() {
		return Collections.unmodifiableSet(d_reservations.keySet());
	}

	/**
	 * An assistant asks for a spot; it gets a free one if there is any, or the spot of a
	 * reserving assistant that is not attached yet and is farther away.
	 */
	public void requestReservation(OccAgent assistant, double dist) {
		// A repeat request keeps the old spot and the old distance, even if the assistant is now
		// nearer.
		if (d_reservations.containsKey(assistant))
			return;
		for (Spot s : d_spots) {
			if (!d_reservations.containsValue(s)) {
				d_reservations.put(assistant, s);
				d_reservationDists.put(assistant, dist);
				return;
			}
		}
		// Only an unattached assistant with a recorded and strictly greater distance loses its
		// spot. It is not told; it sees null from getReservedSpot.
		OccAgent farthest = null;
		for (OccAgent other : d_reservations.keySet()) {
			Double d = d_reservationDists.get(other);
			// The lookup of farthest is never null, because farthest is only set where its
			// distance is non-null.
			if (!d_attached.contains(other) && d != null && d > dist
					&& (farthest == null || d > d_reservationDists.get(farthest)))
				farthest = other;
		}
		if (farthest != null) {
			Spot s = d_reservations.remove(farthest);
			d_reservationDists.remove(farthest);
			d_reservations.put(assistant, s);
			d_reservationDists.put(assistant, dist);
		}
	}

	/** @return the spot reserved for the assistant, or null. */
	public ITpSource getReservedSpot(OccAgent assistant) {
		return d_reservations.get(assistant);
	}

	/** @return false if the assistant had no reservation. */
	public boolean cancelReservation(OccAgent assistant) {
		// Detaching first also calls detach on the assistant, so no attached assistant is left
		// without a reservation.
		if (d_attached.contains(assistant))
			detachAgent(assistant);
		d_reservationDists.remove(assistant);
		return d_reservations.remove(assistant) != null;
	}

	/**
	 * Attaches the assistant at the spot: it moves with the client from now on.
	 *
	 * @return false if the assistant had not reserved a spot
	 */
	public boolean attachAgent(OccAgent assistant, ITpSource spot) {
		Spot reserved = d_reservations.get(assistant);
		if (reserved == null)
			return false;
		d_attached.add(assistant);
		// A given spot overrides where the assistant rides, but the reservation still holds the
		// reserved spot.
		assistant.attachTo(d_agent, spot != null ? spot : reserved);
		return true;
	}

	/** Detaches the assistant and frees its spot. */
	public void detachAgent(OccAgent assistant) {
		if (d_attached.remove(assistant))
			assistant.detach();
		d_reservations.remove(assistant);
		d_reservationDists.remove(assistant);
	}

	/**
	 * @return whether the assistants should leave the client: it left the simulation or no team
	 *         has it as a client any more.
	 */
	public boolean shouldDetach() {
		if (d_agent.isDone())
			return true;
		for (AssistedEvacTeam team : d_kb.getAssistedEvacTeams()) {
			if (team.clients.containsKey(d_agent))
				return false;
		}
		return true;
	}

	/** @return whether the client's assistance ends (it left, or is no longer a client). */
	public boolean willEnd() {
		return shouldDetach();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// a snapshot written before the distances were kept has none
		if (d_reservationDists == null)
			d_reservationDists = new LinkedIdentityHashMap<>();
	}
}
