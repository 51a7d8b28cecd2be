package merlin.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiFunction;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Replaces the selection by the objects connected to the selected ones: the occupants, occupant
 * targets or obstacles of the selected rooms, or the rooms of the selected obstacles.
 */
public class SelectConnectedObjs<SrcT> extends AMerlinOp implements IEventObserver {
    public static final UIHook ROOM_OCCS = new UIHook(
        new SelectConnectedObjs<>(IEgressOccupiable.class, Intl.intl("Select Occupants in Rooms"),
                                  (md, rooms) -> getOccupantsInNodes(md, rooms)),
        Intl.intl("Select Occupants in Rooms,-,Selects the occupants located in the selected rooms."));

    public static final UIHook ROOM_TARGETS = new UIHook(
        new SelectConnectedObjs<>(IEgressOccupiable.class, Intl.intl("Select Occupant Targets in Rooms"),
                                  (md, rooms) -> getOccTargetsInNodes(md, rooms)),
        Intl.intl("Select Occupant Targets in Rooms,-,Selects the occupant targets located in the selected rooms."));

    public static final UIHook ROOM_BLOCKAGES = new UIHook(
        new SelectConnectedObjs<>(IEgressOccupiable.class, Intl.intl("Select Obstacles in Rooms"),
                                  (md, rooms) -> getBlockagesInNodes(md, rooms)),
        Intl.intl("Select Obstacles in Rooms,-,Selects the obstacles that affect the selected rooms."));

    public static final UIHook BLOCKAGE_ROOMS = new UIHook(
        new SelectConnectedObjs<>(EgressBlockage.class, Intl.intl("Select Obstacle Rooms"),
                                  (md, blkgs) -> getBlockageRooms(blkgs)),
        Intl.intl("Select Obstacle Rooms,-,Selects the rooms affected by the selected obstacles."));

    private final Class<SrcT> d_srcType;
    private final String d_undoName;
    private final BiFunction<MerlinData, Collection<SrcT>, Set<?>> d_getConnected;

    public SelectConnectedObjs(Class<SrcT> srcType, String undoName,
                               BiFunction<MerlinData, Collection<SrcT>, Set<?>> getConnected) {
        d_srcType = srcType;
        d_undoName = undoName;
        d_getConnected = getConnected;
        SelectionObserver.add(this, srcType);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !md.selection.isDeepEmpty(d_srcType));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Set<?> connected;
        try (MerlinData.ReadLock lock = md.lockRead()) {
            connected = d_getConnected.apply(md, md.selection.getDeepSelected(d_srcType));
        }
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(d_undoName);
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(connected);
            Undo.end(md);
        }
    }

    /** @return the occupants located in the rooms (or stairs and ramps) */
    public static Set<EgressAgent> getOccupantsInNodes(MerlinData md, Collection<? extends IEgressOccupiable> nodes) {
        Set<EgressAgent> occs = new LinkedIdentityHashSet<>();
        for (IEgressOccupiable node : nodes)
            occs.addAll(node.getOccupants());
        return occs;
    }

    /** @return the occupant targets located in the rooms */
    public static Set<OccTarget> getOccTargetsInNodes(MerlinData md, Collection<? extends IEgressOccupiable> nodes) {
        Set<IEgressOccupiable> nodeSet = new LinkedIdentityHashSet<>(nodes);
        Set<OccTarget> targets = new LinkedIdentityHashSet<>();
        for (OccTarget target : md.occTargets.flatten(OccTarget.class)) {
            if (nodeSet.contains(target.getRoom()))
                targets.add(target);
        }
        return targets;
    }

    /** @return the obstacles connected to the rooms */
    public static Set<EgressBlockage> getBlockagesInNodes(MerlinData md, Collection<? extends IEgressOccupiable> nodes) {
        Set<IEgressOccupiable> nodeSet = new LinkedIdentityHashSet<>(nodes);
        Set<EgressBlockage> blkgs = new LinkedIdentityHashSet<>();
        for (EgressBlockage blkg : md.blockages.flatten(EgressBlockage.class)) {
            for (IEgressOccupiable room : blkg.getConnections(IEgressOccupiable.class)) {
                if (nodeSet.contains(room)) {
                    blkgs.add(blkg);
                    break;
                }
            }
        }
        return blkgs;
    }

    /** @return the rooms connected to the obstacles */
    public static Set<IEgressOccupiable> getBlockageRooms(Collection<? extends EgressBlockage> blkgs) {
        Set<IEgressOccupiable> rooms = new LinkedHashSet<>();
        for (EgressBlockage blkg : blkgs)
            rooms.addAll(blkg.getConnections(IEgressOccupiable.class));
        return rooms;
    }
}
