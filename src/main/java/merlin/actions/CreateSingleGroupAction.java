package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Puts the selected occupants into one new movement group (taking them out of the groups they
 * were in).
 */
public class CreateSingleGroupAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new CreateSingleGroupAction(),
        Intl.intl("Create Movement Group,-,Puts the selected occupants into one new movement group."));

    public CreateSingleGroupAction() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // Enabled only when two or more occupants are selected, so a group of one is never
        // offered.
        setEnabled(md != null && md.selection.flatten(EgressAgent.class).size() > 1);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        List<EgressAgent> agents = new ArrayList<>(md.selection.flatten(EgressAgent.class));
        // The selection is checked again here because the action can run after the selection has
        // changed since the last update.
        if (agents.size() < 2)
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Create Movement Group"));
            // The current name is read before the generator advances, so the next group gets a
            // different name.
            String name = md.occGroupNameGen.getCurrentName();
            md.occGroupNameGen.nextName();
            OccGroupObj group = OccGroupObj.newGroup(name, agents, null, MerlinUtil.newRandomOccColor());
            addGroups(md, agents, List.of(group));
            Undo.end(md);
        }
    }

    /**
     * Takes the occupants out of their current movement groups and adds the groups, recording all
     * for undo (within an undo step); the new groups are selected.
     */
    public static void addGroups(MerlinData md, Collection<EgressAgent> agents, List<OccGroupObj> groups) {
        // Removal comes first, so each occupant ends up in the new group only, and its undo
        // entries come before those of the addition.
        removeFromGroups(md, agents);
        // Using the member count as the index appends the groups after the existing ones.
        AddObject.add(md, md.occGroups, md.occGroups.getMembers().size(), groups);
    }

    /** Takes the occupants out of the movement groups they are in, recording it for undo. */
    public static void removeFromGroups(MerlinData md, Collection<EgressAgent> agents) {
        for (EgressAgent agent : agents) {
            // Iterating a copy keeps the loop valid if removing a proxy changes the agent's proxy
            // list.
            for (Proxy<?> proxy : new ArrayList<>(md.proxies.getProxies(agent))) {
                if (md.hierarchy.getParent(proxy) instanceof OccGroupObj group) {
                    // Recorded before the removal, while the proxy still has its parent.
                    Undo.insertUndoEntry_insert(md, proxy);
                    group.remove(proxy);
                }
            }
        }
    }
}
