package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.path.PathGen;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Shortest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Keeps an occupant in some rooms: it either stands where it is (stepping back if pushed away;
 * while it waits and is crowded, it steps aside to a free spot of its own room) or walks about,
 * from one random point of the rooms to the next.
 */
public class WanderRoom extends ASeek {
	private static final long serialVersionUID = 1L;

	/** Pause at each wander point, s. */
	private static final double PAUSE = 2.0;
	/** Points of the room tried when looking for a free spot to step aside to. */
	private static final int SPOT_TRIES = 20;
	/** Clearance beyond which a spot is as free as any, m. */
	private static final double SPOT_CLEAR = 2.0;

	private final Set<ANode> d_rooms;
	private final boolean d_wander;
	private final Random d_rand;
	private TriPoint d_target;
	private PathFollow d_pathFollow;
	private double d_pauseUntil = Double.NaN;

	/**
	 * @param wander whether the occupant walks about (else it stands)
	 */
	public WanderRoom(KB kb, OccAgent agent, Set<ANode> rooms, boolean wander) {
		// ASeek's constructor keeps only the radius and orientation.
		super(kb, agent, 0.2, null);
		d_rooms = Collections.unmodifiableSet(new LinkedIdentityHashSet<>(rooms));
		d_wander = wander;
		// Mixing in the sim time in whole seconds lets the same occupant wander differently when
		// given this at another second, while a run stays repeatable.
		d_rand = new Random(agent.getOcc().rseed ^ 0x77a5b3e1L ^ (long) kb.getCurrentSimTime());
		if (!wander)
			d_target = agent.getLoc();
	}

	public Set<ANode> getRooms() {
		return d_rooms;
	}

	private TriPoint randomPoint(Set<ANode> rooms) {
		List<Tri> tris = new ArrayList<>();
		double total = 0;
		for (ANode room : rooms) {
			for (Tri t : room.getMesh()) {
				tris.add(t);
				total += t.getArea();
			}
		}
		// Null when the rooms have no triangles or no area. generateSeekCurve then keeps the
		// occupant where it is.
		if (tris.isEmpty() || total <= 0)
			return null;
		double pick = d_rand.nextDouble() * total;
		// The last triangle is the default in case rounding leaves pick a little above 0 after
		// every area is subtracted.
		Tri tri = tris.get(tris.size() - 1);
		for (Tri t : tris) {
			pick -= t.getArea();
			if (pick <= 0) {
				tri = t;
				break;
			}
		}
		// Taking the square root makes points even over the triangle's area; without it they would
		// bunch at vertex a.
		double r1 = Math.sqrt(d_rand.nextDouble()), r2 = d_rand.nextDouble();
		Point3d a = tri.v[0].p, b = tri.v[1].p, c = tri.v[2].p;
		Point3d p = new Point3d((1 - r1) * a.x + r1 * (1 - r2) * b.x + r1 * r2 * c.x,
				(1 - r1) * a.y + r1 * (1 - r2) * b.y + r1 * r2 * c.y,
				(1 - r1) * a.z + r1 * (1 - r2) * b.z + r1 * r2 * c.z);
		return new TriPoint(tri, p);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		double t = kb.getCurrentSimTime();
		if (d_wander) {
			// Taken before the target may be replaced below.
			boolean atTarget = d_target != null && PathGen.dist2D(agent.getPos(), d_target.p) <= d_arrivalRadius;
			if (d_target == null) {
				d_target = randomPoint(d_rooms);
				d_pathFollow = null;
			} else if (atTarget) {
				// NaN means no pause has begun. The first step at the target starts a PAUSE-second
				// wait, and the first step at or after its end picks the next point.
				if (Double.isNaN(d_pauseUntil)) {
					d_pauseUntil = t + PAUSE;
				} else if (t >= d_pauseUntil) {
					d_pauseUntil = Double.NaN;
					d_target = randomPoint(d_rooms);
					d_pathFollow = null;
				}
			}
		}
		if (d_target == null)
			d_target = agent.getLoc();
		Point3d pos = new Point3d(agent.getPos());
		if (PathGen.dist2D(pos, d_target.p) <= d_arrivalRadius) {
			ANode room = agent.getOcc().curNode;
			// Only a standing occupant, in one of its rooms, waiting and crowded, steps aside. A
			// wandering one never does.
			TriPoint spot = !d_wander && d_rooms.contains(room) && agent.isWaiting(kb) && isCrowded(kb, agent, room)
					? freeSpot(kb, agent, room) : null;
			// No spot to go to: the short line to the target lets ASeek stop the occupant here.
			if (spot == null)
				return new SeekCurve(new LineSeg3D(pos, new Point3d(d_target.p)), null, null, true);
			d_target = spot;
			d_pathFollow = null;
		}
		if (d_pathFollow == null)
			d_pathFollow = new PathFollow(kb, agent, new Shortest(new PathGen.PointGoal(d_target), false));
		try {
			d_pathFollow.planPath(kb, agent);
		} catch (LostException e) {
			// the point cannot be reached: stand where the occupant is
			d_target = agent.getLoc();
			d_pathFollow = null;
			return new SeekCurve(new LineSeg3D(pos, new Point3d(pos)), null, null, true);
		}
		return new SeekCurve(new LineSeg3D(pos, new Point3d(d_pathFollow.getNextPoint())), null, null, true);
	}

	/**
	 * @return whether the occupant stands in a doorway of its room or is pressed by an occupant
	 *         that does not wait.
	 */
	private static boolean isCrowded(KB kb, OccAgent agent, ANode room) {
		Point3d pos = agent.getPos();
		double r = agent.getOccupantRadius();
		for (ANode door : room.getDoors())
			for (WingedEdge e : door.getDoorEdges())
				if (KB.segDist2D(pos, e.p1(), e.p2()) < r)
					return true;
		boolean[] pressed = { false };
		// Counts only occupants on about the same level (within 1 m in z) that are moving. They
		// must be closer than both radii plus the other's comfort distance.
		kb.forOccsNear(pos, 2 * r + 1.0, o -> {
			if (o != agent && !o.isDone() && !o.isWaiting(kb) && Math.abs(o.getPos().z - pos.z) < 1.0
					&& PathGen.dist2D(o.getPos(), pos) < r + o.getOccupantRadius() + o.getOcc().get(OccProfileSim.OCC_COMFORT_DIST))
				pressed[0] = true;
		});
		return pressed[0];
	}

	/**
	 * @return the freest of some random points of the occupant's room (farthest from the
	 *         others and the room's doors, and clear of its walls), or null if none is free.
	 */
	private TriPoint freeSpot(KB kb, OccAgent agent, ANode room) {
		double r = agent.getOccupantRadius();
		TriPoint best = null;
		// A spot must be clear by more than the occupant's diameter to be chosen.
		double bestClear = 2 * r;
		for (int i = 0; i < SPOT_TRIES; i++) {
			TriPoint tp = randomPoint(Collections.singleton(room));
			boolean[] wall = { false };
			// Null means the room has no area, so no later try can do better.
			if (tp == null)
				return null;
			kb.forWallsNear(tp.tri, tp.p, r, w -> wall[0] = true);
			if (wall[0])
				continue;
			// Clearance is capped at SPOT_CLEAR. Spots freer than that tie, and the first one
			// found wins, since only a larger value replaces it.
			double[] clear = { SPOT_CLEAR };
			for (ANode door : room.getDoors())
				for (WingedEdge e : door.getDoorEdges())
					clear[0] = Math.min(clear[0], KB.segDist2D(tp.p, e.p1(), e.p2()));
			// Only occupants within the current clearance can lower it, measured to their edge.
			kb.forOccsNear(tp.p, clear[0], o -> {
				if (o != agent && !o.isDone())
					clear[0] = Math.min(clear[0], PathGen.dist2D(o.getPos(), tp.p) - o.getOccupantRadius());
			});
			if (clear[0] > bestClear) {
				bestClear = clear[0];
				best = tp;
			}
		}
		return best;
	}

	@Override
	protected boolean stopsAtDest(KB kb, OccAgent agent) {
		// Always stops, even on a path that ends at an exit.
		return true;
	}

	@Override
	protected double getDistanceToDest(KB kb, OccAgent agent, thunderheadeng.geometry.IParametric3D seekCurve) {
		// Along the remaining path when following one, so braking starts before the last corner.
		if (d_pathFollow != null && d_target != null)
			return d_pathFollow.getRemainingDistance(agent, true);
		return seekCurve.length();
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_pathFollow;
	}
}
