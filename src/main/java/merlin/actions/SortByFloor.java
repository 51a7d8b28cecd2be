package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Moves the selected rooms, doors, stairs and ramps into the floors matching their elevation
 * (keeping the groups they are in).
 */
public class SortByFloor extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SortByFloor(),
        Intl.intl("Sort by Floor,-,Moves the selected components into the floors that match their elevation."));

    public SortByFloor() {
        SelectionObserver.add(this, IEgressComp.class);
        update(null);
    }

    private static Collection<IEgressComp> getComps(MerlinData md) {
        return FloorSortActions.getSortableObjs(md, md.selection.getSelected(IMerlinObj.class));
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && md.floors.getMembers(Floor.class).size() > 1 && !getComps(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Sort by Floor"));
            FloorSortActions.resortComponents(md, getComps(md), md.floors.getMembers(Floor.class));
            Undo.end(md);
        }
    }
}
