package inferno.sim;

import inferno.data2.Occupant;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Occupants that move together: a member that gets farther than the group's distance from the
 * others, and keeps going away from them, slows down until they catch up.
 */
public class OccGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int id;
	public final String name;
	public final double maxDistance;
	public final double slowdownTime;
	public final boolean requiresLeader;
	public final boolean respectSocialDist;
	public final Color color;
	public final Color templateColor;

	private final List<Occupant> d_initOccs = new ArrayList<>();
	private Occupant d_initLeader;
	private final Set<OccAgent> d_members = new LinkedIdentityHashSet<>();
	private OccAgent d_leader;
	private boolean d_initialized = false;
	/**
	 * Groups from the model start ready. A source's groups start not ready until they reach their
	 * planned size (see the second constructor).
	 */
	private boolean d_ready = true;

	// groups made by a source from a group type
	private OccGroupType d_type;
	private int d_plannedSize = 0;
	private List<OccProfileSim> d_plannedProfiles = Collections.emptyList();
	private int d_nextProfile = 0;
	private KB d_kb;

	public OccGroup(int id, String name, double maxDistance, double slowdownTime, boolean requiresLeader,
			boolean respectSocialDist, Color color, Color templateColor) {
		this.id = id;
		this.name = name;
		this.maxDistance = maxDistance;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.respectSocialDist = respectSocialDist;
		this.color = color;
		this.templateColor = templateColor;
	}

	/**
	 * A group to be filled by an occupant source, with the planned number of members (and their
	 * profiles, if the type gives them).
	 */
	OccGroup(int id, OccGroupType type, int plannedSize, List<OccProfileSim> profiles, KB kb) {
		this(id, type.name, type.maxDistance, type.slowdownTime, type.requiresLeader, type.respectSocialDist,
				type.color, type.color);
		d_kb = kb;
		d_type = type;
		// At least one member is always planned, so a group drawn with size 0 still becomes ready
		// after its first occupant.
		d_plannedSize = Math.max(1, plannedSize);
		d_plannedProfiles = profiles;
		d_ready = false;
	}

	/** Adds an occupant before the run (or while a source fills the group). */
	public void addOccOnInit(Occupant occ) {
		// A null or repeated occupant is not added, but the readiness check below still runs.
		if (occ != null && !d_initOccs.contains(occ))
			d_initOccs.add(occ);
		// Only groups a source fills (those with a type) become ready here; model groups are ready
		// from the start.
		if (d_type != null && d_initOccs.size() >= d_plannedSize)
			setIsReady(true);
	}

	public void addLeaderOnInit(Occupant occ) {
		// The leader is also added as an ordinary member, so it counts toward the planned size.
		d_initLeader = occ;
		addOccOnInit(occ);
	}

	/** @return the occupants given before the group was initialized. */
	public List<Occupant> getInitOccs() {
		return Collections.unmodifiableList(d_initOccs);
	}

	/** @return the agents of the group. */
	public Collection<OccAgent> getMembers() {
		return Collections.unmodifiableSet(d_members);
	}

	public boolean isInitialized() {
		return d_initialized;
	}

	/** @return whether the group has all its members (groups from the model always have). */
	public boolean isReady() {
		return d_ready;
	}

	/**
	 * Marks the group complete (or not); a group a source filled starts moving together then.
	 */
	public void setIsReady(boolean ready) {
		d_ready = ready;
		// Joins the members at most once, and only for groups made with a KB; model groups need
		// init called on them.
		if (ready && !d_initialized && d_kb != null)
			init(d_kb);
	}

	/**
	 * Makes the agents of the occupants given so far the members of the group.
	 */
	public void init(KB kb) {
		// Occupants that have no agent yet are skipped and do not join.
		for (Occupant occ : d_initOccs) {
			OccAgent a = kb.getAgent(occ.id);
			if (a != null)
				join(a);
		}
		if (d_initLeader != null)
			d_leader = kb.getAgent(d_initLeader.id);
		d_initialized = true;
	}

	private void join(OccAgent agent) {
		d_members.add(agent);
		agent.setGroup(this);
	}

	/** Adds an agent to a group that is already running. */
	public void joinInstantly(KB kb, OccAgent agent) {
		join(agent);
		// This counts joined agents rather than given occupants. Reaching the planned size runs
		// init once, which also joins the agents of the occupants given on init.
		if (d_type != null && d_members.size() >= d_plannedSize)
			setIsReady(true);
	}

	/**
	 * @return the profile of the next member a source makes, or null when the group does not
	 *         give one.
	 */
	public OccProfileSim getNextProfile(Random rand) {
		// Profiles come out in planned order, the leader's first when there is one. After the
		// last, or when none were planned, every call returns null.
		if (d_nextProfile < d_plannedProfiles.size())
			return d_plannedProfiles.get(d_nextProfile++);
		return null;
	}

	/**
	 * @return the speed factor of the member: below 1 when the group is split (its members are
	 *         linked by the group's distance to their closest others), the member is farther than
	 *         that from the others' middle, and walks away from them.
	 */
	public double getSpeedFactor(KB kb, OccAgent agent) {
		// A group without a finite positive distance, or with fewer than two members, never slows
		// anyone.
		if (!Double.isFinite(maxDistance) || maxDistance <= 0 || d_members.size() < 2)
			return 1.0;
		// the members linked to the agent, each within the group's distance of another
		List<OccAgent> linked = new ArrayList<>(List.of(agent));
		// The list grows while it is walked, so members reached through a chain of near neighbours
		// are linked too. Finished members are never linked, but the agent itself always is.
		for (int i = 0; i < linked.size(); i++)
			for (OccAgent m : d_members)
				if (!m.isDone() && !linked.contains(m) && linked.get(i).getPos().distance(m.getPos()) <= maxDistance)
					linked.add(m);
		Point3d c = new Point3d();
		int n = 0;
		for (OccAgent m : d_members) {
			// The middle is taken over the unfinished members not linked to the agent. If all of
			// them are linked, the group is not split and nothing slows down.
			if (linked.contains(m) || m.isDone())
				continue;
			c.add(m.getPos());
			n++;
		}
		if (n == 0)
			return 1.0;
		c.scale(1.0 / n);
		// Only horizontal separation counts here, though the linking above used 3D distance.
		Vector3d away = new Vector3d(agent.getPos().x - c.x, agent.getPos().y - c.y, 0);
		double d = away.length();
		if (d <= maxDistance)
			return 1.0;
		Vector3d dir = agent.getSeekDir();
		// Walking toward or across the others' middle (dot product zero or below) is not slowed.
		if (dir.x * away.x + dir.y * away.y <= 0)
			return 1.0;
		// Example with maxDistance 2: at d = 3 the factor is 1 - 0.5 = 0.5, and from d = 3.8 on it
		// stays at the 0.1 floor.
		double over = (d - maxDistance) / maxDistance;
		return Math.max(0.1, 1.0 - over);
	}

	@Override
	public String toString() {
		return "OccGroup[" + name + "]";
	}
}
