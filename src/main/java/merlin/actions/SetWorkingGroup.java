package merlin.actions;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/**
 * Sets the working group of a floor: the group new components drawn on the floor are added to.
 */
public class SetWorkingGroup {

    private SetWorkingGroup() {}

    /**
     * Makes the group the floor's working group, recording the change for undo (within an undo
     * step). A group that is not the floor nor inside it is not taken: the floor itself becomes
     * the working group then.
     *
     * @param md the model
     * @param floor the floor
     * @param group the group (null for the floor itself)
     * @return whether the working group changed
     */
    public static boolean setWorkingGroup(MerlinData md, Floor floor, GeomComposite<ICompElement> group) {
        if (floor == null)
            return false;
        if (group != null && group != floor && !md.hierarchy.isDescendent(floor, group))
            group = null;
        GeomComposite<ICompElement> newGroup = group != null ? group : floor;
        if (floor.getWorkingGeomGroup() == newGroup)
            return false;
        Undo.insertUndoEntry_propRestore(md, floor, Floor.WORKING_GROUP);
        floor.setWorkingGeomGroup(newGroup);
        return true;
    }
}
