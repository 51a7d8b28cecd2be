package merlin.data.egress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Keeps the links between the egress objects of a model in step. Every object holds its own
 * links; when one side changes (an object is added, removed or reports a TOPOLOGY change), the
 * topology tells the objects on the other side. Changes are gathered and worked off by
 * {@link #update()}, which the model calls before it notifies its observers.
 */
public class EgressTopology
{
	private final MerlinData d_md;
	private final boolean d_enabled;

	/** Every egress object of the model, in the order they were added. */
	private final Set<IEgressObj> d_objs = new LinkedIdentityHashSet<>();

	/** Objects whose links must be found again. */
	private final Set<IEgressObj> d_dirty = new LinkedIdentityHashSet<>();

	private boolean d_updating = false;

	/** Objects this close to a changed room are looked at again. */
	private static final double NEAR_TOL = 1e-3;

	/**
	 * @param md the model whose objects are linked
	 * @param enabled when false, objects are only registered and no links are kept in step, as for
	 *        throwaway models used while converting files
	 */
	public EgressTopology(MerlinData md, boolean enabled)
	{
		d_md = md;
		d_enabled = enabled;
	}

	public boolean isEnabled()
	{
		return d_enabled;
	}

	/**
	 * Registers an object that joined the model. The objects it already names as connections (read
	 * from a file, or set when it was built) are linked back to it; every object looks again at the
	 * next update, as a door read from a file has still to find its conflicts.
	 */
	public void add(IEgressObj obj)
	{
		d_objs.add(obj);
		if (!d_enabled)
			return;

		d_dirty.add(obj);
		for (IEgressObj conn : new ArrayList<>(obj.getConnections()))
		{
			if (conn != obj && d_objs.contains(conn))
				conn.connectTo(obj);
		}
	}

	/**
	 * Unregisters an object that left the model. The objects linked to it drop the link and look
	 * for their links again at the next update; the object itself keeps its own links, so undoing
	 * the removal links it back.
	 */
	public void remove(IEgressObj obj)
	{
		d_objs.remove(obj);
		d_dirty.remove(obj);
		if (!d_enabled)
			return;

		for (IEgressObj conn : new ArrayList<>(obj.getConnections()))
		{
			if (conn != obj && d_objs.contains(conn))
			{
				conn.disconnectFrom(obj);
				d_dirty.add(conn);
			}
		}
	}

	/**
	 * Marks an object whose geometry or state changed in a way that may change its links.
	 */
	public void changed(IEgressObj obj)
	{
		if (d_enabled && d_objs.contains(obj))
			d_dirty.add(obj);
	}

	/**
	 * Whether changes are waiting for {@link #update()}.
	 */
	public boolean isDirty()
	{
		return !d_dirty.isEmpty();
	}

	/**
	 * Works off the gathered changes. An object that finds its own links (updateTopo returns true)
	 * has the other side of each gained or lost link told. A changed object that leaves this to
	 * others, such as a room, has every object linked to it, and every object near it with a free
	 * place for it, look again. Each object is looked at once per call; changes reported for an
	 * object after it was looked at wait for the next call.
	 */
	public void update()
	{
		if (!d_enabled || d_updating || d_dirty.isEmpty())
			return;

		d_updating = true;
		try
		{
			// the searches used by the objects must see the current geometry
			d_md.updateSearches();

			Deque<IEgressObj> queue = new ArrayDeque<>(d_dirty);
			// objects that changed themselves; the others are only looked at again
			Set<IEgressObj> changed = new LinkedIdentityHashSet<>(d_dirty);
			d_dirty.clear();
			Set<IEgressObj> processed = new LinkedIdentityHashSet<>();

			while (!queue.isEmpty())
			{
				IEgressObj obj = queue.poll();
				if (!d_objs.contains(obj) || !processed.add(obj))
					continue;

				List<IEgressObj> before = new ArrayList<>(obj.getConnections());
				if (obj.updateTopo())
				{
					sync(obj, before);
				}
				else if (changed.contains(obj))
				{
					queue.addAll(before);
					queue.addAll(obj.getConnections());
					AABox bounds = obj.getBounds();
					for (IEgressObj cand : d_objs)
					{
						if (cand != obj && !processed.contains(cand) && accepts(cand, obj)
								&& cand.hasOpenSpots(obj.getClass()) && near(cand, bounds))
						{
							queue.add(cand);
						}
					}
				}

				// objects reported during this pass and not yet looked at join this pass
				if (!d_dirty.isEmpty())
				{
					for (IEgressObj dirty : new ArrayList<>(d_dirty))
					{
						if (!processed.contains(dirty))
						{
							queue.add(dirty);
							changed.add(dirty);
							d_dirty.remove(dirty);
						}
					}
				}
			}
		}
		finally
		{
			d_updating = false;
		}
	}

	/**
	 * Tells the other side of each link that obj gained or lost since before.
	 */
	private void sync(IEgressObj obj, Collection<? extends IEgressObj> before)
	{
		Set<IEgressObj> oldConns = new LinkedIdentityHashSet<>(before);
		Set<IEgressObj> newConns = new LinkedIdentityHashSet<>(obj.getConnections());

		for (IEgressObj conn : oldConns)
		{
			if (conn != obj && !newConns.contains(conn) && d_objs.contains(conn))
				conn.disconnectFrom(obj);
		}
		for (IEgressObj conn : newConns)
		{
			if (conn != obj && !oldConns.contains(conn) && d_objs.contains(conn))
				conn.connectTo(obj);
		}
	}

	/**
	 * Whether cand's bounds come near the bounds; objects without valid bounds are taken as near.
	 */
	private static boolean near(IEgressObj cand, AABox bounds)
	{
		if (bounds == null || !bounds.isValid())
			return true;
		AABox cbounds = cand.getBounds();
		return cbounds == null || !cbounds.isValid() || cbounds.intersects(bounds, NEAR_TOL);
	}

	/**
	 * Whether cand may connect to an object like obj.
	 */
	private static boolean accepts(IEgressObj cand, IEgressObj obj)
	{
		Class<? extends IEgressObj>[] types = cand.getTopoTypes();
		if (types == null)
			return false;
		for (Class<? extends IEgressObj> type : types)
		{
			if (type.isInstance(obj))
				return true;
		}
		return false;
	}
}
