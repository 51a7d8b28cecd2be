package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.vecmath.Vector3d;

import common.data.IElevatorTimingModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.gui.NewElevatorDlg;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Makes an elevator of the selected room: on each floor within the chosen bounds, the room found
 * along the travel direction from it (over the same area) becomes a level of the elevator, and
 * the doors of those rooms become the elevator's doors.
 */
public class CreateElevator extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new CreateElevator(),
        Intl.intl("New Elevator...,-,Makes an elevator of the selected room and the rooms above and below it."));

    /** the timing model of the last elevator made, offered for the next one */
    private static IElevatorTimingModel s_lastTimingModel = IElevatorTimingModel.DEF_MODEL;

    public CreateElevator() {
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }

    /** @return the timing model of the last elevator made (the default before any) */
    public static IElevatorTimingModel getLastTimingModel() {
        return s_lastTimingModel;
    }

    private static EgressRoom getBaseRoom(MerlinData md) {
        // Exactly one room must be selected, and a room that already belongs to an elevator cannot
        // be the base of another.
        if (!md.selection.isSingleExclusive(EgressRoom.class))
            return null;
        EgressRoom room = md.selection.getSelected(EgressRoom.class).iterator().next();
        return room instanceof ElevatorRoom ? null : room;
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && getBaseRoom(md) != null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        EgressRoom base = getBaseRoom(md);
        if (base == null)
            return;
        NewElevatorDlg dlg = new NewElevatorDlg(app.getActiveFrame(), md);
        // The default name counts past the existing elevators: with three present, the number is
        // formatted as 04.
        dlg.load(md, String.format(Intl.intl("Elevator%02d"), md.elevators.getDeepMembers(Elevator.class).size() + 1), base);
        // Any result other than 1 counts as cancelled.
        if (dlg.doModal() != 1)
            return;
        if (create(md, dlg, base) == null)
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                Intl.intl("An elevator needs rooms on at least two floors along its travel direction."),
                Intl.intl("New Elevator"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Makes the elevator the dialog describes of the base room (unless the dialog names another),
     * within an undo step, and selects it.
     *
     * @return the elevator, or null when the rooms along the travel direction are on fewer than
     *         two floors
     */
    public static Elevator create(MerlinData md, NewElevatorDlg dlg, EgressRoom base) {
        // The dialog may name another base room; the selected room is the fallback.
        EgressRoom baseRoom = dlg.getBaseRoom() != null ? dlg.getBaseRoom() : base;

        Map<Floor, EgressRoom> levels = findLevels(md, baseRoom, dlg.getTravelDir(), dlg.getFloorBounds());
        // Returns before the lock is taken, so no undo step is opened for a failed attempt.
        if (levels.size() < 2)
            return null;
        // Set only when an elevator will be made, so a failed attempt keeps the previous model.
        s_lastTimingModel = dlg.getTimingModel();

        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("New Elevator"));
            Elevator elevator = new Elevator(dlg.getName(), dlg.getElevatorType());
            elevator.setTimingModel(dlg.getTimingModel());
            UnitDouble openClose = dlg.getOpenCloseTime();
            // The open/close time is split evenly between the two door delays: 4 s gives 2 s each.
            UnitDouble half = new UnitDouble(openClose.getValue(SI.SECOND) * 0.5, SI.SECOND);
            elevator.setDoorDelays(half, half);
            elevator.setCallDistance(dlg.getCallDistance());
            elevator.setNominalLoad(dlg.getNominalLoad());
            elevator.setDoubleDeck(dlg.isDoubleDeck());

            ElevatorRoom discharge = null;
            List<ICompElement> replaced = new ArrayList<>();
            for (Map.Entry<Floor, EgressRoom> level : levels.entrySet()) {
                EgressRoom room = level.getValue();
                List<ElevatorDoor> doors = new ArrayList<>();
                for (EgressDoor door : getDoors(md, room)) {
                    // Each new elevator door keeps the room on the far side, and the old door is
                    // queued for removal.
                    IEgressOccupiable other = door.getRoom1() == room ? door.getRoom2() : door.getRoom1();
                    doors.add(new ElevatorDoor(door.getName(), false, other, null, door.getEdge1(), door.getEdge2(),
                                               door.getBoundary()));
                    replaced.add(door);
                }
                ElevatorRoom eroom = new ElevatorRoom(room, doors);
                elevator.add(eroom);
                replaced.add(room);
                // If the bounds exclude the base floor, the base room is not a level, discharge
                // stays null and setDischargeRoom is not called.
                if (room == baseRoom)
                    discharge = eroom;
            }
            if (discharge != null)
                elevator.setDischargeRoom(discharge);
            // the car waits at the discharge level at the start
            elevator.setInitRoom(elevator.getDischargeRoom());

            // the rooms and doors are now the elevator's
            for (ICompElement obj : replaced) {
                // Each object is recorded just before it is removed, so undo puts it back into its
                // old parent.
                if (md.hierarchy.getParent(obj) instanceof Composite<?> parent) {
                    Undo.insertUndoEntry_insert(md, obj);
                    parent.remove(obj);
                }
            }
            // Recorded before the elevator is added, so undo removes it.
            Undo.insertUndoEntry_delete(md, md.elevators, elevator);
            md.elevators.add(elevator);
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(elevator);
            Undo.end(md);
            return elevator;
        }
    }

    /** @return the doors connected to the room */
    private static Collection<EgressDoor> getDoors(MerlinData md, EgressRoom room) {
        Collection<EgressDoor> doors = new LinkedIdentityHashSet<>();
        for (EgressDoor door : md.floors.getDeepMembers(EgressDoor.class)) {
            // Doors that already belong to elevators are skipped. Every floor is searched deeply,
            // however the door is nested.
            if (!(door instanceof ElevatorDoor) && (door.getRoom1() == room || door.getRoom2() == room))
                doors.add(door);
        }
        return doors;
    }

    /**
     * @return for each floor within the bounds (null for open), in order of elevation, the room of
     *         that floor the elevator stops at: the base room on its own floor, elsewhere the room
     *         overlapping most with the base room's footprint moved along the travel direction
     */
    private static Map<Floor, EgressRoom> findLevels(MerlinData md, EgressRoom base, Vector3d travelDir, Floor[] bounds) {
        // A null bound leaves that side open. The 1e-6 tolerance keeps floors that sit exactly at
        // a bound despite rounding.
        double zmin = bounds[0] != null ? bounds[0].getWorkingZ().getValue(Geometry.LENGTH_UNIT) : Double.NEGATIVE_INFINITY;
        double zmax = bounds[1] != null ? bounds[1].getWorkingZ().getValue(Geometry.LENGTH_UNIT) : Double.POSITIVE_INFINITY;
        Floor baseFloor = ElevatorUtil.getFloor(md, base);
        AABox baseBox = base.getBounds();
        double baseZ = baseFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
        Map<Floor, EgressRoom> levels = new LinkedHashMap<>();
        // Only direct Floor members are visited, and the LinkedHashMap keeps their order in the
        // result.
        for (Floor floor : md.floors.getMembers(Floor.class)) {
            double z = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
            if (z < zmin - 1e-6 || z > zmax + 1e-6)
                continue;
            if (floor == baseFloor) {
                levels.put(floor, base);
                continue;
            }
            // the footprint moved along the travel direction to this floor's height
            double t = Math.abs(travelDir.z) > 1e-9 ? (z - baseZ) / travelDir.z : 0;
            double dx = travelDir.x * t, dy = travelDir.y * t;
            EgressRoom best = null;
            // Starting at 0 means a room must overlap by a positive area. With a 4×4 base, at
            // least 8 of overlap is required below.
            double bestOverlap = 0;
            for (EgressRoom room : floor.getDeepMembers(EgressRoom.class)) {
                if (room instanceof ElevatorRoom)
                    continue;
                AABox box = room.getBounds();
                // Plan-view overlap of the shifted base box with the room's box; z is ignored.
                // Example: base x 0..4 shifted by 1 is 1..5, and a room at 2..6 gives ox = 3.
                double ox = Math.min(box.getMaxX(), baseBox.getMaxX() + dx) - Math.max(box.getMinX(), baseBox.getMinX() + dx);
                double oy = Math.min(box.getMaxY(), baseBox.getMaxY() + dy) - Math.max(box.getMinY(), baseBox.getMinY() + dy);
                // A non-positive extent means no overlap, so rooms that merely touch never count.
                double overlap = ox > 0 && oy > 0 ? ox * oy : 0;
                // The strict comparison means a tie keeps the room found first.
                if (overlap > bestOverlap) {
                    bestOverlap = overlap;
                    best = room;
                }
            }
            // at least half of the base room's footprint must be covered
            if (best != null && bestOverlap >= 0.5 * baseBox.getWidth() * baseBox.getDepth())
                levels.put(floor, best);
        }
        return levels;
    }
}
