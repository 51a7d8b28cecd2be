package merlin.data.egress.scripting;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

/**
 * The behaviors of a model, or a group of them. The model's root group always holds at least one
 * behavior, "Goto Any Exit", and carries the NO_CHANGE placeholder that stands for "keep the
 * current behavior" in behavior distributions; the placeholder is not a member.
 */
public class BehaviorRoot extends GeomComposite<Behavior>
{
	static final long serialVersionUID = 1L;

	/**
	 * Placeholder behavior meaning "leave the behavior as it is"; never a member of the group.
	 */
	@SkipDep
	public Behavior NO_CHANGE;

	/**
	 * Members are behaviors and nested behavior groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Behavior.class, BehaviorRoot.class);

	/**
	 * The model's root group, starting with a behavior that goes to any exit.
	 */
	public BehaviorRoot()
	{
		// Only this constructor creates the placeholder; groups made by newGroup start without
		// one.
		this(Intl.intl("Behaviors"));
		initNoChange();
		addDefault();
	}

	/**
	 * An empty group, as made by newGroup.
	 */
	public BehaviorRoot(String name)
	{
		super(name);
	}

	private void initNoChange()
	{
		NO_CHANGE = new Behavior(Intl.intl("<No Change>"));
	}

	private void addDefault()
	{
		add(new Behavior(Intl.intl("Goto Any Exit"), new GotoExits()));
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new BehaviorRoot(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Behavior Group");
	}

	@Override
	public void loadFrom(Composite<Behavior> obj)
	{
		// The assert is the only check; any other type fails at the cast with ClassCastException.
		assert obj instanceof BehaviorRoot;
		loadFrom((BehaviorRoot) obj);
	}

	/**
	 * Takes the members and the placeholder of root; a source without a placeholder gets a fresh
	 * one, and a source without behaviors gets the default behavior.
	 */
	public void loadFrom(BehaviorRoot root)
	{
		// Updates are paused so the load, the placeholder and the default take effect together.
		pauseUpdates();
		super.loadFrom(root);
		// The source's placeholder object is shared, not copied.
		NO_CHANGE = root.NO_CHANGE;
		if (NO_CHANGE == null)
			initNoChange();
		// flatten counts behaviors in nested groups too, so a source whose behaviors all sit in
		// subgroups gets no default.
		if (flatten(Behavior.class).isEmpty())
			addDefault();
		resumeUpdates();
	}

	/**
	 * Clears the group and starts again with the default behavior.
	 */
	@Override
	public void reset()
	{
		pauseUpdates();
		super.reset();
		// The placeholder survives a reset and is created only when missing.
		if (NO_CHANGE == null)
			initNoChange();
		// The default is added on every reset, including a reset of a group made by newGroup.
		addDefault();
		resumeUpdates();
	}
}
