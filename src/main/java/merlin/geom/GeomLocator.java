package merlin.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Finds objects with geometry by location. Each object is kept with the bounding box it had when
 * it was last added or updated, and a search reports the objects whose boxes touch the search
 * region, in the order they were added, with how the box relates to the region; callers refine
 * the hits themselves.
 * <p>
 * Search options (bits): {@link #OPT_HIDDEN} also finds objects that are not visible,
 * {@link #OPT_FILTERED} also finds objects the model's display filter hides, and
 * {@link #OPT_QUICK} asks for a quick search (bounding boxes only, as every search here is).
 */
public class GeomLocator
{
	public static final int OPT_HIDDEN = 0x1;
	public static final int OPT_FILTERED = 0x2;
	public static final int OPT_QUICK = 0x4;

	private final MerlinData d_data;
	/**
	 * Identity keys keep objects whose equals() match apart. Insertion order is the order find
	 * reports them in.
	 */
	private final Map<IDisplayableGeomSrc, AABox> d_bounds = new LinkedIdentityHashMap<>();

	/**
	 * @param data the model whose display filter applies, or null for none
	 */
	public GeomLocator(MerlinData data)
	{
		d_data = data;
	}

	/** Takes the object's current bounds (adding it if it is not here). */
	public synchronized void update(IDisplayableGeomSrc obj)
	{
		// The box is taken now. Later changes to the object's geometry are not seen until update
		// is called again.
		d_bounds.put(obj, getBounds(obj));
	}

	public synchronized void remove(IDisplayableGeomSrc obj)
	{
		d_bounds.remove(obj);
	}

	/** Forgets every object. */
	public synchronized void reset()
	{
		d_bounds.clear();
	}

	/** @return the box around all objects here (not valid if there are none) */
	public synchronized AABox getBounds()
	{
		AABox box = new AABox();
		for (AABox b : d_bounds.values())
		{
			// Objects with empty geometry add nothing to the total.
			if (b.isValid())
				box.add(b);
		}
		return box;
	}

	/**
	 * Reports to result every object whose bounds touch the test region.
	 */
	public void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, int options)
	{
		List<IDisplayableGeomSrc> objs;
		List<AABox> boxes;
		synchronized (this)
		{
			// Keys and values are copied under the lock from the same map, so index m pairs an
			// object with its box. The test and the result then run without the lock held.
			objs = new ArrayList<>(d_bounds.keySet());
			boxes = new ArrayList<>(d_bounds.values());
		}
		for (int m = 0; m < objs.size(); m++)
		{
			AABox box = boxes.get(m);
			// An object whose stored box is not valid is never found.
			if (!box.isValid())
				continue;
			IDisplayableGeomSrc obj = objs.get(m);
			if (!accept(obj, options))
				continue;
			Containment ctmt = test.test(box);
			if (ctmt != null && ctmt.touches())
				result.mark(obj, ctmt);
		}
	}

	/** @return the objects of the given type whose bounds touch the test region */
	public <T> Collection<T> find(ITest<AABox> test, Class<T> type, int options)
	{
		return find(test, type, obj -> true, options);
	}

	/** @return the objects of the given type, accepted by filter, whose bounds touch the region */
	public <T> Collection<T> find(ITest<AABox> test, Class<T> type, Predicate<? super T> filter, int options)
	{
		CollResult<IDisplayableGeomSrc, T> result = new CollResult<>(type, filter);
		find(test, result, options);
		return result.coll;
	}

	private boolean accept(IDisplayableGeomSrc obj, int options)
	{
		// OPT_QUICK is not read here; every search compares boxes only.
		if ((options & OPT_HIDDEN) == 0 && !obj.isVisible())
			return false;
		// A true answer from the display filter means the object is hidden.
		if ((options & OPT_FILTERED) == 0 && d_data != null && d_data.displayFilter != null && d_data.displayFilter.filter(obj))
			return false;
		return true;
	}

	private static AABox getBounds(IDisplayableGeomSrc obj)
	{
		if (obj instanceof IMerlinGeomSrc)
			return ((IMerlinGeomSrc) obj).getBounds();
		AABox box = new AABox();
		DisplayGeom dgeom = obj.getDisplayGeom(IMerlinGeomSrc.DEF_DISPLAY_PROPS);
		if (dgeom != null)
			dgeom.node.getBoundingBox(box);
		return box;
	}
}
