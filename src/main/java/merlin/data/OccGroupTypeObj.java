/*
 * Defines a movement group template: display properties that say how many members a group should
 * have, either as one preferred and minimum curve pair or as counts per occupant profile, plus an
 * optional leader profile. All of them are gathered into PROP_TYPES, whose static dependency hooks
 * rewrite the profile data when a profile is replaced or removed. getGroupCreationData turns these
 * settings into concrete limits for one group, sampling per-profile curves with the caller's
 * Random after discretizeCurve widens their bounds to half-integers. A per-template NameGenerator,
 * rebased by setName and rebuilt by clone, issues names for new groups, and the nested composite
 * keeps a separate "Ungrouped" template of preferred size one.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.CompositeProp;
import merlin.data.property.CompositeProps;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;

/**
 * Group template whose member counts are curves, so each group's size can be a constant or drawn
 * from a distribution.
 */
public class OccGroupTypeObj extends OccGroupObj
				implements Serializable, IDirectDependent<MerlinData>, ISurrogate {
	static final long serialVersionUID = 1L;

	/**
	 * Minimum member count; the default is a constant curve of one member.
	 */
	public static final DisplayProp<ICurve> PROP_MIN_NUMBER_OF_MEMBERS =
					DisplayProps.build("OccGroupObj.MIN_NUMBER_OF_MEMBERS",
									ICurve.class, new ConstantCurve(
									new UnitDouble(1, Unit.ONE)), Intl.intl("Min Number of Members"), "")
									.attrMarkScenarioSupported().attrToProp();

	/**
	 * Preferred member count; the default is a constant curve of two members.
	 */
	public static final DisplayProp<ICurve> PROP_PREF_NUMBER_OF_MEMBERS =
					DisplayProps.build("OccGroupObj.PREF_NUMBER_OF_MEMBERS",
									ICurve.class, new ConstantCurve(
									new UnitDouble(2, Unit.ONE)), Intl.intl("Number of Members"), "")
									.attrMarkScenarioSupported().attrToProp();

	public static final DisplayProp<Boolean> PROP_ALLOW_SMALLER_GROUPS =
					DisplayProps.build("OccGroupObj.ALLOW_SMALLER_GROUPS",
									Boolean.TRUE, Intl.intl("Allow Smaller Groups"), "")
									.attrMarkScenarioSupported().attrToProp();
	
	/**
	 * Plain property without display attributes, so it is not part of PROP_CREATION, but
	 * surrogateEquals still compares it.
	 */
	public static final IPropertySet.Prop<Boolean> PROP_USE_EXACT_DIST_CALCULATION =
		new IPropertySet.Prop("OccGroupObj.USE_EXACT_DIST_CALCULATION", Boolean.TRUE);

	/**
	 * Plain property with a default of 10; like the one above, it takes part only in
	 * surrogateEquals within this class.
	 */
	public static final IPropertySet.Prop<UnitDouble> PROP_HEIGHT_MULTIPLIER =
		new IPropertySet.Prop("OccGroupObj.HEIGHT_MULTIPLIER", new UnitDouble(10, Unit.ONE));


	/**
	 * Counts per profile, used instead of the two count curves when PROP_SPECIFY_PROFILES is true;
	 * the default is an empty map and the value is shown through formatProfileData.
	 */
	public static final DisplayProp<Map<OccProfile, GroupCreationDataObj>> PROP_PROFILE_DATA =
					DisplayProps.buildGeneric("OccGroupObj.PROFILE_DATA",
									Map.class, DisplayProps.emptyMap(OccProfile.class,
													GroupCreationDataObj.class),
									Intl.intl("Number of Members per Profile"), "")
									.attrMarkScenarioSupported().<Map<OccProfile,
									GroupCreationDataObj>>attrFormatValue(
									v -> OccGroupTypeObj.formatProfileData(v)).attrToProp();

	public static final DisplayProp<Boolean> PROP_SPECIFY_PROFILES =
					DisplayProps.build("OccGroupObj.SPECIFY_PROFILES",
									Boolean.FALSE, Intl.intl("Specify Number of Members per Profile"), "")
									.attrMarkScenarioSupported().attrToProp();

	/**
	 * A null leader profile is allowed and is displayed as "[any]".
	 */
	public static final DisplayProp<OccProfile> PROP_LEADER_PROFILE =
					DisplayProps.build("OccGroupObj.LEADER_PROFILE", OccProfile.class, null,
									Intl.intl("Leader's Profile"), "<html>"
												+ String.format(Intl.intl("Profile of the groups' leader. This option is "
																+ "enabled only if <b>%s</b> and <b>%s</b> are selected."),
																Intl.intl("Follow Leader"),
																Intl.intl("Specify Number of Members per Profile"))
												+ "</html>")
									.attrMarkScenarioSupported().<OccProfile>attrFormatValue(
									v -> (v != null ? v.getName() : Intl.intl("[any]"))).attrToProp();

	/**
	 * Combines this class's public static properties, those of OccGroupObj except
	 * PROP_GROUP_LEADER, and the tags property into one definition set.
	 */
	public static final PropertyDefs<OccGroupTypeObj> PROP_TYPES =
					PropertyDefs.explicitProps(OccGroupTypeObj.class,
									List.of(OccGroupObj.PROP_TYPES),
									IPropertySet.getAllDeclaredPublicStaticProps(OccGroupTypeObj.class).stream(),
									IPropertySet.getAllDeclaredPublicStaticProps(OccGroupObj.class).stream()
													.filter(Filters.reject(OccGroupObj.PROP_GROUP_LEADER)),
									Stream.of(MerlinData.TAGS));

	/**
	 * Bundles the six creation settings into one composite entry stored in PROP_TYPES.
	 */
	public static final CompositeProp PROP_CREATION =
					CompositeProps.build(Intl.intl("Creation"), "",
									PROP_SPECIFY_PROFILES,
									PROP_MIN_NUMBER_OF_MEMBERS,
									PROP_PREF_NUMBER_OF_MEMBERS,
									PROP_ALLOW_SMALLER_GROUPS,
									PROP_PROFILE_DATA,
									PROP_LEADER_PROFILE)
									.attrMarkScenarioSupported().attrStoreIn(PROP_TYPES);

	static {
		// Registers the leader profile value as a weak dependency on an OccProfile.
		PROP_TYPES.registerDependency(PROP_LEADER_PROFILE,
						Dependencies.newDependencyAsValue(PROP_LEADER_PROFILE, DLink.WEAK,
										OccProfile.class, Predicates.alwaysTrue()));
		// The profile data depends on every profile used as a map key; the last lambda computes
		// the new map when one of those profiles is replaced or removed.
		PROP_TYPES.registerDependency(PROP_PROFILE_DATA,
						Dependencies.newDependency(PROP_PROFILE_DATA, DLink.WEAK, OccProfile.class,
										(md, src, map) -> map.keySet().stream(),
										Predicates.alwaysTrue(),
										(md, src, val, old, replacement) -> {
											// Builds a new map from the current value instead of
											// editing it, so the stored property value is left
											// untouched and the new map is returned.
											Map<OccProfile, GroupCreationDataObj> profileData =
															new LinkedIdentityHashMap<>((Map<OccProfile,
																			GroupCreationDataObj>) val);
											// Moves the old profile's counts to the replacement;
											// when replacement is null, the entry is simply
											// dropped.
											GroupCreationDataObj oldData =
															profileData.remove((OccProfile) old);
											assert oldData != null;
											if (oldData != null && replacement != null) {
												profileData.put((OccProfile) replacement, oldData);
											}
											return profileData;
										}));

		// Adds the shared tag dependency handling to this property set.
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}

	/**
	 * Skips entries with null data and renders each remaining one as the profile name with its
	 * preferred count, adding the minimum only when smaller groups are allowed; entries are joined
	 * with "; ".
	 */
	private static String formatProfileData(Map<OccProfile, GroupCreationDataObj> map) {
		return map.entrySet().stream()
						.filter(entry -> entry.getValue() != null)
						.map(entry -> entry.getValue().allowSmallerGroups
										? String.format(Intl.intl("(%1$s: %2$s, Min %3$s)"),
														entry.getKey().getName(),
														entry.getValue().prefNumberOfMembers.toString(),
														entry.getValue().minNumberOfMembers.toString())
										: String.format(Intl.intl("(%1$s: %2$s)"),
														entry.getKey().getName(),
														entry.getValue().prefNumberOfMembers.toString()))
						.collect(Collectors.joining("; "));
	}

	/**
	 * Created lazily by initNewGroupNameGenerator; its base name is the template name followed by
	 * an underscore.
	 */
	private NameGenerator newGroupNameGenerator;

	/**
	 * Composite of templates that also owns the template used for ungrouped occupants.
	 */
	public static class OccGroupTypeComp extends Composite<OccGroupTypeObj> {
		static final long serialVersionUID = 4200385297076337319L;

		/**
		 * Template of preferred size one that stands for occupants in no group; loadFrom recreates
		 * it when the source has none.
		 */
		@SkipDep
		public OccGroupTypeObj NO_GROUP_TYPE;

		public OccGroupTypeComp() {
			this(Intl.intl("Movement Group Templates"));
		}

		public OccGroupTypeComp(String name) {
			super(name);
			initNoGroupType();
		}

		/**
		 * Always builds a fresh template, replacing any existing one.
		 */
		public void initNoGroupType() {
			NO_GROUP_TYPE = new OccGroupTypeObj();
			NO_GROUP_TYPE.setName(Intl.intl("Ungrouped"));
			NO_GROUP_TYPE.setProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS,
							new ConstantCurve(new UnitDouble(1, Unit.ONE)));
		}

		@Override
		public Composite<?> newGroup(String name) {
			return new OccGroupTypeComp(name);
		}

		@Override
		public Object getProperty(Object property) {
			// The name property is answered from the composite's own name rather than from the
			// property store.
			if (property == OccGroupObj.PROP_NAME) {
				return getName();
			}
			return super.getProperty(property);
		}

		@Override
		public String getNewGroupName() {
			return Intl.intl("Movement Group Template Group");
		}

		@Override
		public void loadFrom(Composite<OccGroupTypeObj> obj) {
			assert obj instanceof OccGroupTypeComp;
			// Narrows to the typed overload so that NO_GROUP_TYPE is copied as well.
			loadFrom((OccGroupTypeComp) obj);
		}

		public void loadFrom(OccGroupTypeComp root) {
			// Updates are paused while the children and NO_GROUP_TYPE are replaced, and resumed
			// only after both are in place.
			this.pauseUpdates();
			super.loadFrom(root);
			// Takes the source's template object itself rather than building a new one.
			NO_GROUP_TYPE = root.NO_GROUP_TYPE;
			if (NO_GROUP_TYPE == null) {
				initNoGroupType();
			}
			this.resumeUpdates();
		}
	}

	/**
	 * The generator is built from whatever getName returns at this point; a later setName rebases
	 * it.
	 */
	public OccGroupTypeObj() {
		initNewGroupNameGenerator();
		setRandomColor();
	}

	@Override
	public PropertyDefs<OccGroupTypeObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		// When bit 1 is set in the options, only the local definitions in PROP_TYPES are returned;
		// otherwise the parent decides.
		if (MerlinUtil.test(options, 1)) {
			return PROP_TYPES.props();
		}
		return super.getPropTypes(options);
	}

	public String createNewGroupName() {
		// Ensures the generator exists before use, then registers the generated name with it.
		initNewGroupNameGenerator();
		String name = newGroupNameGenerator.generateName();
		newGroupNameGenerator.registerName(name);
		return name;
	}

	private void initNewGroupNameGenerator() {
		if (newGroupNameGenerator != null) {
			return;
		}
		newGroupNameGenerator = new NameGenerator(getName() + "_");
	}

	@Override
	public OccGroupTypeObj clone() {
		// The generator is cleared and rebuilt so that the copy does not share naming state with
		// the original and starts from the clone's name.
		OccGroupTypeObj clone = (OccGroupTypeObj) super.clone();
		clone.newGroupNameGenerator = null;
		clone.initNewGroupNameGenerator();
		return clone;
	}

	/**
	 * True if any group made from this template could have more than one member.
	 */
	public boolean mightCreateNonSingularGroups() {
		OccGroupTypeObj gt = this;
		if (!((boolean) gt.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))) {
			UnitDouble one = new UnitDouble(1, Unit.ONE);
			// Without per-profile data, either curve's maximum above one is enough; for example, a
			// preferred maximum of 1 with a minimum maximum of 3 gives true.
			BiPredicate<ICurve, ICurve> testCounts = (pref, min) ->
							(pref != null && pref.getMax().gt(one, 0))
											|| (min != null && min.getMax().gt(one, 0));
			return testCounts.test(gt.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS),
							gt.getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS));
		} else {
			Map<OccProfile, GroupCreationDataObj> profData =
							gt.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
			// With per-profile data, the per-profile maxima are summed, so two profiles with a
			// preferred maximum of 1 each give 2 > 1 and therefore true.
			return profData.values().stream()
											.filter(data -> data.prefNumberOfMembers != null)
											.mapToDouble(data -> data.prefNumberOfMembers.getMax()
															.get(Unit.ONE))
											.sum() > 1
							|| profData.values().stream()
											.filter(data -> data.minNumberOfMembers != null)
											.mapToDouble(data -> data.minNumberOfMembers.getMax()
															.get(Unit.ONE))
											.sum() > 1;
		}
	}

	/**
	 * Returns the limits for one group; only the per-profile branch samples rnd, while the other
	 * branch returns the stored curves unsampled and null count maps.
	 */
	public GroupCreationInfo getGroupCreationData(Random rnd) {
		if (getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
			int prefNumberOfMembers = 0;
			int minNumberOfMembers = 0;
			Map<OccProfile, GroupCreationDataObj> map =
							discretizeCurves(getProperty(OccGroupTypeObj.PROP_PROFILE_DATA));
			Map<OccProfile, Integer> profPrefCounts = new LinkedIdentityHashMap<>();
			Map<OccProfile, Integer> profMinCounts = new LinkedIdentityHashMap<>();
			// Profiles are visited in the map's order, drawing the preferred count and then, if
			// needed, the minimum, so the same seed gives the same counts.
			for (OccProfile prof : map.keySet()) {
				GroupCreationDataObj data = map.get(prof);
				int prefNumOfMembers =
								(int) Math.round(data.prefNumberOfMembers.getValue(rnd).get(Unit.ONE));
				prefNumberOfMembers += prefNumOfMembers;
				// The minimum is capped at the preferred count and equals it when smaller groups
				// are not allowed; for example, pref 3 with min 5 allowed gives 3.
				int minNumOfMembers = (data.allowSmallerGroups)
								? Math.min((int) Math.round(data.minNumberOfMembers.getValue(rnd)
																.get(Unit.ONE)),
												prefNumOfMembers) : prefNumOfMembers;
				minNumberOfMembers += minNumOfMembers;
				profPrefCounts.put(prof, prefNumOfMembers);
				profMinCounts.put(prof, minNumOfMembers);
			}

			// Totals become constant curves. For example, profile A with pref 3, min 2 and smaller
			// groups allowed, plus profile B with pref 1 and smaller groups not allowed, give pref
			// 4 and min 3, and smaller groups are allowed because the totals differ.
			GroupCreationDataObj data =
							new GroupCreationDataObj(
											new ConstantCurve(new UnitDouble(prefNumberOfMembers,
															Unit.ONE)),
											prefNumberOfMembers != minNumberOfMembers,
											new ConstantCurve(
															new UnitDouble(minNumberOfMembers, Unit.ONE)));
			return new GroupCreationInfo(data, profPrefCounts, profMinCounts);
		} else {
			return new GroupCreationInfo(new GroupCreationDataObj(
							getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS),
							getProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS),
							getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS)), null, null);
		}
	}

	public static record GroupCreationInfo(
					GroupCreationDataObj limits,
					Map<OccProfile, Integer> profilePrefCounts,
					Map<OccProfile, Integer> profileMinCounts) {
	}

	/**
	 * Returns null for null input; otherwise returns a new insertion-ordered map with the same
	 * keys, each with its curves discretized.
	 */
	private Map<OccProfile, GroupCreationDataObj> discretizeCurves(
					Map<OccProfile, GroupCreationDataObj> map) {
		if (map == null) {
			return null;
		}
		Map<OccProfile, GroupCreationDataObj> newMap = new LinkedHashMap<>();
		for (OccProfile prof : map.keySet()) {
			GroupCreationDataObj data = map.get(prof);
			ICurve prefNumberOfMembers = discretizeCurve(data.prefNumberOfMembers);
			ICurve minNumberOfMembers = discretizeCurve(data.minNumberOfMembers);
			GroupCreationDataObj newData = new GroupCreationDataObj(
							prefNumberOfMembers, data.allowSmallerGroups, minNumberOfMembers);
			newMap.put(prof, newData);
		}
		return newMap;
	}

	// Shifts the curve bounds to half-integers so that rounded samples cover whole counts.
	private static ICurve discretizeCurve(ICurve curve) {
		// Constant curves are returned as they are; for other curves the unit is taken from the
		// average. The bounds are shifted so that rounding covers whole counts: an integer min of
		// 2 becomes 1.5, a min of 2.3 becomes 2.5, and a max of 4 or 4.7 becomes 4.5, so rounded
		// samples fall in 2 to 4 or 3 to 4.
		if (curve == null) {
			return null;
		}
		if (curve instanceof ConstantCurve) {
			return curve;
		}
		Unit unit = curve.getAvg().getUnit();
		double min = curve.getMin().get(unit);
		double max = curve.getMax().get(unit);
		min = (min == Math.floor(min)) ? (min - 0.5) : (Math.floor(min) + 0.5);
		max = Math.floor(max) + 0.5;
		UnitDouble minUD = new UnitDouble(min, unit);
		UnitDouble maxUD = new UnitDouble(max, unit);
		// Only uniform, standard normal and log-normal curves are rebuilt, keeping their average
		// and standard deviation; any other type reaches the assertion and returns null.
		if (curve instanceof UniformCurve) {
			return new UniformCurve(minUD, maxUD);
		}
		if (curve instanceof StdNormCurve) {
			return new StdNormCurve(minUD, maxUD,
							curve.getAvg(), ((StdNormCurve) curve).getStdDev());
		}
		if (curve instanceof LogNormCurve) {
			return new LogNormCurve(minUD, maxUD,
							curve.getAvg(), ((LogNormCurve) curve).getStdDev());
		}
		assert false;
		return null;
	}

	@Override
	public void setName(String name) {
		// The generator is rebased before the name changes, so later generated names use the new
		// name as prefix.
		initNewGroupNameGenerator();
		newGroupNameGenerator.setBaseName(name + "_");
		super.setName(name);
	}

	/**
	 * Immutable counts for one profile or one whole group; either curve may be null.
	 */
	public static class GroupCreationDataObj implements Serializable, ISurrogate {
		static final long serialVersionUID = 1L;

		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;

		public GroupCreationDataObj(
						ICurve prefNumberOfMembers,
						boolean allowSmallerGroups,
						ICurve minNumberOfMembers) {
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}

		public GroupCreationDataObj(OccGroupTypeObj dataObj) {
			prefNumberOfMembers = dataObj.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS);
			allowSmallerGroups = dataObj.getProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS);
			minNumberOfMembers = dataObj.getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS);
		}

		/**
		 * Creates zero counts with smaller groups not allowed; the profile argument is not read.
		 */
		public GroupCreationDataObj(OccProfile prof) {
			prefNumberOfMembers = new ConstantCurve(new UnitDouble(0, Unit.ONE));
			allowSmallerGroups = false;
			minNumberOfMembers = new ConstantCurve(new UnitDouble(0, Unit.ONE));
		}

		@Override
		public boolean surrogateEquals(Object comparable) {
			if (comparable == this) {
				return true;
			}
			// Objects are equal only when their classes match exactly, so subclasses never compare
			// equal.
			if (comparable == null || !comparable.getClass().equals(this.getClass())) {
				return false;
			}
			GroupCreationDataObj creationDataObj = (GroupCreationDataObj) comparable;
			return Objects.equals(prefNumberOfMembers, creationDataObj.prefNumberOfMembers)
							&& Objects.equals(minNumberOfMembers, creationDataObj.minNumberOfMembers)
							&& allowSmallerGroups == creationDataObj.allowSmallerGroups;
		}
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		// Records both the inherited dependencies and those of the local property definitions.
		super.takeDepSnapshot(deps);
		PROP_TYPES.takeDepSnapshot(this, deps);
	}

	/**
	 * Returns an empty set unless per-profile counts are in use; otherwise returns, in map order,
	 * the profiles whose preferred maximum is above zero.
	 */
	public Set<OccProfile> getAllProfiles() {
		if (!((boolean) getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))) {
			return Collections.emptySet();
		}
		Set<OccProfile> allProfiles = new LinkedHashSet<>();
		Map<OccProfile, GroupCreationDataObj> profileData =
						getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
		for (Map.Entry<OccProfile, GroupCreationDataObj> entry : profileData.entrySet()) {
			double maxCount = entry.getValue().prefNumberOfMembers.getMax().get(Unit.ONE);
			if (theUtil.gt0(maxCount, 0.0)) {
				allProfiles.add(entry.getKey());
			}
		}
		return allProfiles;
	}

	@Override
	public boolean surrogateEquals(Object comparable) {
		if (comparable == this) {
			return true;
		}
		if (comparable == null || !comparable.getClass().equals(this.getClass())) {
			return false;
		}
		OccGroupTypeObj occGroupTypeObj = (OccGroupTypeObj) comparable;
		return Objects.equals(getName(), occGroupTypeObj.getName())
						&& theUtil.equal(getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE),
										occGroupTypeObj.getProperty(
														OccGroupTypeObj.PROP_LEADER_PROFILE))
						&& theUtil.surrogateMapsEqual(
										getProperty(OccGroupTypeObj.PROP_PROFILE_DATA),
										occGroupTypeObj.getProperty(
														OccGroupTypeObj.PROP_PROFILE_DATA),
										false)
						&& Objects.equals(getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS),
										occGroupTypeObj.getProperty(
														OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS))
						&& Objects.equals(getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS),
										occGroupTypeObj.getProperty(
														OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS))
						&& Objects.equals(getProperty(PROP_HEIGHT_MULTIPLIER),
										occGroupTypeObj.getProperty(PROP_HEIGHT_MULTIPLIER))
						&& Objects.equals(getProperty(
										OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS),
										occGroupTypeObj.getProperty(
														OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS))
						&& Objects.equals(getProperty(
										PROP_USE_EXACT_DIST_CALCULATION),
										occGroupTypeObj.getProperty(
														PROP_USE_EXACT_DIST_CALCULATION))
						&& Objects.equals(getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES),
										occGroupTypeObj.getProperty(
														OccGroupTypeObj.PROP_SPECIFY_PROFILES))
						&& theUtil.surrogateSetsEqual(getProperty(MerlinData.TAGS),
										occGroupTypeObj.getProperty(MerlinData.TAGS));
	}
}
