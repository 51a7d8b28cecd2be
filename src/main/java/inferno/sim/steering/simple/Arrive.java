package inferno.sim.steering.simple;

import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.ASeek;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/**
 * Takes an occupant to a point and keeps it there (it walks back if it is pushed away).
 */
public class Arrive extends ASeek {
	private static final long serialVersionUID = 1L;

	private static final double ARRIVE_RADIUS = 0.1;
	/** Once arrived, the occupant walks back only when pushed farther than this, m. */
	private static final double STAY_RADIUS = 0.35;

	private final TriPoint d_target;
	private PathFollow d_pathFollow;
	private boolean d_there = false;

	/**
	 * @param orient the direction to face once there, or null
	 */
	public Arrive(TriPoint target, Vector3d orient) {
		this(target, orient, ARRIVE_RADIUS);
	}

	/**
	 * @param arriveRadius the occupant is there within this distance of the point (at least
	 *        ARRIVE_RADIUS, as the point itself is never met exactly), m
	 */
	public Arrive(TriPoint target, Vector3d orient, double arriveRadius) {
		super(null, null, Math.max(arriveRadius, ARRIVE_RADIUS), orient);
		d_target = target;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		Point3d pos = new Point3d(agent.getPos());
		double dist = PathGen.dist2D(pos, d_target.p);
		if (d_there && dist > STAY_RADIUS)
			d_there = false;
		if (dist <= d_arrivalRadius)
			d_there = true;
		if (d_there || d_target.tri == null || d_target.tri == agent.getOcc().tri)
			return new SeekCurve(new LineSeg3D(pos, new Point3d(d_target.p)), null, null, true);
		if (d_pathFollow == null)
			d_pathFollow = new PathFollow(kb, agent, new Shortest(new PathGen.PointGoal(d_target), false));
		d_pathFollow.planPath(kb, agent);
		return new SeekCurve(new LineSeg3D(pos, new Point3d(d_pathFollow.getNextPoint())), null, null, true);
	}

	@Override
	protected double getDistanceToDest(KB kb, OccAgent agent, IParametric3D seekCurve) {
		if (d_there)
			return 0;
		if (d_pathFollow != null && d_target.tri != agent.getOcc().tri)
			return d_pathFollow.getRemainingDistance(agent, true);
		return PathGen.dist2D(agent.getPos(), d_target.p);
	}

	@Override
	protected boolean stopsAtDest(KB kb, OccAgent agent) {
		return true;
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_pathFollow;
	}
}
