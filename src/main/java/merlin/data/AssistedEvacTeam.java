package merlin.data;

import inferno.data2.ai.AssistOccupantsOrder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class AssistedEvacTeam extends AMerlinObj implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = -1921363056388890558L;

	/** String property representing an assisted evacuation team's name */
	public static final DisplayProp<String> PROP_NAME = DisplayProps.build("AssistedEvacTeam.NAME", "", Intl.intl("Name"), "")
			.attrToProp();
	
	/** String property representing an assisted evacuation team's description */
	public static final DisplayProp<String> PROP_DESC = DisplayProps.build("AssistedEvacTeam.DESC", "", Intl.intl("Description"), "")
			.attrMarkScenarioSupported().attrToProp();
	
	/** List property specifying the priority in which an assisted evacuation team will assist occupants */
	public static final DisplayProp<List<EgressAgent>> PROP_OCC_ASSIST_ORDER = DisplayProps.buildGeneric("AssistedEvacTeam.OCCS_TO_ASSIST",
			List.class, DisplayProps.emptyList(EgressAgent.class), Intl.intl("Client Priority"), Intl.intl("Determines the order of assistance")).attrMarkScenarioSupported()
			.attrFormatValue((List<EgressAgent> v) -> v.isEmpty() ? Intl.intl("Distance to Assistants") : v.stream().map(a -> ((EgressAgent)a).getName()).collect(Collectors.joining()))
			.attrToProp();
	
	/** List property containing the occupants to be assisted by an assisted evacuation team.
	 * Excluded from {@link #ALL_PROPS}.
	 */
	@Deprecated
	public static final Prop<List<EgressAgent>> PROP_OCCS_TO_ASSIST = new Prop<>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());
	
	/** Boolean property specifying whether an assisted evacuation team should assist all occupants.
	 * Excluded from {@link #ALL_PROPS}.
	 */
	@Deprecated
	public static final Prop<Boolean> PROP_ASSIST_ALL = new Prop<>("AssistedEvacTeam.ASSIST_ALL", Boolean.TRUE);
	
	/** Enum property that specifies the method of determining which occupants an assisted evacuation team will assist.
	 * Excluded from {@link #ALL_PROPS}.
	 */
	@Deprecated
	public static final Prop<AssistOccupantsOrder> PROP_ASSIST_ORDER = new Prop<>("AssistedEvacTeam.ASSIST_ORDER", AssistOccupantsOrder.DISTANCE);
	
	/** List of all properties for an assisted evacuation team */
	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(AssistedEvacTeam.class)
			.stream().filter(Filters.reject(PROP_OCCS_TO_ASSIST, PROP_ASSIST_ORDER, PROP_ASSIST_ALL)).collect(Collectors.toList());
	/** Property types for an assisted evacuation team */
	public static final PropertyDefs<AssistedEvacTeam> PROP_TYPES = new PropertyDefs<>(
			AssistedEvacTeam.class, List.of(), ALL_PROPS, MerlinData.TAGS);
	
	static {
		// Add a dependency to detect when occupants are deleted or replaced.
		// Deleted occupants are removed from the occupant assistance order list, replaced ones are swapped in place
		PROP_TYPES.registerDependency(PROP_OCC_ASSIST_ORDER,
				Dependencies.newDependency(PROP_OCC_ASSIST_ORDER, DLink.WEAK, EgressAgent.class, (md, src, val) -> ((List<EgressAgent>)val).stream(), Predicates.alwaysTrue(), (md, src, val, old, replacement) -> {
					// Works on a copy so the stored list is not changed; the returned list is what
					// the dependency stores.
					@SuppressWarnings("unchecked")
					ArrayList<EgressAgent> newAssistOrder = new ArrayList<>((List<EgressAgent>)val);
					// Finds the first entry equal to the deleted or replaced occupant; a negative
					// index means it is not listed and the copy is returned unchanged.
					int ix = newAssistOrder.indexOf(old);
					if (ix >= 0) {
						// A null replacement means the occupant was deleted, so its entry is
						// dropped. If the replacement is already listed (checked by identity), the
						// entry is also dropped so the list never holds the same occupant twice.
						if (replacement == null || newAssistOrder.stream().anyMatch(o -> o == replacement))
							newAssistOrder.remove(ix);
						else
							newAssistOrder.set(ix, (EgressAgent)replacement);
					}
					return newAssistOrder;
				}));
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}
	
	private PropertySet d_props = new PropertySet();
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
	@Override
	public String getName() {
		return getProperty(PROP_NAME);
	}

	@Override
	public void setName(String name) {
		setProperty(PROP_NAME, name);
	}
	
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof AssistedEvacTeam))
			return;
		AssistedEvacTeam aeTeam = (AssistedEvacTeam)obj;
		// Shares the snapshot's property set instead of copying it. getRestoreObj hands out a
		// clone, so this team does not alias the live object it was taken from.
		d_props = aeTeam.d_props;
		// Fires a general change event because every property may have changed at once.
		changedEvt();
	}
	
	@Override
	public AssistedEvacTeam clone() {
		AssistedEvacTeam clone = (AssistedEvacTeam)super.clone();
		clone.d_props = d_props.clone();
		
		// Create a defensive copy of the occupant assistance order
		// Without that copy, the clone's PROP_OCC_ASSIST_ORDER will reference the original
		List<EgressAgent> occsToAssist = getProperty(PROP_OCC_ASSIST_ORDER);
		// Stores a fresh list in the clone's property set, so that edits to one team's priority
		// list do not show up in the other.
		clone.d_props.set(PROP_OCC_ASSIST_ORDER, new ArrayList<>(occsToAssist));
		return clone;
	}
	
	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public <T> void setProperty(Object property, T value) {
		if (property instanceof Prop<?>)
			setProperty((Prop<T>)property, value);
	}
	
	public <T> void setProperty(Prop<T> prop, T value) {
		// A value equal to the stored one is ignored, so no change event fires for it. Callers
		// that change the stored list in place and pass it back are comparing the list with
		// itself, so they need some other signal.
		if (Objects.equals(value, d_props.get(prop)))
			return;
		d_props.set(prop, value);
		changedEvt(prop);
	}
	
	@Override
	public Object getProperty(Object property) {
		if (property instanceof Prop<?>)
			return getProperty((Prop<?>)property);
		return NOT_SUPPORTED;
	}

	public <T> T getProperty(Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	public <T> T removeProperty(Prop<T> prop) {
		T val = getProperty(prop);
		d_props.remove(prop);
		return val;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Removes (specified) selected Egress Agents from all assisted evacuation team priority lists
	 * @param selectedAgents The Egress Occupants to remove
	 * @param removeAll Whether to clear every team's priority list instead of removing only the selected agents
	 */
	public static void removeAgentsFromAssistedEvacTeams(Collection<EgressAgent> selectedAgents, boolean removeAll) {
		final MerlinData md = MerlinApp.getApp().getData();
		final Collection<AssistedEvacTeam> teams = md.assistedEvacTeams.getDeepMembers(AssistedEvacTeam.class);
		// Records a restore point for every team before any list is changed, so one undo puts all
		// the lists back.
		Undo.insertUndoEntry_restore(md, teams);
		
		// Prepare the behavior for team occupant priority list
		final Consumer<List<EgressAgent>> remove;
		if (removeAll)
			remove = (occsToAssist) -> occsToAssist.clear();
		else {
			// A Set argument is used as it is. Any other collection is wrapped in an identity set,
			// so agents are matched by reference and each lookup stays cheap.
			Predicate<EgressAgent> filter = Filters.accept(
					selectedAgents instanceof Set ? selectedAgents : new IdentityHashSet<>(selectedAgents));
			remove = (occsToAssist) -> occsToAssist.removeIf(filter);
		}
		
		// For each team and for each occupant list of occupants being assisted: remove specified agents
		teams.forEach(team -> {
			// This is a copy of the stored list, so the stored list is not changed in place.
			final List<EgressAgent> occsToAssist = new ArrayList<>(team.getProperty(PROP_OCC_ASSIST_ORDER));
			remove.accept(occsToAssist);
			// Passes back a new list object, so setProperty fires a change event when it differs.
			team.setProperty(PROP_OCC_ASSIST_ORDER, occsToAssist);
		});
	}
	
	/** Adds occupants to this team's assistance priority, if they are not already present
	 * @param occs The occupants to add
	 */
	public void addOccsToAssist(List<EgressAgent> occs) {
		// Adds to a copy of the stored list. Duplicates are tested with contains, so they are
		// matched by equals.
		final List<EgressAgent> occList = new ArrayList<>(getProperty(PROP_OCC_ASSIST_ORDER));
		for (EgressAgent occ : occs)
			if (!occList.contains(occ))
				occList.add(occ);
		// The list object is a new one, so this set fires a change event when it differs.
		setProperty(PROP_OCC_ASSIST_ORDER, occList);
	}
	
	/**
	 * Hashes only the name and description. Hashing the occupant list would follow references to
	 * agents, and those references can loop back to this team.
	 */
	private int surrogateHashCode() {
		int hash = 7;
		hash = 31*hash + theUtil.hashCode(getProperty(PROP_NAME));
		hash = 31*hash + theUtil.hashCode(getProperty(PROP_DESC));
		return hash;
	}
	
	@Override
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this)
			return true;
		
		if (comparable == null || getClass() != comparable.getClass())
			return false;
		
		// Compare all properties, but only use member's surrogateHashCode and surrogateEquals because a team has cyclic references to EgressAgent
		AssistedEvacTeam comparableTeam = (AssistedEvacTeam)comparable;
		List<EgressAgent> order1 = getProperty(PROP_OCC_ASSIST_ORDER);
		List<EgressAgent> order2 = comparableTeam.getProperty(PROP_OCC_ASSIST_ORDER);
		// Tag sets are compared through the same cycle-aware helper as the occupant lists.
		Set<Tag> tags1 = getProperty(MerlinData.TAGS);
		Set<Tag> tags2 = comparableTeam.getProperty(MerlinData.TAGS);
		// Name and description are compared directly; a null name or description here throws
		// NullPointerException. The occupant order is passed to a set comparison, so order
		// differences may not count.
		return getProperty(PROP_NAME).equals(comparableTeam.getProperty(PROP_NAME)) &&
				getProperty(PROP_DESC).equals(comparableTeam.getProperty(PROP_DESC)) &&
				theUtil.surrogateSetsEqual(order1, order2, comparedSet) &&
				theUtil.surrogateSetsEqual(tags1, tags2, comparedSet);
	}
	
	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
}
