package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Places the occupants of the model on the navigation mesh while the run is prepared; they join
 * the KB with {@link #finish}.
 */
public class OccAdder {
	/** How far an occupant off the mesh may be moved onto it, m. */
	private static final double MAX_SHIFT = 0.3;

	private final Mesh d_mesh;
	private final List<Occupant> d_added = new ArrayList<>();

	public OccAdder(Mesh mesh) {
		d_mesh = mesh;
	}

	/**
	 * Makes an occupant at the location (moved onto the mesh if it is just off it).
	 *
	 * @return the occupant, or null if the location is not on the mesh
	 */
	public Occupant add(String name, long profileSeed, long orientSeed, OccProfileSim parentProfile, BehaviorSim behavior,
			Point3d loc, KB kb) {
		if (d_mesh == null)
			return null;
		TriPoint tp;
		// A location on the mesh is used as it is. Otherwise it is projected onto the mesh and
		// kept only if it moved no more than MAX_SHIFT.
		Tri tri = d_mesh.getTri(loc);
		if (tri != null) {
			tp = new TriPoint(tri, tri.toPlane(loc));
		} else {
			tp = d_mesh.projectToMesh(loc);
			if (tp == null || tp.tri == null || tp.p.distance(loc) > MAX_SHIFT)
				return null;
		}
		// The id is taken from the KB now, so ids are used up even if finish is never called.
		// Until finish, the occupant is not in the KB.
		Occupant occ = new Occupant(kb.newOccId(), name, profileSeed, orientSeed, parentProfile, behavior, tp);
		d_added.add(occ);
		return occ;
	}

	/**
	 * Puts the placed occupants into the KB.
	 */
	public void finish(KB kb) {
		for (Occupant occ : d_added)
			kb.addOcc(occ);
		// Cleared, so a second finish call adds nothing twice.
		d_added.clear();
	}
}
