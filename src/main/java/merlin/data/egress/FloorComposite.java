package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;

/**
 * The floors of a model. The floors are kept in ascending order of their working Z, and one of
 * them is the active floor, where new components go by default. The group always holds at least
 * one floor.
 */
public class FloorComposite extends GeomComposite<ICompElement>
{
	static final long serialVersionUID = 1L;

	/** Fired when another floor becomes the active floor. */
	public static final Object ACTIVE_FLOOR_CHANGED = "FloorComposite.ACTIVE_FLOOR_CHANGED";

	/** Floors closer in Z than this are taken to be at the same height. */
	private static final double Z_TOL = 1e-6;

	@SkipDep
	private Floor d_active;

	/** Clipping regions by floor, built on demand and dropped when any floor's height changes. */
	@SkipDep
	private transient Map<Floor, ConvexHull> d_clipRegions = new IdentityHashMap<>();

	public FloorComposite()
	{
		this(Intl.intl("Floors"));
		// Only this constructor adds the default floor; the named one starts empty.
		addDefaultFloor();
	}

	public FloorComposite(String name)
	{
		super(name);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// The transient field is null after default reading, so an empty map is put in its place.
		d_clipRegions = new IdentityHashMap<>();
	}

	private void addDefaultFloor()
	{
		Floor floor = new Floor(new UnitDouble(0.0, SI.METER));
		add(floor);
		// Set directly, so no ACTIVE_FLOOR_CHANGED is fired.
		d_active = floor;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// Groups inside the floor list are plain GeomComposites, with no active floor or clipping
		// regions of their own.
		return new GeomComposite<>(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Floor Group");
	}

	/**
	 * The active floor; when the one set is no longer a member, the lowest floor.
	 */
	public Floor getActive()
	{
		if (d_active != null && contains(d_active))
			return d_active;
		// The members are kept in height order, so the first floor is the lowest.
		for (Floor floor : getMembers(Floor.class))
			return floor;
		// With no floors at all, this falls back to d_active, which may be null or no longer a
		// member.
		return d_active;
	}

	public void setActive(Floor floor)
	{
		if (d_active == floor)
			return;
		d_active = floor;
		changedEvt(ACTIVE_FLOOR_CHANGED);
	}

	/**
	 * The floor at the given working Z (within a micrometre), or null.
	 */
	public Floor getFloor(UnitDouble z)
	{
		double zval = z.getValue(Geometry.LENGTH_UNIT);
		for (Floor floor : getMembers(Floor.class))
		{
			if (Math.abs(zOf(floor) - zval) <= Z_TOL)
				return floor;
		}
		return null;
	}

	/**
	 * The floors around a height: element 0 is the highest floor at or below z, element 1 the
	 * lowest floor above z. Either is null when there is no such floor.
	 */
	public Floor[] getSurroundingFloors(UnitDouble z)
	{
		double zval = z.getValue(Geometry.LENGTH_UNIT);
		Floor below = null, above = null;
		for (Floor floor : getMembers(Floor.class))
		{
			double fz = zOf(floor);
			// A floor within Z_TOL above z counts as at or below it. So asking at a floor's own
			// height gives that floor as element 0 and the next floor up as element 1.
			if (fz <= zval + Z_TOL)
			{
				if (below == null || fz > zOf(below))
					below = floor;
			}
			else if (above == null || fz < zOf(above))
			{
				above = floor;
			}
		}
		return new Floor[] { below, above };
	}

	/**
	 * The region of space shown for a floor: from its Z min filter up to its Z max filter. An unset
	 * minimum is the floor's own working Z, an unset maximum the next floor's working Z (none for
	 * the top floor); a NaN bound leaves that side open.
	 */
	public ConvexHull getClippingRegion(Floor floor)
	{
		if (d_clipRegions == null)
			d_clipRegions = new IdentityHashMap<>();

		ConvexHull hull = d_clipRegions.get(floor);
		if (hull == null)
		{
			hull = computeClippingRegion(floor);
			d_clipRegions.put(floor, hull);
		}
		return hull;
	}

	private ConvexHull computeClippingRegion(Floor floor)
	{
		UnitDouble[] filter = floor.getZFilter();
		double zmin;
		// The markers are recognised by identity, not by value.
		if (filter[0] == Floor.CURR_FLOOR)
			zmin = zOf(floor);
		else
			zmin = filter[0].getValue(Geometry.LENGTH_UNIT);

		double zmax;
		if (filter[1] == Floor.NEXT_FLOOR)
		{
			// Element 1 is the next floor up. The top floor has none, so its upper side stays
			// open.
			Floor next = getSurroundingFloors(floor.getWorkingZ())[1];
			zmax = next != null ? zOf(next) : Double.NaN;
		}
		else
		{
			zmax = filter[1].getValue(Geometry.LENGTH_UNIT);
		}

		List<Plane3d> planes = new ArrayList<>(2);
		// NaN and infinite bounds add no plane. For example, a floor at 0 under a floor at 3 gets
		// z >= 0 and z <= 3, and a top floor gets only z >= 0.
		if (!Double.isNaN(zmin) && !Double.isInfinite(zmin))
			planes.add(new Plane3d(0, 0, -1, zmin)); // z >= zmin
		if (!Double.isNaN(zmax) && !Double.isInfinite(zmax))
			planes.add(new Plane3d(0, 0, 1, -zmax)); // z <= zmax
		return new ConvexHull(planes.toArray(new Plane3d[planes.size()]));
	}

	/**
	 * Drops the cached clipping regions and puts the floors back in order of height; called when a
	 * floor's height or filter changes.
	 */
	public void invalidateClippingRegions()
	{
		// Every cached region is dropped, since a floor whose top is NEXT_FLOOR depends on another
		// floor's height.
		if (d_clipRegions != null)
			d_clipRegions.clear();
		sortFloors();
	}

	private static double zOf(Floor floor)
	{
		return floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
	}

	/**
	 * Orders the floors by ascending working Z; members that are not floors follow them in their
	 * present order.
	 */
	private void sortFloors()
	{
		List<ICompElement> members = new ArrayList<>(getMembers());
		List<ICompElement> sorted = new ArrayList<>(members.size());
		List<Floor> floors = new ArrayList<>();
		for (ICompElement member : members)
		{
			if (member instanceof Floor)
				floors.add((Floor) member);
		}
		// stable sort, so floors at the same height keep their order
		floors.sort(Comparator.comparingDouble(FloorComposite::zOf));
		sorted.addAll(floors);
		for (ICompElement member : members)
		{
			if (!(member instanceof Floor))
				sorted.add(member);
		}
		// reorder is called only when the order actually differs.
		if (!sorted.equals(members))
			reorder(sorted);
	}

	@Override
	public void add(ICompElement obj)
	{
		super.add(obj);
		// A new floor may become some floor's next floor, so the cache and the order are redone.
		if (obj instanceof Floor)
			invalidateClippingRegions();
	}

	@Override
	public void insert(Collection<? extends ICompElement> objs, int insertPos)
	{
		super.insert(objs, insertPos);
		// Floors are sorted back into height order whatever position the insert asked for.
		invalidateClippingRegions();
	}

	@Override
	public boolean remove(ICompElement obj)
	{
		boolean removed = super.remove(obj);
		// No sort is needed, as the remaining floors stay in order. The cache is cleared because
		// the floor below the removed one now has a different next floor.
		if (removed && obj instanceof Floor && d_clipRegions != null)
			d_clipRegions.clear();
		return removed;
	}

	@Override
	public void loadFrom(Composite<ICompElement> obj)
	{
		pauseUpdates();
		super.loadFrom(obj);
		if (obj instanceof FloorComposite)
			d_active = ((FloorComposite) obj).d_active;
		// Keeps the rule that the group holds at least one floor.
		if (getMembers(Floor.class).isEmpty())
			addDefaultFloor();
		invalidateClippingRegions();
		resumeUpdates();
	}

	/**
	 * Clears the floors and starts again with a single floor at zero height.
	 */
	@Override
	public void reset()
	{
		pauseUpdates();
		super.reset();
		// Adds back the floor at zero height that the at-least-one-floor rule needs.
		addDefaultFloor();
		resumeUpdates();
	}

	@Override
	public FloorComposite clone()
	{
		FloorComposite clone = (FloorComposite) super.clone();
		// The clone gets its own empty cache instead of this one's map.
		clone.d_clipRegions = new IdentityHashMap<>();
		return clone;
	}
}
