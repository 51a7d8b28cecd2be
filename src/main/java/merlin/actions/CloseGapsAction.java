/*
 * Menu action that closes narrow gaps in selected rooms by adding boundary edges across every
 * constriction no wider than a user-set tolerance, then splits rooms that came apart. A dialog
 * collects the tolerance and an optional minimum room area. The gap search runs as a long read
 * task with progress and changes no room. Under a write lock and a single undo step, each changed
 * room gets its new geometry and is separated into pieces, small split-off pieces are deleted, and
 * the remaining rooms are cleaned up. Both dialog values persist in instance fields between runs.
 */
package merlin.actions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class CloseGapsAction extends AMerlinOp implements IEventObserver {
	
	public static final UIHook UI_HOOK = new UIHook(
		new CloseGapsAction(),
		Intl.intl("Close Gaps...,-,Close small gaps in the room by adding boundary edges."));

	/**
	 * Gap tolerance remembered across runs of the dialog. It starts at 6 inches.
	 */
	private UnitDouble d_gapTol = new UnitDouble(6, NonSI.INCH);
	/**
	 * Area at or below which split-off pieces are deleted, or null when deletion is switched off.
	 * It defaults to the tolerance squared, 6 in × 6 in = 36 in².
	 */
	private UnitDouble d_minRoomArea = mulArea(d_gapTol, d_gapTol);
	
	public CloseGapsAction() {
		SelectionObserver.add(this, EgressRoom.class);
		// Sets the initial enabled state before any selection event arrives.
		update(null);
	}

	/**
	 * Rooms that disallow modification are dropped silently instead of failing the whole action.
	 */
	protected Set<EgressRoom> getValidRooms(final MerlinData md) {
		return theUtil.filter(md.selection.getDeepSelected(EgressRoom.class), new Predicate<EgressRoom>() {
			@Override public boolean test(EgressRoom o) { return o.getModificationsAllowed(); }
		});
	}
	
	public void update(Events events) {
		setEnabled(MerlinApp.getApp().getData().selection.isExclusive(EgressRoom.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		MerlinUDF tolFld = new MerlinUDF(6);
		tolFld.setValueRange(UnitDoubleVR.above(0, SI.METER, false));
		tolFld.setValue(d_gapTol);
		final guiCheckBox keepLargeRoomsCB = new guiCheckBox(
			Intl.intl("Delete small, split-off rooms"),
			d_minRoomArea != null);
		final MerlinUDF minRoomAreaFld = new MerlinUDF(4);
		minRoomAreaFld.setValueRange(UnitDoubleVR.above(0, SIUS.unit(4), false));
		// If deletion was off last time, the field is reseeded from the current tolerance squared.
		minRoomAreaFld.setValue(d_minRoomArea == null ? mulArea(d_gapTol, d_gapTol) : d_minRoomArea);
		LinkStatus.link(keepLargeRoomsCB, minRoomAreaFld);
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Close Gaps"), 9);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(Intl.intl("Close gaps smaller than:"), tolFld);
		gb.addRow(keepLargeRoomsCB, 0);
		gb.addIdentRow(Intl.intl("Minimum room area:"), minRoomAreaFld);
		gb.finalizeRows();
		// Any dialog result other than 1 returns before the stored settings or the model change.
		if (dlg.doModal() != 1) return;
		d_gapTol = (UnitDouble) tolFld.getValue();
		d_minRoomArea = !keepLargeRoomsCB.isSelected() ? null : (UnitDouble) minRoomAreaFld.getValue();
		
		TaskProgress progress = new TaskProgress();
		// An empty Optional means the task did not finish, so nothing is written.
		Optional<Nullable<Map<EgressRoom, Model>>> optNewRoomGeom = execLongReadTaskNoThrowOpt(
			app.getMainFrame(), md,
			Intl.intl("Closing Gaps"),
			progress,
			() -> {
				Map<EgressRoom, Model> result = new LinkedIdentityHashMap<>();
				Set<EgressRoom> rooms = getValidRooms(md);
				try (SplitProgress sprog = progress.split(rooms.size())) {
					for (EgressRoom closingRoom: rooms) {
						// Checking before each room lets a cancel stop the loop between rooms.
						sprog.check();
						Model model = closingRoom.getModel();
						Model closedModel = closeGaps(sprog, model, d_gapTol.getValue(Geometry.LENGTH_UNIT));
						// Identity comparison works because closeGaps returns its input instance
						// when it adds no edge, so unchanged rooms are left out of the map.
						if (closedModel != model) result.put(closingRoom, closedModel);
						sprog.incrementParent();
					}
				}
				return result;
			});
		if (!optNewRoomGeom.isPresent()) return;
		Map<EgressRoom, Model> newRoomGeom = optNewRoomGeom.get().val;
		
		try (final MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Close Gaps"));
			for (Map.Entry<EgressRoom, Model> entry: newRoomGeom.entrySet()) {
				EgressRoom room = entry.getKey();
				Model newModel = entry.getValue();
				// The undo entry must be recorded before setGeom so that undo restores the old
				// geometry.
				Undo.insertUndoEntry_restore(md, room);
				room.setGeom(new EgressModelGeom(newModel));
			}
			Set<EgressRoom> toClean = new LinkedIdentityHashSet<>();
			// The result maps each changed room to the rooms it became, and rooms needing cleanup
			// are reported through toClean::add.
			Map<EgressRoom, List<EgressRoom>> splitRooms = SeparateGeom.separate(md, newRoomGeom.keySet(), toClean::add);
			if (d_minRoomArea != null) {
				Set<EgressRoom> toDelete = new LinkedIdentityHashSet<>();
				for (Map.Entry<EgressRoom, List<EgressRoom>> entry: splitRooms.entrySet()) {
					// A room that stayed in one piece is never deleted here, however small it is.
					if (entry.getValue().size() <= 1) continue;
					for (EgressRoom room: entry.getValue()) {
						UnitDouble area = room.getArea();
						// The test uses <= 0, so a piece whose area exactly equals the minimum is
						// also deleted.
						if (area.compareTo(d_minRoomArea) <= 0) toDelete.add(room);
					}
				}
				if (!toDelete.isEmpty()) {
					// Deleted rooms are dropped from the cleanup set so cleanup only touches
					// surviving rooms.
					toClean.removeAll(toDelete);
					Delete.headlessDelete(md, toDelete, true);
				}
			}
			EgressRoom.cleanup(md, toClean);
			Undo.end(md);
		}
	}
	
	/**
	 * The result is in the first operand's unit squared, with the second converted into that unit
	 * first, e.g. 6 in × 0.5 ft gives 6 × 6 = 36 in².
	 */
	private static UnitDouble mulArea(UnitDouble first, UnitDouble second) {
		double value1 = first.getValueNoUnit();
		double value2 = second.getValue(first.getUnit());
		double result = value1 * value2;
		return new UnitDouble(result, first.getUnit().multiply(first.getUnit()));
	}
	
	public static Model closeGaps(ITaskProgress progress, Model model, double gapSize) {
		// Edges in group 1 count as boundary and all others as internal. Every edge may be split,
		// but only boundary edges are split targets.
		return closeGaps(progress, model, gapSize, new ModelConstrictor.IEdgeClassifier() {
			@Override public boolean isBoundary(Edge edge) { return edge.partOfGroup(1); }
			@Override public boolean isInternal(Edge edge) { return !edge.partOfGroup(1); }
			@Override public boolean canSplit(Edge edge) { return true; }
			@Override public boolean isSplitTarget(Edge edge) { return isBoundary(edge); }
		});
	}
	
	public static Model closeGaps(ITaskProgress progress, Model model, double gapSize, ModelConstrictor.IEdgeClassifier ecfr) {
		// A zero or negative gap size returns the input model unchanged.
		if (gapSize <= 0) return model;
		
		Model result = model;
		try {
			List<List<Point3d>> constEdges = ModelConstrictor.findConstrictionEdges(progress, model, ecfr, gapSize);
			for (List<Point3d> constEdge: constEdges) {
				for (int m = 0; m < constEdge.size() - 1; m++) {
					Point3d p1 = constEdge.get(m);
					Point3d p2 = constEdge.get(m+1);
					// The clone is made only on the first added edge, so the input model is never
					// mutated and callers can detect "no change" by identity.
					if (result == model) result = model.clone();
					// Each consecutive point pair becomes one group-1 edge, so a three-point
					// constriction adds two edges.
					result.addEdge(1, new LineSeg3D(p1, p2));
				}
			}
		} catch (Throwable t) {
			// Any failure in the search or the edge insertion discards all partial edits and
			// returns the original model, leaving the room as it was.
			t.printStackTrace();
			return model;
		}
		
		return result;
	}
	
}
