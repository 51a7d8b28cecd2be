package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressConnectorState;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.value.ConstVariant;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Makes the doors of the selected rooms one-way, leading out of those rooms (doors between two
 * selected rooms are left as they are). Selected doors are limited to those; without selected
 * doors all doors of the selected rooms are changed.
 */
public class MakeDoorsOneway extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new MakeDoorsOneway(),
        Intl.intl("Make Doors One-Way Out,-,Makes the doors of the selected rooms one-way, leading out of the rooms."));

    public MakeDoorsOneway() {
        // Recomputes the enabled state whenever selected rooms or doors change; the call below
        // sets it before the first change.
        SelectionObserver.add(this, IEgressOccupiable.class, EgressDoor.class);
        update(null);
    }

    /** Each door to change with the room it must lead out of. */
    private record DoorOut(EgressDoor door, IEgressOccupiable room) {}

    private static List<DoorOut> getDoors(MerlinData md) {
        Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet<>(md.selection.getDeepSelected(IEgressOccupiable.class));
        Set<EgressDoor> selDoors = md.selection.getDeepSelected(EgressDoor.class);
        List<DoorOut> result = new ArrayList<>();
        if (rooms.isEmpty())
            return result;
        Set<EgressDoor> doors = new LinkedIdentityHashSet<>();
        // Selected doors only narrow the choice: a selected door that does not touch exactly one
        // selected room is still dropped below.
        if (!selDoors.isEmpty())
            doors.addAll(selDoors);
        else {
            for (EgressDoor door : md.floors.getDeepMembers(EgressDoor.class)) {
                if (rooms.contains(door.getRoom1()) || rooms.contains(door.getRoom2()))
                    doors.add(door);
            }
        }
        for (EgressDoor door : doors) {
            boolean in1 = rooms.contains(door.getRoom1()), in2 = rooms.contains(door.getRoom2());
            // Only doors with one side in the selection change; a door between two selected rooms,
            // or between two unselected ones, keeps its state.
            if (in1 != in2)
                result.add(new DoorOut(door, in1 ? door.getRoom1() : door.getRoom2()));
        }
        return result;
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // Enabled only when at least one door would change; run checks again because the selection
        // can change in between.
        setEnabled(md != null && !md.selection.isDeepEmpty(IEgressOccupiable.class) && !getDoors(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        List<DoorOut> doors = getDoors(md);
        if (doors.isEmpty())
            return;
        List<EgressDoor> changed = new ArrayList<>();
        for (DoorOut d : doors)
            changed.add(d.door());
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Make Doors One-Way"));
            // The old states of all the doors are recorded before any is set, so one undo restores
            // them together.
            Undo.insertUndoEntry_propRestore(md, changed, EgressDoor.STATE);
            for (DoorOut d : doors) {
                Vector2d dir = getOutDir(d.door(), d.room());
                // A door whose direction cannot be found keeps its state.
                if (dir != null)
                    d.door().setRawState(new ConstVariant<>(new EgressConnectorState(false, false, dir)));
            }
            Undo.end(md);
        }
    }

    /** @return the direction across the door pointing away from the room, or null if unknown */
    private static Vector2d getOutDir(EgressDoor door, IEgressOccupiable room) {
        Point3d doorCenter = door.getBounds().getCenter();
        Point3d roomCenter = room.getBounds().getCenter();
        // Only x and y are used. E.g. room center (0,0) and door center (5,2) give (5,2).
        Vector2d away = new Vector2d(doorCenter.x - roomCenter.x, doorCenter.y - roomCenter.y);
        LineSeg3D edge = door.getEdge1();
        // With no edge, or a door centered on the room's center, there is no away direction.
        if (edge == null || away.lengthSquared() == 0)
            return null;
        return EgressDoorDir.adjustForDoor(away, new LineSeg(edge.p1, edge.p2));
    }
}
