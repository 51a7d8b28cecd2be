/*
 * Behavior action that makes an occupant join or lead an occupant group, chosen by Type. The group
 * is held as a property whose setter fires a PROP_GROUP change. takeDepSnapshot registers the
 * group as a strong dependency through GROUP_CALLBACK. No name is stored: getName derives it from
 * the type and the group's name. The action is immediate, not terminal, and not required to be
 * last.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class JoinOccGroup extends AMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>
{
	// required for serializable
	static final long serialVersionUID = 1L;

	public static final IPropertySet.Prop<OccGroupObj> PROP_GROUP;
	public static final PropertyDefs<JoinOccGroup> PROP_TYPES;
	static {
		PROP_GROUP = new IPropertySet.Prop<>("JoinOccGroup.GROUP", null);
		PROP_TYPES = new PropertyDefs<>(JoinOccGroup.class, List.of(), NamedMerlinObj.NAME, JoinOccGroup.PROP_GROUP);
	}

	private OccGroupObj d_group;
	/**
	 * Public and mutable; it selects the wording in getName and takes part in surrogateEquals, but
	 * restoreFrom does not copy it.
	 */
	public Type type;

	public JoinOccGroup(OccGroupObj group, Type type) {
		d_group = group;
		this.type = type;
	}

	/**
	 * Equal when the classes match, the types match and the groups are equal by theUtil.equal.
	 */
	public boolean surrogateEquals(Object comparable) {
		if (comparable == this) {
			return true;
		}
		if (comparable == null || !comparable.getClass().equals(getClass())) {
			return false;
		}

		JoinOccGroup jog = (JoinOccGroup) comparable;

		return (type == jog.type && theUtil.equal(d_group, jog.d_group));
	}

	@Override public boolean mustBeLast() {
		return false;
	}

	@Override public boolean isTerminal() {
		return false;
	}

	@Override public boolean isImmediate() {
		return true;
	}

	@Override public PropertyDefs<JoinOccGroup> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override @SuppressWarnings("unchecked") public <T> void setProperty(Object property, T value) {
		if (property == NamedMerlinObj.NAME) {
			setName((String) value);
		} else if (property == PROP_GROUP) {
			setGroup((OccGroupObj) value);
		}
	}

	/**
	 * Fires the change event even when the same group is set again.
	 */
	@SuppressWarnings("unchecked") public void setGroup(OccGroupObj value) {
		d_group = value;
		changedEvt(PROP_GROUP);
	}

	@Override public Object getProperty(Object property) {
		if (property == NamedMerlinObj.NAME) {
			return getName();
		} else if (property == PROP_GROUP) {
			return getGroup();
		} else {
			return ICompElement.NOT_SUPPORTED;
		}
	}

	public OccGroupObj getGroup() {
		return d_group;
	}

	@Override public String getName() {
		// The default label shares the join wording, so only LEAD_GROUP reads differently; with no
		// group the bare label is returned, e.g. "Lead Group" rather than "Lead Group <name>".
		switch (type) {
		case JOIN_GROUP:
		default:
			return d_group != null ? String.format(Intl.intl("Join Group <%s>"), d_group.getName()) : Intl.intl("Join Group");

		case LEAD_GROUP:
			return d_group != null ? String.format(Intl.intl("Lead Group <%s>"), d_group.getName()) : Intl.intl("Lead Group");
		}
	}

	// cannot be clobbered. getName() returns concrete value
	@Override public void setName(String name) {
	}

	/**
	 * Restores only the group; setGroup's event is fired between pauseUpdates and resumeUpdates.
	 */
	@Override public void restoreFrom(Object obj) {
		if (!(obj instanceof JoinOccGroup)) {
			return;
		}

		JoinOccGroup jog = (JoinOccGroup) obj;

		pauseUpdates();
		setGroup(jog.d_group);
		resumeUpdates();
	}

	@Override public JoinOccGroup getRestoreObj() {
		return (JoinOccGroup) clone();
	}

	public enum Type
	{
		JOIN_GROUP, LEAD_GROUP;
	}

	private static final DepCallback<MerlinData, JoinOccGroup, OccGroupObj, OccGroupObj> GROUP_CALLBACK;

	static {
		// Ties the PROP_GROUP value to the group object with a strong link and a predicate that
		// accepts every case.
		GROUP_CALLBACK = Dependencies.newDependencyAsValue(PROP_GROUP, DLink.STRONG, OccGroupObj.class,
				Predicates.alwaysTrue());
	}

	/**
	 * Adds the current group, possibly null, to the dependency list.
	 */
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		deps.add(this, d_group, GROUP_CALLBACK);
	}
}
