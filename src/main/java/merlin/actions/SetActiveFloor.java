package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Makes the selected floor the active floor (where new objects are drawn).
 */
public class SetActiveFloor extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(),
        Intl.intl("Set Active Floor,-,Makes the selected floor the active floor."));

    public SetActiveFloor() {
        SelectionObserver.add(this, Floor.class);
        update(null);
    }

    private static Floor getFloor(MerlinData md) {
        if (!md.selection.isSingleExclusive(Floor.class))
            return null;
        return md.selection.getSelected(Floor.class).iterator().next();
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        Floor floor = md != null ? getFloor(md) : null;
        setEnabled(floor != null && floor != md.floors.getActive());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Floor floor = getFloor(md);
        if (floor == null)
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Set Active Floor"));
            setActiveFloor(md, floor);
            Undo.end(md);
        }
    }

    /** Makes the floor active, recording the change for undo (within an undo step). */
    public static void setActiveFloor(MerlinData md, Floor floor) {
        Floor old = md.floors.getActive();
        if (old == floor)
            return;
        Undo.insertEntry(md, new Undo.CustomOp(() -> md.floors.setActive(old), () -> md.floors.setActive(floor)));
        md.floors.setActive(floor);
    }
}
