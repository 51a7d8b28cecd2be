package merlin.geom;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Keeps the model's objects with geometry findable by location. Objects join and leave as they
 * are added to and removed from the model; a changed object is only marked, and its new bounds
 * are taken the next time the locator is used, so a burst of changes costs one update.
 */
public class GeomLocation
{
	private final GeomLocator d_locator;
	/** Objects whose bounds in the locator may be out of date. */
	private LinkedIdentityHashSet<IMerlinGeomSrc> d_dirty = new LinkedIdentityHashSet<>();

	public GeomLocation(MerlinData data)
	{
		d_locator = new GeomLocator(data);
	}

	/**
	 * Only marked; the locator takes the object in at the next updateDirty, as with any change.
	 */
	public synchronized void add(IMerlinGeomSrc obj)
	{
		d_dirty.add(obj);
	}

	public synchronized void update(IMerlinGeomSrc obj)
	{
		d_dirty.add(obj);
	}

	public synchronized void remove(IMerlinGeomSrc obj)
	{
		// Unmarked first, so a pending update does not put it back into the locator.
		d_dirty.remove(obj);
		d_locator.remove(obj);
	}

	/** Takes the current bounds of every changed object. */
	public synchronized void updateDirty()
	{
		if (d_dirty.isEmpty())
			return;
		// Swapped for a new set before the loop, so anything marked while it runs waits for the
		// next round instead of changing the set being iterated.
		LinkedIdentityHashSet<IMerlinGeomSrc> dirty = d_dirty;
		d_dirty = new LinkedIdentityHashSet<>();
		for (IMerlinGeomSrc obj : dirty)
			d_locator.update(obj);
	}

	/** @return the locator, brought up to date */
	public GeomLocator getLocator()
	{
		// Every read through here first applies the pending changes.
		updateDirty();
		return d_locator;
	}

	/** @return the box around the geometry of the whole model (not valid for an empty model) */
	public AABox getBounds()
	{
		return getLocator().getBounds();
	}
}
