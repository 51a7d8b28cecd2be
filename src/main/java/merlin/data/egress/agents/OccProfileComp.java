package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

/**
 * The occupant profiles of a model, or a group of them. The model's root group always holds at
 * least one profile, the "Default" profile, and carries the NO_CHANGE placeholder that stands for
 * "keep the current profile" in profile distributions; the placeholder is not a member.
 */
public class OccProfileComp extends Composite<OccProfile> {
	/**
	 * Version of the serialized form of this group.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Placeholder profile meaning "leave the profile as it is"; never a member of the group.
	 */
	@SkipDep
	public OccProfile NO_CHANGE;

	/**
	 * The profile made with the group; a member that the user may rename or delete.
	 */
	@SkipDep
	public OccProfile DEFAULT;

	private static final Predicate<ICompElement> s_filter = new TypeFilter(OccProfile.class, OccProfileComp.class);

	/**
	 * The model's root group, starting with the default profile.
	 */
	public OccProfileComp() {
		this(Intl.intl("Profiles"));
		// The placeholder is made but never added, so it is not a member and flatten never returns
		// it.
		initNoChange();
		addDefault();
	}

	/**
	 * An empty group, as made by newGroup.
	 */
	public OccProfileComp(String name) {
		super(name);
	}

	private void initNoChange() {
		NO_CHANGE = new OccProfile();
		NO_CHANGE.setName(Intl.intl("<No Change>"));
		NO_CHANGE.setProperty(OccProfile.PROP_NO_CHANGE, Boolean.TRUE);
	}

	private void addDefault() {
		DEFAULT = new OccProfile();
		DEFAULT.setName(Intl.intl("Default"));
		add(DEFAULT);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new OccProfileComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Profile Group");
	}

	/**
	 * The profile name property of a group is answered with the group's name.
	 */
	@Override
	public Object getProperty(Object property) {
		// Compared by identity, as the property keys are shared constants.
		if (property == OccProfile.PROP_NAME)
			return getName();
		return super.getProperty(property);
	}

	/**
	 * Takes the members and the placeholder of root. A source without a placeholder gets a fresh
	 * one, and a source without profiles gets a fresh default profile, so the group is never left
	 * empty; a source from before the default was kept takes its first profile as the default.
	 */
	public void loadFrom(OccProfileComp root) {
		// Held back until both placeholders are settled, so no update sees the group half loaded.
		pauseUpdates();
		super.loadFrom(root);
		// The placeholder object is taken from root itself, not copied.
		NO_CHANGE = root.NO_CHANGE;
		if (NO_CHANGE == null)
			initNoChange();
		DEFAULT = root.DEFAULT;
		// flatten counts profiles in nested groups too, so a source holding only empty groups
		// still gets a default.
		if (flatten(OccProfile.class).isEmpty())
			addDefault();
		else if (DEFAULT == null)
			DEFAULT = flatten(OccProfile.class).iterator().next();
		resumeUpdates();
	}

	/**
	 * Clears the group and starts again with a default profile.
	 */
	@Override
	public void reset() {
		pauseUpdates();
		super.reset();
		// An existing placeholder is kept as the same object; only a group without one gets a new
		// one.
		if (NO_CHANGE == null)
			initNoChange();
		addDefault();
		resumeUpdates();
	}
}
