/*
 * Adds one occupant source for each selected egress component that passes
 * OccSourceObj.occsAllowedFilter. The action observes every data event, not just selection
 * changes, and is enabled while at least one such component is selected. run wraps addOccSources
 * in a write lock and an undo step. addOccSources is public and static, taking the data, the name
 * generator and the components as arguments.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.OccSourceBuilder;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class AddOccupantSourceAction extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new AddOccupantSourceAction(), Intl.intl("Add Occupant Source"));

    public AddOccupantSourceAction() {
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        INameGenerator nameGenerator = md.occSourceNameGen;

        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("New Occupants Source"));
            // Undo.end sits in finally, so the undo step is closed even when source creation
            // throws.
            try {
                addOccSources(md, nameGenerator, getComps(md.selection));
            } finally {
                Undo.end(md);
            }
        }
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();

        MerlinSelectionModel sel = data.selection;
        setEnabled(!getComps(sel).isEmpty());
    }

    private Collection<IEgressComp> getComps(MerlinSelectionModel sel) {
        return sel.flatten(IEgressComp.class, OccSourceObj.occsAllowedFilter());
    }

    public static void addOccSources(
            MerlinData md,
            INameGenerator nameGenerator,
            Collection<? extends IEgressComp> comps) {
        List<OccSourceObj> sources = new ArrayList<>(comps.size());
        for (IEgressComp comp : comps) {
            OccSourceObj obj = OccSourceBuilder.createOccSourceObj(md, null, comp, nameGenerator);
            sources.add(obj);
            // The generator advances after each creation, so with three components it is advanced
            // three times.
            nameGenerator.nextName();
        }

        // The insertion index equals the current member count, so the new sources are appended
        // after the existing ones.
        AddObject.add(md, md.occSources, md.occSources.getMembers().size(), sources);
    }
}
