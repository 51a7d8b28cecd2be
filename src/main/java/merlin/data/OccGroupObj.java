/*
 * Models a movement group: a composite whose children are Proxy objects wrapping EgressAgents,
 * plus a PropertySet of group settings such as leader, distances, timing and colors. Reads and
 * writes of properties in PROP_TYPES go to that set and fire changedEvt. Other properties fall
 * through to the superclass, and the agent-occupant tags property is answered virtually from the
 * group's tags. The static block wires the leader property into the dependency system so that
 * replacing or removing the leader's proxy updates or clears it. newGroup builds a group from
 * agents, and loadTemplate copies settings from an OccGroupTypeObj and picks a leader.
 */
package merlin.data;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

public class OccGroupObj extends GeomComposite<Proxy<EgressAgent>> implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData> {
	/**
	 * Container of movement groups. Its filter is a TypeFilter built from the OccGroupObj and
	 * OccGroupComp classes, and newGroup creates further OccGroupComp instances.
	 */
	public static class OccGroupComp extends Composite<OccGroupObj> implements Serializable {
		static final long serialVersionUID = 3553758720985786240L;

		/** Creates an empty OccGroupComp. */
		public OccGroupComp() {
			this(Intl.intl("Movement Groups"));
		}

		public OccGroupComp(String name) {
			super(name);
		}

		private static final Predicate<ICompElement> s_filter = new TypeFilter(OccGroupObj.class, OccGroupComp.class);

		@Override
		public Predicate<ICompElement> getFilter() {
			return s_filter;
		}

		@Override
		public Composite<?> newGroup(String name) {
			return new OccGroupComp(name);
		}

		@Override
		public String getNewGroupName() {
			return Intl.intl("Movement Group Group");
		}
	}

	static final long serialVersionUID = 1L;

	public static final DisplayProp<String> PROP_NAME = DisplayProps.build("OccGroupObj.NAME",
			"", Intl.intl("Name"), "")
			.attrToProp();

	public static final DisplayProp<String> PROP_DESC = DisplayProps.build("OccGroupObj.DESC",
			"", Intl.intl("Description"), "")
			.attrMarkScenarioSupported()
			.attrToProp();

	public static final DisplayProp<Boolean> PROP_REQUIRES_GROUP_LEADER = DisplayProps.build("OccGroupObj.REQUIRES_GROUP_LEADER",
			false, Intl.intl("Follow Leader"), Intl.intl("Whether the group should follow a leader."))
			.attrMarkScenarioSupported()
			.attrToProp();
	public static final DisplayProp<EgressAgent> PROP_GROUP_LEADER = DisplayProps.build("OccGroupObj.GROUP_LEADER",
			EgressAgent.class, null, Intl.intl("Leader"), "")
			.attrMarkScenarioSupported()
			.attrFormatValue(v -> v != null ? v.getName() : Intl.intl("[none]"))
			.attrToProp();

	public static final DisplayProp<UnitDouble> PROP_MAX_DISTANCE = DisplayProps.build("OccGroupObj.MAX_DISTANCE",
			new UnitDouble(2, SI.METER), Intl.intl("Maximum Distance"), "<html>" +
			Intl.intl("Maximum distance from any group member to the closest other group member.<br>" +
							"Enforcing social distancing in the group will cause this value to be <br>" +
							"expanded by the maximum social distance of the group members."), 0)
			.attrMarkScenarioSupported()
			.attrToProp();
	public static final DisplayProp<UnitDouble> PROP_SLOWDOWN_TIME = DisplayProps.build("OccGroupObj.SLOWDOWN_TIME",
			new UnitDouble(3, SI.SECOND), Intl.intl("Slowdown Time"),
			Intl.intl("Time interval during which the group will keep slowing down after it is disconnected."), 1)
			.attrMarkScenarioSupported()
			.attrToProp();
	public static final DisplayProp<Boolean> PROP_SOCIAL_DIST_IN_GROUP = DisplayProps.build("OccGroupObj.SOCIAL_DIST_IN_GROUP",
			false, Intl.intl("Enforce social distancing between group members"),
			"<html>" + Intl.intl("Whether an occupant in the group should try to separate with other<br>" +
					"group members if the <b>Social Distance</b> property is enabled<br>" +
					"in the occupant's profile. Enabling this option expands the group's<br>" +
					"<b>Maximum Distance</b> to include the maximum social distance of<br>" +
					"the group members."))
			.attrMarkScenarioSupported()
			.attrToProp();

	public static final DisplayProp<Color> PROP_COLOR = DisplayProps.build("OccGroupObj.COLOR",
			Color.class, Color.BLUE, Intl.intl("Movement Group Color"), "")
			.attrMarkScenarioSupported()
			.attrToProp();
	/** This color isn't used to render the actual movement group object, but rather the color of the values
	 * in the template. */
	public static final DisplayProp<Color> PROP_TEMPLATE_COLOR = DisplayProps.build("OccGroupObj.TEMPLATE_COLOR",
			Color.class, Color.BLUE, Intl.intl("Color"), "")
			.attrToProp();


	/**
	 * Gathers every public static Prop declared on this class, plus the shared TAGS property and
	 * the agent view of the occupant-profile tags. getPropTypes(1) returns this set, and
	 * setProperty and getProperty use it to pick the local store.
	 */
	public static final PropertyDefs<OccGroupObj> PROP_TYPES = new PropertyDefs<>(OccGroupObj.class, List.of(),
			IPropertySet.getAllDeclaredPublicStaticProps(OccGroupObj.class),
			MerlinData.TAGS, EgressAgent.asAgentOccProp(OccProfile.PROP_TAGS));

	static {

		// The follow-leader flag and the leader are registered as one composite scenario property.
		// The leader dependency then acts on those proxies of the leader agent whose parent is
		// this group. When such a proxy is replaced, the leader becomes the replacement's agent;
		// when it is removed (repl null), the leader becomes null.
		PROP_TYPES.registerCompositeScenarioProperty(PROP_REQUIRES_GROUP_LEADER, PROP_GROUP_LEADER);

		// group leader dependency
		PROP_TYPES.registerDependency(PROP_GROUP_LEADER, Dependencies.newDependencyGeneric(PROP_GROUP_LEADER, DLink.WEAK,
				/* ref type */ Proxy.class, null,
				/* affected refs */
				(MerlinData md, OccGroupObj src, EgressAgent agent) -> md.proxies.getProxies(agent).stream()
					.filter(proxy -> proxy.getParent() == src)
					.map(p -> (Proxy<EgressAgent>)p),
				/* affected src's */
				(md, src) -> p -> p.getParent() == src,
				/* new value */
				(MerlinData md, OccGroupObj src, EgressAgent val, Proxy old, Proxy repl) -> {

					return repl != null ? (EgressAgent)repl.getObj() : null;
				}));

		// Tag references get their own dependency handling through TagsUtil.
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}

	/** Local property values of this {@code OccGroupObj}. */
	private PropertySet d_props = new PropertySet();

	public OccGroupObj() {
		super("OccGroupObj");
	}

	@Override
	public String getName() {
		return (String)getProperty(PROP_NAME);
	}

	@Override
	public void setName(String name) {
		setProperty(PROP_NAME, name);
	}


	public void setRandomColor() {
		setProperty(PROP_COLOR, MerlinUtil.newRandomOccColor());
	}

	/**
	 * A null color is replaced by a random occupant color, so this method never stores null in
	 * PROP_COLOR.
	 */
	public void setColor(Color color) {

		if (color != null)
			setProperty(PROP_COLOR, color);
		else
			setRandomColor();
	}

	public void setTemplateColor(Color color) {
		setProperty(PROP_TEMPLATE_COLOR, color);
	}


	@Override
	public void restoreFrom(Object obj) {

		if (!(obj instanceof OccGroupObj))
			return;

		OccGroupObj occGroup = (OccGroupObj)obj;

		// The snapshot's PropertySet is adopted as-is rather than copied, and only properties are
		// restored, not children. One changedEvt without a property then notifies listeners of the
		// whole change.
		d_props = occGroup.d_props;

		changedEvt();
	}

	@Override
	public OccGroupObj getRestoreObj() {
		// The snapshot is a clone holding its own PropertySet from d_props.clone(), so edits made
		// after the snapshot do not reach it.
		return this.clone();
	}

	/** Used by {@link #getRestoreObj()}. */
	@Override
	public OccGroupObj clone() {
		OccGroupObj clone = (OccGroupObj)super.clone();
		clone.d_props = d_props.clone();

		return clone;
	}

	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {

		// With option flag 1, only this class's own property types are returned; setProperty and
		// getProperty call getPropTypes(1) to decide whether a property lives in d_props.
		if (MerlinUtil.test(options, 1))
			return PROP_TYPES.props();

		return super.getPropTypes(options);
	}

	@Override
	public <T> void setProperty(Object property, T value) {

		// agent occ tags virtual property
		if (EgressAgent.asAgentOccProp(OccProfile.PROP_TAGS).equals(property))
			return;

		// The virtual tags property is never stored. Local props go to the typed overload, and
		// everything else goes to the superclass.
		if (getPropTypes(1).contains(property) && property instanceof IPropertySet.Prop)
			setProperty((IPropertySet.Prop<T>)property, value);
		else
			super.setProperty(property, value);
	}

	public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
		// Skipping an equal value, with a null-safe comparison, avoids a change event when nothing
		// changes.
		if (Objects.equals(value, d_props.get(prop)))
			return;

		d_props.set(prop, value);
		changedEvt(prop);
	}

	@Override
	public Object getProperty(Object property) {

		// agent occ tags virtual property
		if (EgressAgent.asAgentOccProp(OccProfile.PROP_TAGS).equals(property))
			return new EgressAgent.AgentValue<>(true, getProperty(MerlinData.TAGS));

		// own property
		if (getPropTypes(1).contains(property) && property instanceof IPropertySet.Prop)
			return getProperty((IPropertySet.Prop)property);

		return super.getProperty(property);
	}

	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	@Override
	public boolean canAddGroup() {
		// Movement groups hold agent proxies only, never subgroups.
		return false;
	}

	private static final Predicate<ICompElement> s_filter = new APredicate<ICompElement>() {
		private static final long serialVersionUID = 7382663705197223905L;

		@Override public boolean test(ICompElement t) {

			// Accepts only Proxy children whose wrapped object is an EgressAgent; getObj is cast
			// to ICompElement before the check.
			if (!(t instanceof Proxy))
				return false;

			Proxy p = (Proxy)t;
			ICompElement obj = (ICompElement)p.getObj();

			return (obj instanceof EgressAgent);
		}
	};

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		// Dependencies, including the leader reference and tags, are gathered through the
		// registrations in PROP_TYPES.
		PROP_TYPES.takeDepSnapshot(this, deps);
	}


	/**
	 * Each agent is wrapped in a new Proxy in collection order. A null color yields a random one
	 * via setColor, while templateColor is stored as given.
	 */
	public static OccGroupObj newGroup(String name, Collection<EgressAgent> agents, Color templateColor, Color color) {
		OccGroupObj newGroup = new OccGroupObj();
		newGroup.setName(name);

		// Create group from these agents
		for (EgressAgent a : agents)
			newGroup.add(new Proxy<>(a));

		// and set the occgroup's color
		newGroup.setColor(color);
		newGroup.setTemplateColor(templateColor);

		return newGroup;
	}

	/** Copies the template's properties and picks the group leader from {@code members}. */
	public void loadTemplate(OccGroupTypeObj groupTemplate, List<EgressAgent> members) {
		// copy values
		setProperty(PROP_MAX_DISTANCE, groupTemplate.getProperty(PROP_MAX_DISTANCE));
		setProperty(PROP_SLOWDOWN_TIME, groupTemplate.getProperty(PROP_SLOWDOWN_TIME));
		setProperty(PROP_SOCIAL_DIST_IN_GROUP, groupTemplate.getProperty(PROP_SOCIAL_DIST_IN_GROUP));

		// copy & set leader
		boolean requiresLeader = groupTemplate.getProperty(PROP_REQUIRES_GROUP_LEADER);
		// The flag is copied even when false, but the leader is only touched when it is true, so
		// any earlier leader stays set otherwise.
		setProperty(PROP_REQUIRES_GROUP_LEADER, requiresLeader);

		if (requiresLeader) {

			// try to set leader
			OccProfile leaderProfile = groupTemplate.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
			if (leaderProfile != null) {

				// Picks the first member whose profile's parent is the template's leader profile,
				// compared by reference. If none match, the leader keeps its previous value, and
				// the assertion below fires if that value is null.
				for (EgressAgent a : members) {
					 if (a.getProfile().getProfParent() == leaderProfile) {

						// set original agent as leader
						setProperty(PROP_GROUP_LEADER, a);
						break;
					 }
				}
			}
			else {
				// Without a leader profile the first member leads; an empty members list makes
				// get(0) throw IndexOutOfBoundsException.
				setProperty(PROP_GROUP_LEADER, members.get(0));
			}

			assert getProperty(PROP_GROUP_LEADER) != null : "Failed to assign a group leader";
		}
	}
}
