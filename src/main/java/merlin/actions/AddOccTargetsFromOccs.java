/*
 * Turns the selected occupants into occupant target objects, one per occupant, each carrying that
 * occupant's location point and initial orientation. The constructor registers for selection
 * changes, and update enables the action only while an occupant is selected. run first asks
 * whether to delete the source occupants and then builds the targets under a write lock.
 * getParentGroup rebuilds each occupant's group nesting as OccTargetComp groups, and one undo step
 * runs the pending deletion and adds the new top-level items to md.occTargets.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

public class AddOccTargetsFromOccs extends AMerlinOp implements IEventObserver{

    public static final UIHook UI_HOOK = new UIHook(
            new AddOccTargetsFromOccs(),
            Intl.intl("Create Occupant Targets...,-,Creates occupant target objects based on the selected occupants."));

    public AddOccTargetsFromOccs() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        Collection<EgressAgent> agents =
                MerlinApp.getApp().getData().selection.flatten(EgressAgent.class);
        setEnabled(!agents.isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // Cancel or closing the dialog falls to the default branch, which returns before anything
        // changes.
        final int selOpt = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                Intl.intl("Would you like to delete the selected occupants?"),
                Intl.intl("Delete selected occupants?"), JOptionPane.YES_NO_CANCEL_OPTION));
        final boolean delOccs;
        switch(selOpt) {
            case JOptionPane.YES_OPTION:
                delOccs = true;
                break;
            case JOptionPane.NO_OPTION:
                delOccs = false;
                break;
            default:
                return;
        }

        // A no-op default lets the call inside the undo step run unconditionally when no deletion
        // was prepared.
        Runnable delTask = ()->{};

        Collection<EgressAgent> agents = MerlinApp.getApp().getData().selection.flatten(EgressAgent.class);
        if( delOccs ) {
            // The deletion is only prepared here; its Runnable runs later between Undo.begin and
            // Undo.end with the additions. Any status other than CANCELLED or SUCCESS leaves
            // delTask as the no-op, so the occupants are kept.
            Pair<Deletion.DelStatus,Runnable> status = Delete.startUiDelete(app, md, agents, /*respectContext*/false);
            if(status.v1 == Deletion.DelStatus.CANCELLED) return;
            else if (status.v1 == Deletion.DelStatus.SUCCESS) delTask = status.v2;
        }

        try(MerlinData.WriteLock lock = md.lockWrite()){
            // Keys are compared by identity, so two distinct group objects that are equal by
            // equals still get separate target groups.
            Map<Object, OccTargetComp> groupMap = new IdentityHashMap<>();
            List<ICompElement> groups = new ArrayList<>();
            List<OccTarget> locs = new ArrayList<>();
            for(EgressAgent occ : agents) {
                UnitDouble orient = (UnitDouble)occ.toOccValue(OccProfile.PROP_INIT_ORIENT);
                OccTarget target = new OccTarget(String.format(
                        Intl.intl("OccTarget: %s"), occ.getName()));
                target.set(OccTarget.LOCATION, occ.getLocPoint());
                target.set(OccTarget.ORIENT, orient);

                // The code treats the last entry as the occupant itself, so path.length-2 is its
                // nearest enclosing group. A path of one entry or fewer puts the target at the top
                // level.
                Object[] path = md.hierarchy.getPath(occ, md.agents,false);
                if(path.length <= 1) {
                    locs.add(target);
                } else {
                    OccTargetComp parent = getParentGroup(groupMap,path, path.length-2, groups);
                    assert parent != null;
                    parent.add(target);
                }
            }

            // Loose targets are appended after the groups, so groups come first in the list that
            // is added.
            groups.addAll(locs);
            Undo.begin(Intl.intl("Add Occupant Targets"));
            delTask.run();
            AddObject.add(md, md.occTargets, groups);
            Undo.end(md);
        }
    }

    /**
     * Returns the target group for agentsPath[index], creating it and its missing ancestors on
     * first use. Example: for path [A, B, occ] and index 1, it creates B and recurses to index 0
     * to create A. Index -1 returns null, so A goes into roots and B is added to A. Later
     * occupants under B reuse the map entry.
     */
    private static OccTargetComp getParentGroup(Map<Object, OccTargetComp> groupMap, Object[] agentsPath, int index, List<? super OccTargetComp> roots ) {
        if(index < 0) return null;
        Object agentGroup = agentsPath[index];
        return groupMap.computeIfAbsent(agentGroup, (g) ->{
            // Path entries that are not IMerlinObj get the generic "Group" name.
            OccTargetComp lgroup = new OccTargetComp(g instanceof IMerlinObj ? MerlinUtil.getName((IMerlinObj) g) : Intl.intl("Group"));
            OccTargetComp parent = getParentGroup(groupMap, agentsPath, index-1, roots);
            if(parent == null) {
                roots.add(lgroup);
            } else {
                parent.add(lgroup);
            }
            return lgroup;
        });
    }
}
