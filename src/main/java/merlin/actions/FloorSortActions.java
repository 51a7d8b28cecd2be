package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Static helpers that keep egress components in the floor matching their height, creating floors
 * and replicated groups as needed when the floor sort options allow it.
 */
public class FloorSortActions
{
    /**
     * Returns the egress components found under objs, keeping only those below md.floors;
     * components outside the floor hierarchy are never sorted.
     */
    public static Collection<IEgressComp> getSortableObjs(MerlinData md, Collection<? extends IMerlinObj> objs)
    {
        return MerlinUtil.flatten(objs, IEgressComp.class, new Predicate<IEgressComp>()
        {
            @Override
            public boolean test(IEgressComp o)
            {
                // sort only objects in floors
                return md.hierarchy.isDescendent(md.floors, o);
            }
        });
    }

    /**
     * Does nothing unless AUTO_SELECT_FLOOR is on. Floors are chosen for every component first, so
     * any floor created by chooseFloor is already a member when resortComponents runs.
     */
    public static void updateComponentFloors(MerlinData md, Collection<? extends IEgressComp> comps)
    {
        // guard: if option is turned off, do nothing
        if(!md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR)) {
            return;
        }

        // first, create floors as necessary for all components
        for(IEgressComp comp: comps) {
            chooseFloor(md, comp);
        }
        // then move the components into their floors
        resortComponents(md, comps, md.floors.getMembers(Floor.class));
    }

    // Resort components in the allowed floors
    public static void resortComponents(MerlinData md, Collection<? extends IEgressComp> components, Collection<? extends Floor> allowedFloors)
    {
        // guard: if no floors to sort to, do nothing
        // if no components to sort, do nothing
        if(components.isEmpty() || allowedFloors.isEmpty()) {
            return;
        }

        // get allowed floors as set
        Set<? extends Floor> floors;
        // A Set is used as given; any other collection is wrapped in an identity set so contains()
        // compares floors by reference.
        if(allowedFloors instanceof Set<?>) {
            floors = (Set<? extends Floor>)allowedFloors;
        } else {
            floors = new IdentityHashSet<>(allowedFloors);
        }

        // copy collection of components
        components = new ArrayList<>(components);

        /*
         * Strategy
         * Go through each component in the set.
         * Start at the floor, duplicating groups until we find the parent.
         * When duplicating groups, use an existing group for that floor if available.
         * Defer deletion of emptied groups until all sorting completed.
         */
        Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap = new LinkedIdentityHashMap<>();
        // Moves are grouped by destination so each group receives one ChangeGroupAction.move call,
        // and group lookups are reused through groupMap across components.
        Map<Composite<ICompElement>, List<IEgressComp>> moves = new LinkedIdentityHashMap<>();
        for(IEgressComp comp: components) {
            // find the floor that the component should be in
            Floor desiredFloor = findFloor(md, comp);
            // skip the component if not considered for sorting
            if(!floors.contains(desiredFloor)) {
                continue;
            }
            // if it's already in that floor, skip it too
            if(getParentFloor(md, comp) == desiredFloor) {
                continue;
            }
            // find group the component needs to go into
            @SuppressWarnings("unchecked")
            Composite<ICompElement> moveToGroup = (Composite<ICompElement>) getMoveToGroup(md, desiredFloor, comp, groupMap);
            // Insertion order is kept by the linked map, so moves run in the order components were
            // first seen.
            moves.computeIfAbsent(moveToGroup, g -> new ArrayList<IEgressComp>()).add(comp);
        }

        // perform all moves
        for (Map.Entry<Composite<ICompElement>, List<IEgressComp>> entry : moves.entrySet()) {
            // Each batch is appended after the group's current children.
            ChangeGroupAction.move(md,
                    entry.getValue(),
                    entry.getKey(),
                    entry.getKey().getChildren().size());
        }

        // delete all empty groups
        Set<Composite<?>> delGroups = new LinkedIdentityHashSet<>();
        // Only source groups that had a copy made are checked; emptiness is tested after every
        // move has run, so a group is deleted once and never while still needed.
        for(Pair<Floor, Composite<?>> oldGroup: groupMap.keySet()) {
            if(oldGroup.v2.isEmpty()) {
                // oldGroup is empty, so add it to set of groups to delete
                delGroups.add(oldGroup.v2);
            }
        }
        Delete.headlessDelete(md, delGroups, true);
    }

    /**
     * Walks up the hierarchy to the nearest Floor ancestor; returns null when comp has no Floor
     * above it.
     */
    private static Floor getParentFloor(MerlinData md, Object comp)
    {
        Object parent = md.hierarchy.getParent(comp);
        while(parent != null && !(parent instanceof Floor)) {
            parent = md.hierarchy.getParent(parent);
        }

        return (Floor) parent;
    }

    // copy groups in path to the object
    // beginning with the dst floor and corresponding old path within the floor
    // groups with the same name already present in the dst floor are reused
    private static Composite<?> getMoveToGroup(MerlinData md, Floor newFloor, IMerlinObj obj, Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap)
    {
        // The path runs from the root down to obj. Entries up to and including the old floor are
        // skipped; every group below it is mirrored under newFloor. For a path like root, floors,
        // F1, G1, G2, obj, the result is newFloor/G1/G2.
        Object[] path = md.hierarchy.getPath(obj);
        Composite<?> currGroup = newFloor;
        // as soon as we find the floor, replicate all lower-level hierarchy from the old floor
        boolean replicatingGroups = false;
        // The last entry is obj itself, which is moved rather than replicated.
        for(int m=0; m<path.length-1; ++m) { // !!! -1 to skip obj itself
            Object oldParent = path[m];
            if(!replicatingGroups) {
                // Turns true on the old Floor entry itself, so replication starts with the next
                // entry below it.
                replicatingGroups |= oldParent instanceof Floor;
                // continue the search
                continue;
            }
            Composite<?> oldGroup = (Composite<?>)oldParent;
            Composite<?> newGroup = getNewGroup(md, newFloor, currGroup, oldGroup, groupMap);
            assert newGroup != null; // this should never occur
            currGroup = newGroup;
        }

        // If obj has no Floor on its path, no groups are mirrored and newFloor itself is returned.
        return currGroup;
    }

    /**
     * Looks up the copy of oldGroup for newFloor in groupMap, then a same-named group already
     * under parent, and only then creates one; the result is cached under (newFloor, oldGroup).
     */
    private static Composite<?> getNewGroup(MerlinData md, Floor newFloor, Composite<?> parent, Composite<?> oldGroup, Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap)
    {
        Composite<?> newGroup = groupMap.get(new Pair<>(newFloor, oldGroup));
        if(newGroup == null) {
            newGroup = findGroup(parent, oldGroup.getName());
            if(newGroup == null) {
                // no matching group found
                // create a new one
                newGroup = new GeomComposite<>(oldGroup.getName());
                // The undo entry is recorded before the add so that undo removes the created
                // group.
                Undo.insertUndoEntry_delete(md, parent, newGroup);
                parent.add(newGroup);
            }
            groupMap.put(new Pair<>(newFloor, oldGroup), newGroup);
        }

        return newGroup;
    }

    private static Composite<?> findGroup(Composite<?> parent, String name)
    {
        // Returns the first direct child composite whose name equals name, or null; the comparison
        // is case-sensitive.
        Collection<Composite> members = parent.getMembers(Composite.class);
        for(Composite<?> member: members) {
            if(member.getName().equals(name)) {
                return member;
            }
        }

        return null; // no matching object found
    }

    // get the geometry group that the component should be in
    // creates floor if doesn't exist yet
    // if floor is not changed, return parent of comp
    public static Composite<?> chooseGroup(MerlinData md, IEgressComp comp)
    {
        // When the floor does not change, the component keeps its current group instead of moving
        // to the floor's working group.
        Floor floor = chooseFloor(md, comp);
        if(floor == getParentFloor(md, comp)) {
            return (Composite<?>) md.hierarchy.getParent(comp);
        }
        return floor.getWorkingGeomGroup();
    }

    // Choose a floor position
    // Selection is done based on the minZ coordinate of comp
    // If no match found, create new floor.
    public static Floor chooseFloor(MerlinData md, IEgressComp comp)
    {
        // if auto-select is on, choose floor based on component's min z
        if(md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR)) {
            // Only a valid bounding box is used; an invalid one falls back to the current or
            // active floor.
            AABox bounds = comp.getBounds();
            if(bounds.isValid()) {
                UnitDouble z = new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT);
                return chooseFloor(md, z);
            }
        }

        // by default, use previously-selected floor
        Floor existing = getParentFloor(md, comp);
        if(existing != null) {
            return existing;
        }

        // if component not already assigned a floor, choose the active floor
        return md.activeFloor();
    }

    // Choose a floor position
    // Selection is done based on location, z
    // If no match found, create new floor.
    public static Floor chooseFloor(MerlinData md, UnitDouble z)
    {
        if(!md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR)) {
            return md.activeFloor();
        }

        // snap z to the floor spacing relative to the base floor
        Floor[] surrFloors = md.floors.getSurroundingFloors(z);
        // z is snapped to the spacing grid of MIN_AUTO_FLOOR_DIST before any floor is chosen or
        // created.
        z = calcFloorLoc(md, surrFloors, z);

        // initial hack to set floor to first item added
        if(isEmptyModel(md)) {
            // When the model holds exactly one object and the active floor is still at zero, that
            // floor is moved to the snapped z instead of a new floor being created; the undo entry
            // restores WORKING_Z.
            Undo.insertUndoEntry_propRestore(md, Arrays.asList(md.floors.getActive()), Floor.WORKING_Z);
            md.floors.getActive().setWorkingZ(z);
            return md.floors.getActive();
        }

        if(shouldCreateNewFloor(md, z, surrFloors)) {
            return NewFloor.createFloor(md, z, false, false);
        }

        // Reached when AUTO_CREATE_FLOOR is off or a floor lies within the minimum distance.
        return findFloor(surrFloors);
    }

    // test if md has exactly one IMerlinObj, and it is placed at zero
    // intended for auto-leveling floors
    private static boolean isEmptyModel(MerlinData md)
    {
        // Counts every IMerlinObj below md.floors, so floors and groups count toward the total as
        // well.
        return hasExactlyOneDescendent(md.floors, IMerlinObj.class) &&
               md.floors.getActive().getWorkingZ().equals(new UnitDouble(0.0, SI.METER));
    }

    private static boolean hasExactlyOneDescendent(Composite<?> c, Class<?> type)
    {
        // get iterator
        Iterator<?> it = c.getDeepMembers(type).iterator();
        // check if has at least one
        if(!it.hasNext()) {
            return false;
        }
        // get the first object
        it.next();
        // check if only one member
        return !it.hasNext();
    }

    // test if the best-match floor should be created
    private static boolean shouldCreateNewFloor(MerlinData md, UnitDouble z, Floor[] surrFloors)
    {
        // if "auto-create floor" option is set, check if a new floor needs to be created
        if(md.floorSortOptions.get(FloorSort.AUTO_CREATE_FLOOR)) {
            // surrFloors[0] is the floor below z; without one a floor is always created.
            if(surrFloors[0] == null) {
                // if no floor lies below z, create a new one
                return true;
            }

            // if z is too good of a match to an existing floor, don't create new floor
            // otherwise, create a new floor
            double minDist = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
            for(Floor floor: surrFloors) {
                if(floor == null) {
                    continue;
                }
                double dist = floor.getWorkingZ().diff(z).getValue(Geometry.LENGTH_UNIT);
                // A floor closer than MIN_AUTO_FLOOR_DIST, within 1e-6, blocks creation. Only the
                // surrounding floors are checked.
                if(theUtil.lt(dist, minDist, 1e-06)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private static UnitDouble calcFloorLoc(MerlinData md, Floor[] surrFloors, UnitDouble zud)
    {
        // Relies on findFloor returning a non-null floor; if both surrounding entries are null
        // this dereference fails.
        Floor baseFloor = findFloor(surrFloors);
        double z = zud.getValue(Geometry.LENGTH_UNIT);
        double baseZ = baseFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);

        // compute ordinate of z relative to baseZ
        double dist = z - baseZ;
        double minDist = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
        // With baseZ 3, minDist 3 and z 7.5, div is 1.5 and the result is 6. With z 8.9999999, the
        // ceiling 9 matches within 1e-6 and is used, so rounding noise does not drop a level.
        // Negative dist snaps downward the same way.
        double div = dist / minDist;

        // if z is within threshold distance of the ceiling, use ceiling
        double v2 = baseZ + minDist * Math.ceil(div);
        if(theUtil.eq(z, v2, 1e-06)) {
            return new UnitDouble(v2, Geometry.LENGTH_UNIT);
        } else {
            // otherwise, use the floor
            double v1 = baseZ + minDist * Math.floor(div);
            return new UnitDouble(v1, Geometry.LENGTH_UNIT);
        }
    }

    // get the floor that z corresponds to
    // floor should already exist, as we're not going to automatically create one
    public static Floor findFloor(MerlinData md, UnitDouble z)
    {
        Floor[] surrFloors = md.floors.getSurroundingFloors(z);
        return findFloor(surrFloors);
    }

    // get the best-fitting floor from the list of surrounding floors
    private static Floor findFloor(Floor[] surrFloors)
    {
        // first, use nearest floor below component, if exists
        // otherwise fall back to the next available floor
        return surrFloors[0] != null ? surrFloors[0] : surrFloors[1];
    }

    public static Floor findFloor(MerlinData md, IEgressComp comp)
    {
        // if invalid geometry, return active floor
        AABox bounds = comp.getBounds();
        // Components without valid bounds go to the active floor.
        if(!bounds.isValid()) {
            return md.activeFloor();
        }

        // otherwise, return floor closest according to z
        return findFloor(md, new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
    }
}
