/*
 * Declares what a component that can hold occupants must provide: area, occupancy, walkability of
 * a point, current occupants, waypoints, capacity, its geometry model and geometry node. Display
 * properties are declared alongside for area, occupant count, speed modifier and capacity. The
 * capacity value and whether it is enforced are two separate properties, so a capacity can be
 * stored while it is off. A default boundary edge filter is supplied that implementations may
 * replace.
 */
package merlin.data.egress.geom;

import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;

/**
 * Capable of holding occupants
 *
 */
public interface IEgressOccupiable extends IEgressComp
{
    /**
     * Unlike the speed and capacity properties, area and occupant count are not marked
     * scenario-supported and have a null default.
     */
    public static final DisplayProp<UnitDouble> AREA = DisplayProps.build(
            "IEgressOccupiable.AREA", null, Intl.intl("Area"), "", 4)
            .attrToProp();
    
    public static final DisplayProp<UnitDouble> OCC_COUNT = DisplayProps.build(
            "IEgressOccupiable.OCC_COUNT", null, Intl.intl("Pers"), "", 9)
            .attrToProp();

    public static final DisplayProp<SpeedModifier> SPEED_MODIFIER = DisplayProps.build(
            "IEgressOccupiable.SPEED_MODIFIER", SpeedModifier.class, SpeedModifier.IDENTITY, Intl.intl("Speed Modifier"), 
            Intl.intl("Modifier applied to the speed of occupants in the room."))
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * A plain string constant typed as Object. Its identity and value are what code compares
     * against.
     */
    public static final Object OCCUPANCY_CHANGED = "IEgressOccupiable.OCCUPANCY_CHANGED";
    
    /**
     * The key uses the AEgressComp prefix, not IEgressOccupiable. The default is a constant count
     * of 50.
     */
    public static final DisplayProp<IOccCount> PROP_CAPACITY = DisplayProps.build("AEgressComp.CAPACITY",
            IOccCount.class, new ConstOccCount(50), Intl.intl("Capacity"),
            Intl.intl("If checked, sets a custom capacity limit for selected components.<br>If unchecked, no capacity limit is used for selected components."))
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * Defaults to false, so the capacity above is not enforced until enabled. It shows as the
     * localized Enabled or Disabled instead of true or false.
     */
    public static final DisplayProp<Boolean> PROP_CAPACITY_ENABLED = DisplayProps
            .build("AEgressComp.CAPACITY_ENABLED", false, Intl.intl("Capacity Enabled"),
                    Intl.intl("Whether or not to enforce the set Capacity."))
            .attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
            .attrMarkScenarioSupported()
            .attrToProp();
    
    public UnitDouble getArea();

    public Occupancy getOccupancy();

    public boolean isWalkable(Point3d p);

    public boolean getOccupantsAllowed();

    public Set<EgressAgent> getOccupants();
    
    public Set<GotoWaypoint> getWaypoints();
    
    public IOccCount getCapacity();
    
    public void setCapacity(IOccCount capacity);
    
    public boolean getCapacityEnabled();
    
    public void setCapacityEnabled(boolean capacityEnabled);
    
    public Model getModel();

    /**
     * An edge passes only if it has at least one face and is in group 1. For example, an edge in
     * group 1 with an empty faces collection is rejected.
     */
    public default Predicate<Edge> getBoundaryEdgeFilter()
    {
        return e -> !e.faces.isEmpty() && e.partOfGroup(1);
    }

    public boolean isModelCached();

    /**
     * Narrows the inherited getGeom return type to IGeomNode.
     */
    @Override
    public IGeomNode getGeom();
}
