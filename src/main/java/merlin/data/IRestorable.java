package merlin.data;

import java.util.Set;

import merlin.data.egress.agents.ProfileProps;
import merlin.data.property.DisplayProp;
import merlin.data.tag.Tag;

/**
 * An object whose state can be saved and later put back, as undo does.
 */
public interface IRestorable
{
	/*
	 * The model's common properties and change events (the same objects as in MerlinData), so the
	 * model objects restored through this interface, e.g. triggers, can name them directly.
	 */
	public static final DisplayProp<Boolean> VISIBILITY = MerlinData.VISIBILITY;
	/**
	 * These are the same objects as in MerlinData, so identity comparisons such as property ==
	 * MerlinData.VISIBILITY match under either name.
	 */
	public static final DisplayProp<Boolean> ENABLED = MerlinData.ENABLED;
	public static final ProfileProps.UnaryProp<Set<Tag>> TAGS = MerlinData.TAGS;
	public static final Object TOPOLOGY = MerlinData.TOPOLOGY;

	/**
	 * @return a snapshot of the current state, to be handed to {@link #restoreFrom(Object)} later.
	 *         Later changes to this object must not change the snapshot.
	 */
	public Object getRestoreObj();

	/**
	 * Puts back the state held by a snapshot from {@link #getRestoreObj()}; objects of other types
	 * are ignored.
	 */
	public void restoreFrom(Object obj);
}
