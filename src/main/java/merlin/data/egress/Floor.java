/*
 * Holds a floor as a geometry group of egress objects, carrying a working Z height, optional Z
 * min/max filters and a working navigation group that defaults to the floor itself. Changing the Z
 * or the filters invalidates the clipping regions kept by the domain's floor collection and fires
 * a change event. getProperty and setProperty route the four floor properties to these accessors.
 * Custom serialization writes each deep egress member's topology after the default fields and
 * reads it back by stream version. The working group is tracked as a weak dependency only when it
 * is not the floor itself.
 */
package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.UnorderedPair;

public class Floor extends GeomComposite<ICompElement>
		implements ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	static final long serialVersionUID = 1;
	
	/**
	 * Fired as a change event on the old group, the floor and the new group when the working group
	 * changes, and also used as a property key in getProperty and setProperty.
	 */
	public static final TypedProp<GeomComposite<ICompElement>> WORKING_GROUP =
		TypedProps.newProp("Floor.WORKING_GROUP_CHANGED", GeomComposite.class);
	
	/**
	 * Sentinel compared by reference in setZFilter, so only this exact instance clears the minimum
	 * filter; an equal-valued new UnitDouble is stored as an explicit filter.
	 */
	public static final UnitDouble CURR_FLOOR =
			new UnitDouble(Double.NaN, SI.METER);
	
	/**
	 * Sentinel for an unset maximum filter, with the same reference comparison as CURR_FLOOR.
	 */
	public static final UnitDouble NEXT_FLOOR =
			new UnitDouble(Double.NaN, SI.METER);
	
	public static final DisplayProp<UnitDouble> WORKING_Z =
	    DisplayProps.build("Floor.WORKING_Z",
	        new UnitDouble(0,SI.METER),Intl.intl("Working Z"),"",
	        0).attrToProp();
    
	public static final DisplayProp<UnitDouble> ZMIN_FILTER =
		DisplayProps.build("Floor.ZMIN_FILTER",
				new UnitDouble(Double.NaN, SI.METER),Intl.intl("Z Min Filter"),"", 0).attrToProp();
	
	public static final DisplayProp ZMAX_FILTER =
		DisplayProps.build("Floor.ZMAX_FILTER",
				new UnitDouble(Double.NaN, SI.METER),Intl.intl("Z Max Filter"),"", 0).attrToProp();
	
	/**
	 * Adds visibility, working Z and both filters to the GeomComposite definitions; WORKING_GROUP
	 * is not in this set, although getProperty and setProperty handle it.
	 */
	public static final PropertyDefs<Floor> PROP_TYPES = new PropertyDefs<Floor>(
			Floor.class,GeomComposite.PROP_TYPES,
			MerlinData.VISIBILITY,WORKING_Z,ZMIN_FILTER,ZMAX_FILTER)
	;
	
	/**
	 * Declares a weak link to the working group; the replacement lambda returns the replacement
	 * group unchanged, including null.
	 */
	private static final DepCallback<MerlinData, Floor, GeomComposite<ICompElement>,
		GeomComposite<ICompElement>> WORKING_GROUP_CALLBACK =
		Dependencies.newDependencyGeneric(WORKING_GROUP, DLink.WEAK, GeomComposite.class, (GeomComposite)null,
			(md,src,group) -> Stream.of(group), null,
			(md,src,val,old,repl) -> { if (repl == null) { return null; } return repl; });
	
	/**
	 * getName (for an unnamed floor) and toString both call methods on this value.
	 */
	private UnitDouble d_defWorkingZ;
	/**
	 * Null means no explicit filter; getZFilter substitutes the sentinels for null.
	 */
	private UnitDouble d_zminFilter,d_zmaxFilter;
	/**
	 * Skipped by automatic dependency scanning; takeDepSnapshot registers it explicitly.
	 */
	@SkipDep
	private GeomComposite<ICompElement> d_workingNavGroup;
	
	public Floor(UnitDouble defWorkingZ)
	{
		this(null, defWorkingZ);
	}
	
	public Floor(String name, UnitDouble defWorkingZ)
	{
		super(name);
		d_defWorkingZ = defWorkingZ;
		// Self-reference means the floor's own members form the working set; setWorkingGeomGroup
		// maps null back to this.
		d_workingNavGroup = this; // default
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Default fields must be restored first because the topology loops below walk members
		// restored here.
		in.defaultReadObject();
		
		// ensure that all nodes read their edges in properly
		if (in instanceof MerlinOIS)
		{
			// Older streams walk the working navigation group and newer ones walk the floor's own
			// deep members; the walk must visit members in the order they were written. Streams
			// that are not MerlinOIS read no topology.
			if (MerlinOIS.isBetween(in, MerlinIO.Version.VER_0009, MerlinIO.Version.VER_0012))
			{
				for (IEgressObj obj: d_workingNavGroup.getDeepMembers(IEgressObj.class))
				{
					obj.readTopology(in);
				}
			}
			else if (MerlinOIS.isSameOrLater(in, MerlinIO.Version.VER_0012))
			{
				for (IEgressObj obj: getDeepMembers(IEgressObj.class))
				{
					obj.readTopology(in);
				}
			}
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// One topology record is written per deep IEgressObj member in getDeepMembers order, after
		// the default fields, which is the layout readObject expects.
		out.defaultWriteObject();
		
		// save all node edges
		for (IEgressObj obj: getDeepMembers(IEgressObj.class))
		{
			obj.writeTopology(out);
		}
	}
	
	@Override
	public String getName()
	{
		String name = super.getName();
		// Without a stored name, the name is built from the working Z in the domain's length unit,
		// or in meters when the floor has no domain.
		if (name == null)
		{
			// get the length unit
			MerlinData md = (MerlinData)getDomain();
			Unit lu = (md != null) ? md.getUnitSystem().getLength() : SI.METER;
			name = String.format(Intl.intl("Floor %s"), Global.format(d_defWorkingZ.convert(lu)));
		}
		return name;
	}
	
	/**
	 * Returns the stored name, which is null for an unnamed floor, unlike getName.
	 */
	public String getBaseName()
	{
		return super.getName();
	}
	
	@Override
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object,Object>> comparedSet)
	{
		// Only the set name, the working Z and the two filters are compared, so comparedSet is
		// never consulted.
		if (comparable == this) { return true; }
		if (comparable == null || !comparable.getClass().equals(getClass()))
		{
			return false;
		}

		Floor other = (Floor)comparable;
		
		// not checking building nor working nav group
		return (
				Objects.equals(getSetName(), other.getSetName()) &&
				Objects.equals(d_defWorkingZ, other.d_defWorkingZ) &&
				Objects.equals(d_zminFilter, other.d_zminFilter) &&
				Objects.equals(d_zmaxFilter, other.d_zmaxFilter));
	}
	
	public void setWorkingGeomGroup(GeomComposite<ICompElement> group)
	{
		// Null maps to the floor itself, so this setter never stores null. The identity check
		// skips the events when nothing changes.
		if (group == null) { group = this; }
		if (d_workingNavGroup == group) { return; }
		
		// Updates are paused so the events for the old group, the floor and the new group are
		// delivered together; the old group is notified before the switch and the new group after
		// it.
		pauseUpdates();
		if (d_workingNavGroup != null) { d_workingNavGroup.changedEvt(WORKING_GROUP); }
		d_workingNavGroup = group;
		changedEvt(WORKING_GROUP);
		if (d_workingNavGroup != null) { d_workingNavGroup.changedEvt(WORKING_GROUP); }
		resumeUpdates();
	}
	
	public GeomComposite<ICompElement> getWorkingGeomGroup()
	{
		return d_workingNavGroup;
	}
	
	public UnitDouble getWorkingZ()
	{
		return d_defWorkingZ;
	}
	
	public void setWorkingZ(UnitDouble workingZ)
	{
		d_defWorkingZ = workingZ;
		invalidateClippingRegion();
		changedEvt();
	}
	
	public UnitDouble[] getZFilter()
	{
		// Returns a new array of {min, max}, with the sentinels standing in for unset bounds.
		UnitDouble min = d_zminFilter==null?CURR_FLOOR:d_zminFilter;
		UnitDouble max = d_zmaxFilter==null?NEXT_FLOOR:d_zmaxFilter;
		return new UnitDouble[]{min,max};
	}
	
	public void setZFilter(UnitDouble zMin, UnitDouble zMax)
	{
		// Sentinel instances are stored as null; any other value, null included, is stored as
		// given.
		d_zminFilter = zMin==CURR_FLOOR?null:zMin;
		d_zmaxFilter = zMax==NEXT_FLOOR?null:zMax;
		invalidateClippingRegion();
		changedEvt();
	}
	
	private void invalidateClippingRegion()
	{
		// A floor without a domain has no clipping regions to invalidate.
		if (getDomain() != null)
		{
			((MerlinData)getDomain()).floors.invalidateClippingRegions();
		}
	}
	
	@Override
	public void restoreFrom(Object from)
	{
		// Copies through the setters so clipping invalidation and events still run, batched by the
		// pause. Filters pass through getZFilter and setZFilter, so unset bounds stay null.
		pauseUpdates();
		super.restoreFrom(from);
		Floor floor = (Floor)from;
		setWorkingGeomGroup(floor.getWorkingGeomGroup());
		setWorkingZ(floor.d_defWorkingZ);
		UnitDouble[] filter = floor.getZFilter();
		setZFilter(filter[0],filter[1]);
		resumeUpdates();
	}
	
	@Override
	public PropertyDefs<Floor> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(int options)
	{
		// When MerlinUtil.test reports option 1, only this class's local definitions are returned;
		// otherwise the superclass decides.
		return MerlinUtil.test(options, 1) ?
			PROP_TYPES.props() : super.getPropTypes(options);
	}
	
	@Override
	public Object getProperty(Object property)
	{
		if (property == WORKING_Z) { return getWorkingZ(); }
		if (property == ZMIN_FILTER) { return getZFilter()[0]; }
		if (property == ZMAX_FILTER) { return getZFilter()[1]; }
		if (property == WORKING_GROUP) { return getWorkingGeomGroup(); }
		return super.getProperty(property);
	}
	
    @Override
	@SuppressWarnings("unchecked")
    public <T> void setProperty(Object property, T value)
    {
        if (property == WORKING_Z) { setWorkingZ((UnitDouble)value); }
        else if (property == ZMIN_FILTER) { setZFilter((UnitDouble)value, getZFilter()[1]); }
		else if (property == ZMAX_FILTER) { setZFilter(getZFilter()[0], (UnitDouble) value); }
        else if (property == WORKING_GROUP) { setWorkingGeomGroup((GeomComposite<ICompElement>)value); }
        else { super.setProperty(property, value); }
    }
	
	public void repairBrokenFloors(FloorComposite topFloorNode)
    {
      // Copies the deep member list first so removing floors from their parents does not change
      // the collection being iterated.
      Collection<Floor> brokenFloors = new ArrayDeque<>(this.getDeepMembers(Floor.class));
      
      for(Floor f : brokenFloors)
      {
        System.out.println("Moving floor to Floors node: " + f.toString());
        Composite<ICompElement> parent = Composite.findParent(this, f);
        
        if (parent != null)
        {
          parent.remove(f);
          topFloorNode.add(f);
        }else
        {
          // Floors moved before the failure stay under topFloorNode.
          throw new RuntimeException("Unable to repair floor grouping error.");
        }
      }
    }
	
	@Override
	public String toString()
	{
		return String.format("Floor[name=\"%s\", z=%s]", getName(), d_defWorkingZ.toString());
	}
	
	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps)
	{
		// The default self-reference is not tracked as a dependency.
		if (d_workingNavGroup != this)
		{
			deps.add(this, d_workingNavGroup, WORKING_GROUP_CALLBACK);
		}
	}
}
