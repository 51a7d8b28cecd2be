package merlin.data;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;

/**
 * Tags with a fixed meaning that the program itself applies or tests. Their names are reserved: a
 * component tagged with {@link #SAFE} is a refuge area, and an occupant gets
 * {@link #LAST_GOAL_STARTED} when it starts the last action of its behavior.
 */
public enum PredefTags
{
	/**
	 * These names are matched against the names in tag sets, so changing one changes which tags
	 * are recognised.
	 */
	SAFE("safe", Intl.intl("Occupants in a component with this tag are in a refuge area."), true),
	LAST_GOAL_STARTED("last_goal_started", Intl.intl("Set on an occupant when it starts the last action of its behavior."), true);

	/** The tag name, as stored in tag sets. */
	public final String name;
	/**
	 * A translated description.
	 */
	public final String desc;
	/** Whether the simulator gets this tag even when nothing in the model uses it. */
	public final boolean includeIfUnused;

	/** The names of all predefined tags. */
	public static final Set<String> NAMES;

	/**
	 * Enum constants are set up before this block runs, so values() holds them all.
	 */
	static
	{
		// Keeps declaration order; the resulting set is read-only.
		Set<String> names = new LinkedHashSet<>();
		for (PredefTags tag : values())
			names.add(tag.name);
		NAMES = Collections.unmodifiableSet(names);
	}

	private PredefTags(String name, String desc, boolean includeIfUnused)
	{
		this.name = name;
		this.desc = desc;
		this.includeIfUnused = includeIfUnused;
	}
}
