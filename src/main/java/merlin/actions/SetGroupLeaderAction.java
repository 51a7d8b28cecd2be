package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Makes the selected occupant the leader of its movement group.
 */
public class SetGroupLeaderAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SetGroupLeaderAction(),
        Intl.intl("Set as Group Leader,-,Makes the selected occupant the leader of its movement group."));

    public SetGroupLeaderAction() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    /** @return the selected occupant's group, if exactly one occupant is selected and it has one */
    private static OccGroupObj getGroup(MerlinData md, EgressAgent agent) {
        for (Proxy<?> proxy : md.proxies.getProxies(agent)) {
            if (md.hierarchy.getParent(proxy) instanceof OccGroupObj group)
                return group;
        }
        return null;
    }

    private static EgressAgent getAgent(MerlinData md) {
        if (!md.selection.isSingleExclusive(EgressAgent.class))
            return null;
        return md.selection.getSelected(EgressAgent.class).iterator().next();
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        EgressAgent agent = md != null ? getAgent(md) : null;
        OccGroupObj group = agent != null ? getGroup(md, agent) : null;
        setEnabled(group != null && group.getProperty(OccGroupObj.PROP_GROUP_LEADER) != agent);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        EgressAgent agent = getAgent(md);
        OccGroupObj group = agent != null ? getGroup(md, agent) : null;
        if (group == null)
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Set Group Leader"));
            Undo.insertUndoEntry_restore(md, group);
            group.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
            group.setProperty(OccGroupObj.PROP_GROUP_LEADER, agent);
            Undo.end(md);
        }
    }
}
