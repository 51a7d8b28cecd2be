/*
 * Describes a profile-change action that holds a weighted distribution (an urn) of target
 * OccProfile objects, stored in a PropertySet under PROP_PROFILE_DIST. setProperty and getProperty
 * map the generic property API onto set and get, and set raises changedEvt only on a real change.
 * A weak dependency lets the data model find every OccProfile in the urn and replace it, using
 * md.profiles.NO_CHANGE when the replacement is null. The name is computed from the targets, so
 * renaming is ignored. clone supplies the snapshot that restoreFrom copies back while updates are
 * paused.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class ChangeProfile extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {

	private static final long serialVersionUID = 1L;

	/**
	 * Formats the urn with each OccProfile's name; the property is marked as supported in
	 * scenarios.
	 */
	public static final DisplayProp<IUrn<OccProfile>> PROP_PROFILE_DIST = DisplayProps.<IUrn<OccProfile>>buildGeneric("ChangeProfile.PROFILE_DIST", IUrn.class, null, Intl.intl("Target Profiles"), "")
			.attrMarkScenarioSupported()
			.attrFormatValue(dist -> dist.format2(OccProfile::getName))
			.attrToProp();

	public static final PropertyDefs<ChangeProfile> PROP_TYPES = new PropertyDefs<>(ChangeProfile.class,
		List.of(),
		NAME,
		PROP_PROFILE_DIST);

	static {
		// All profiles in the urn are streamed as weak links and none is filtered out; a
		// replacement is written into the urn by replaceUrnValue, and a null replacement becomes
		// md.profiles.NO_CHANGE first.
		PROP_TYPES.registerDependency(PROP_PROFILE_DIST, Dependencies.newDependency(PROP_PROFILE_DIST, DLink.WEAK, OccProfile.class,
			(md, src, urn) -> urn.stream(),
			Predicates.alwaysTrue(),
			(md, src, urn, old, repl) -> {
				if (repl == null)
					repl = md.profiles.NO_CHANGE;
				return Dependencies.replaceUrnValue(urn, (OccProfile)old, (OccProfile)repl);
			}));
	}
	/**
	 * Built by reflection from the public static props above, so it must come after
	 * PROP_PROFILE_DIST; restoreFrom iterates it.
	 */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeProfile.class);

	private PropertySet d_props = new PropertySet();

	public ChangeProfile(IUrn<OccProfile> profileDistribution) {
		// Uses setProperty so construction follows the same equality check and event path as later
		// edits.
		setProperty(PROP_PROFILE_DIST, profileDistribution);
	}

	@Override
	public PropertyDefs<ChangeProfile> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// NAME goes to setName, which does nothing; keys that are not a Prop are ignored.
		if (property == NAME)
			setName((String)value);
		else if (property instanceof IPropertySet.Prop)
			set((IPropertySet.Prop)property, value);
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		// A value equal to the stored one returns before any event fires.
		if (Objects.equals(value, d_props.get(prop)))
			return;
		d_props.setIfNotDefault(prop, value);
		changedEvt(prop);
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NAME)
			return getName();
		else if (property instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop)property);
		// NOT_SUPPORTED marks a key this object does not handle, distinct from a null value.
		return ICompElement.NOT_SUPPORTED;
	}

	public <T> T get(IPropertySet.Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof ChangeProfile))
			return;
		var changeProfile = (ChangeProfile)obj;
		// Direct writes to d_props inside pauseUpdates/resumeUpdates copy every prop without a
		// changedEvt per property; arguments of another type are ignored.
		pauseUpdates();
		for (var prop : ALL_PROPS)
			d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public Object clone() {
		// The clone gets a fresh urn built from the weights instead of the same urn instance; null
		// stays null.
		var profiles = get(PROP_PROFILE_DIST);
		IUrn<OccProfile> newProfiles = null;
		if (profiles != null)
			newProfiles = UrnUtil.newUrn(profiles.getWeights());
		return new ChangeProfile(newProfiles);
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public String getName() {
		// Example: a single target profile named Walker produces "Change Profile <Walker>"; zero
		// or several targets produce "Change Profile".
		var targetProfiles = getAllTargetProfiles();
		if (targetProfiles.size() == 1)
			return String.format(Intl.intl("Change Profile <%s>"), targetProfiles.iterator().next().getName());
		else
			return Intl.intl("Change Profile");
	}

	@Override
	public void setName(String name) {
		// not supported
	}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	public Set<OccProfile> getAllTargetProfiles() {
		var profileUrn = get(PROP_PROFILE_DIST);
		// A null urn gives an empty set; otherwise the weight keys are returned read-only.
		return profileUrn != null ? Collections.unmodifiableSet(profileUrn.getWeights().keySet()) : Collections.emptySet();
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		// Records the weak profile links registered on PROP_TYPES.
		PROP_TYPES.takeDepSnapshot(this, deps);
	}

	private int surrogateHashCode() {
		int hash = 7;
		// getProperty routes a Prop key to get, so this hashes the same distribution that
		// cyclicEquals compares.
		hash = 31 * hash + theUtil.hashCode(getProperty(PROP_PROFILE_DIST));
		return hash;
	}

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		// Same object is equal at once; otherwise the class must match exactly and the urns are
		// compared with theUtil.equal, with comparedSet guarding against cycles.
		if (comparable == this)
			return true;
		if (comparable != null && getClass() == comparable.getClass()) {
			var comparableBehavior = (ChangeProfile)comparable;
			return theUtil.equal(get(PROP_PROFILE_DIST), comparableBehavior.get(PROP_PROFILE_DIST), comparedSet);
		}
		return false;
	}

}
