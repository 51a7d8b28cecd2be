/*
 * Describes a behavior action that holds a weighted distribution (an urn) of target Behavior
 * objects, stored in a PropertySet under PROP_BEHAVIOR_DIST. The generic setProperty/getProperty
 * API is routed onto set and get, and set raises changedEvt only when the stored value really
 * changes. The static block registers a weak dependency so the data model can find every Behavior
 * in the urn and swap in a replacement. The display name is derived from the targets, so setName
 * has no effect. clone and getRestoreObj produce snapshots that restoreFrom later copies back
 * without firing per-property events.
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

public class ChangeBehavior extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {

	private static final long serialVersionUID = 1L;

	/**
	 * The value is shown by formatting the urn with each Behavior's name, and the property is
	 * marked as supported in scenarios.
	 */
	public static final DisplayProp<IUrn<Behavior>> PROP_BEHAVIOR_DIST = DisplayProps.<IUrn<Behavior>>buildGeneric("ChangeBehavior.BEHAVIOR_DIST", IUrn.class, null, Intl.intl("Target Behaviors"), "")
			.attrMarkScenarioSupported()
			.attrFormatValue(dist -> dist.format2(NamedMerlinObj::getName))
			.attrToProp();

	public static final PropertyDefs<ChangeBehavior> PROP_TYPES = new PropertyDefs<>(ChangeBehavior.class,
		List.of(),
		NAME,
		PROP_BEHAVIOR_DIST);

	static {
		// Every Behavior in the urn is reported as a weak link, and alwaysTrue accepts all of
		// them; on replacement, replaceUrnValue swaps old for repl inside the urn, and a null repl
		// is turned into md.behaviors.NO_CHANGE before the swap.
		PROP_TYPES.registerDependency(PROP_BEHAVIOR_DIST, Dependencies.newDependency(PROP_BEHAVIOR_DIST, DLink.WEAK, Behavior.class,
			(md, src, urn) -> urn.stream(),
			Predicates.alwaysTrue(),
			(md, src, urn, old, repl) -> {
				if (repl == null)
					repl = md.behaviors.NO_CHANGE;
				return Dependencies.replaceUrnValue(urn, (Behavior)old, (Behavior)repl);
			}));
	}

	/**
	 * Collected from the class's declared public static props, so it must stay below
	 * PROP_BEHAVIOR_DIST in initialization order; restoreFrom walks this list.
	 */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeBehavior.class);

	private PropertySet d_props = new PropertySet();

	public ChangeBehavior(IUrn<Behavior> behaviorDistribution) {
		// Routed through setProperty so the same equality check and change event apply as for
		// later edits.
		setProperty(PROP_BEHAVIOR_DIST, behaviorDistribution);
	}

	@Override
	public PropertyDefs<ChangeBehavior> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// NAME is matched by identity and sent to setName, which ignores it; keys that are neither
		// NAME nor a Prop are dropped silently.
		if (property == NAME)
			setName((String)value);
		else if (property instanceof IPropertySet.Prop)
			set((IPropertySet.Prop)property, value);
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		// An equal value returns early, so listeners see changedEvt only for a real change.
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
		// Unknown keys answer NOT_SUPPORTED instead of null, so callers can tell an unsupported
		// key from an unset value.
		return ICompElement.NOT_SUPPORTED;
	}

	public <T> T get(IPropertySet.Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof ChangeBehavior))
			return;
		var changeBehavior = (ChangeBehavior)obj;
		// Values are written straight into d_props between pauseUpdates and resumeUpdates, so no
		// per-property changedEvt fires during the copy; a non-ChangeBehavior argument is ignored.
		pauseUpdates();
		for (var prop : ALL_PROPS)
			d_props.setIfNotDefault(prop, changeBehavior.d_props.get(prop));
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj() {
		// The snapshot is a clone, which restoreFrom later reads back.
		return clone();
	}

	@Override
	public Object clone() {
		// A new urn is built from the weights map rather than reusing the same urn instance; a
		// null distribution stays null, and the name is not copied because getName derives it.
		var behaviors = get(PROP_BEHAVIOR_DIST);
		IUrn<Behavior> newBehaviors = null;
		if (behaviors != null)
			newBehaviors = UrnUtil.newUrn(behaviors.getWeights());
		return new ChangeBehavior(newBehaviors);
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
		// Example: an urn whose only key is a Behavior named Idle yields "Change Behavior <Idle>";
		// an empty urn, a null urn or two or more targets give the plain label.
		var targetBehaviors = getAllTargetBehaviors();
		if (targetBehaviors.size() == 1)
			return String.format(Intl.intl("Change Behavior <%s>"), targetBehaviors.iterator().next().getName());
		else
			return Intl.intl("Change Behavior");
	}

	@Override
	public void setName(String name) {
		// not supported
	}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	public Set<Behavior> getAllTargetBehaviors() {
		var behaviorUrn = get(PROP_BEHAVIOR_DIST);
		// The key set of the weights is wrapped as unmodifiable so callers cannot edit the urn
		// through it; a null urn gives an empty set.
		return behaviorUrn != null ? Collections.unmodifiableSet(behaviorUrn.getWeights().keySet()) : Collections.emptySet();
	}

	/**
	 * Hashes only the distribution, which matches cyclicEquals comparing only that property.
	 */
	private int surrogateHashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(get(PROP_BEHAVIOR_DIST));
		return hash;
	}

	/**
	 * Identity returns true at once; otherwise the exact class must match and the distributions
	 * are compared with theUtil.equal, which receives comparedSet to track pairs already under
	 * comparison.
	 */
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this)
			return true;
		if (comparable != null && getClass() == comparable.getClass()) {
			var comparableChange = (ChangeBehavior)comparable;
			return theUtil.equal(get(PROP_BEHAVIOR_DIST), comparableChange.get(PROP_BEHAVIOR_DIST), comparedSet);
		}
		return false;
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		// The dependency registered on PROP_TYPES in the static block supplies the links recorded
		// here.
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
}
