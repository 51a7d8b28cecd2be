package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Shows all the floors (e.g. after only the active one was shown).
 */
public class ShowAllFloors extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ShowAllFloors(), Intl.intl("Show All Floors,-,Show all floors"));

    public ShowAllFloors() {
        SelectionObserver.add(this, Floor.class);
        update(null);
    }

    private static Collection<Floor> getFloors(MerlinData md) {
        return md.floors.getMembers(Floor.class);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !Show.getChanging(md, getFloors(md), true).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Show All Floors"));
            Show.setVisible(md, getFloors(md), true);
            Undo.end(md);
        }
    }
}
