package inferno.sim;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.stat.ICurve;

/**
 * A template for the groups occupant sources make: how many members (with which profiles) and how
 * they keep together.
 */
public class OccGroupType implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * How many members of one profile a group has.
	 */
	public static class GroupCreationData implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;

		public GroupCreationData(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers) {
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}
	}

	private final int d_id;
	public final String name;
	public final double maxDistance;
	public final double slowdownTime;
	public final boolean requiresLeader;
	public final ICurve minNumMembers;
	public final ICurve prefNumMembers;
	public final boolean allowSmallerGroups;
	public final boolean useExactCalc;
	public final double heightMultiplier;
	public final boolean specifyProfiles;
	/** Members per profile, or null when the profiles are not given. */
	public final Map<OccProfileSim, GroupCreationData> profileMap;
	public final OccProfileSim leaderProfile;
	public final boolean isTemplate;
	public final Color color;
	/** The type of occupants that are in no group. */
	public final boolean isNoGroupType;
	public final boolean respectSocialDist;
	private int d_groupCount = 0;

	public OccGroupType(int id, String name, double maxDistance, double slowdownTime, boolean requiresLeader,
			ICurve minNumMembers, ICurve prefNumMembers, boolean allowSmallerGroups, boolean useExactCalc,
			double heightMultiplier, boolean specifyProfiles, Map<OccProfileSim, GroupCreationData> profileMap,
			OccProfileSim leaderProfile, boolean isTemplate, Color color, boolean isNoGroupType,
			boolean respectSocialDist) {
		d_id = id;
		this.name = name;
		this.maxDistance = maxDistance;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.minNumMembers = minNumMembers;
		this.prefNumMembers = prefNumMembers;
		this.allowSmallerGroups = allowSmallerGroups;
		this.useExactCalc = useExactCalc;
		this.heightMultiplier = heightMultiplier;
		this.specifyProfiles = specifyProfiles;
		this.profileMap = profileMap;
		this.leaderProfile = leaderProfile;
		this.isTemplate = isTemplate;
		this.color = color;
		this.isNoGroupType = isNoGroupType;
		this.respectSocialDist = respectSocialDist;
	}

	public int getID() {
		return d_id;
	}

	private static int draw(ICurve curve, Random rand) {
		if (curve == null)
			return 0;
		// Rounds half up and clamps at 0: 2.5 gives 3, -0.4 gives 0. A null curve gives 0.
		return (int) Math.max(0, Math.round(curve.getValue(rand).get(Unit.ONE)));
	}

	/**
	 * Makes a new, empty group of this type for a source to fill; its size (and members'
	 * profiles) are drawn now.
	 */
	public OccGroup createEmptyGroup(KB kb) {
		// Seeded from the type's id and the number of groups it has made, so the nth group of a
		// type draws the same size and profiles every run. For counts below 2^20 the id and count
		// bits do not overlap.
		Random rand = new Random(0x51ab3c7dL ^ ((long) d_id << 20) ^ d_groupCount);
		List<OccProfileSim> profiles = new ArrayList<>();
		int size;
		if (specifyProfiles && profileMap != null) {
			if (leaderProfile != null)
				profiles.add(leaderProfile);
			for (Map.Entry<OccProfileSim, GroupCreationData> e : profileMap.entrySet()) {
				// The preferred number is drawn before the minimum, and swapping the calls changes
				// every later draw. The minimum can only raise the count. Draws follow the map's
				// iteration order.
				int n = Math.max(draw(e.getValue().prefNumberOfMembers, rand), draw(e.getValue().minNumberOfMembers, rand));
				for (int i = 0; i < n; i++)
					profiles.add(e.getKey());
			}
			// The leader's profile is counted in the size.
			size = profiles.size();
		} else {
			size = Math.max(draw(prefNumMembers, rand), draw(minNumMembers, rand));
			profiles = Collections.emptyList();
		}
		// The id is the number of groups so far, so the group must be added only after it is made.
		int groupId = kb.getOccupantGroups().size();
		// A size of 0 becomes 1. With specified profiles, that group then has no profile to give.
		OccGroup group = new OccGroup(groupId, this, Math.max(1, size), profiles, kb);
		// Counted after the draws, so the next group gets a different seed.
		d_groupCount++;
		kb.addOccupantGroup(group);
		return group;
	}

	@Override
	public String toString() {
		return "OccGroupType[" + name + "]";
	}
}
