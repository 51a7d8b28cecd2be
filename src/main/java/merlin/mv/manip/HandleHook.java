/*
 * Connects handle-manipulation events from the handle manager to the model view's tool properties
 * panel and to undoable model edits. The constructor registers this object as a listener, so
 * handleChanged receives every event from that manager. When a modification starts, the panel's
 * current editor is saved and replaced by the handle manipulation panel. When it ends, the saved
 * editor is put back. A committed end queues a task that writes the new geometry into the source
 * object under a write lock inside an undo group, and a committed source removal queues a task
 * that deletes the source object.
 */
package merlin.mv.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.FloorSortActions;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.IPropEditor;
import merlin.gui.PropPanel;
import merlin.mv.ModelView;
import merlin.mv.gui.HandleManipPanel;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.manip.HandleEvent;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.manip.IHandleListener;
import thunderheadeng.scene3d.picking.PointConstraint;

public class HandleHook implements IHandleListener {
	private final ModelView d_mv;
	private final HandleMgr d_handleMgr;
	/**
	 * Holds the editor that was showing when the last modification began; end() puts it back. It
	 * is reassigned on every begin(), so begin and end must alternate.
	 */
	private IPropEditor d_nullPanel;
	private final HandleManipPanel d_handleManipPanel;
	
	public HandleHook(ModelView mv, HandleMgr handleMgr) {
		d_mv = mv;
		d_handleMgr = handleMgr;
		d_handleManipPanel = new HandleManipPanel(d_handleMgr, d_mv.getRenderComp());
		d_handleMgr.addListener(this);
	}
	
	public HandleMgr getManager() {return d_handleMgr;}
	
	@Override
	public void handleChanged(HandleEvent evt) {
		HandleEvent.Type type = evt.getType();
		switch (type) {
		case MOD_STARTED : 
			begin();
			break;
		case HANDLES_MODIFIED :
			updateHandles();
			break;
		case MOD_ENDED:
			// The previous editor is restored before the commit check, so it comes back whether or
			// not the change was committed; an uncommitted end applies nothing.
			end();
			if (evt.isCommitted())
				commit(d_handleMgr.getCurrentSourceObj(), evt.getNewNode());
			break;
		case SOURCE_REMOVED:
			if (evt.isCommitted())
				removeSource(d_handleMgr.getCurrentSourceObj(), evt.getNewNode());
			break;
		default:
		}
	}
	
	protected void updateHandles() {
		if (d_handleMgr.isModifying() && canManip())
			d_handleManipPanel.update();
	}
	
	protected void begin() {
		PropPanel toolPropsPanel = d_mv.getToolPropsPanel();
		d_nullPanel = toolPropsPanel.getEditor();
		if (canManip()) {
			d_handleManipPanel.update();
			toolPropsPanel.setEditor(d_handleManipPanel);
		}
	}
	
	/**
	 * Only point-constrained manipulations are excluded from the panel; a null constraint fails
	 * the instanceof test and counts as manipulable.
	 */
	private boolean canManip() {return !(d_handleMgr.getManipConstraint() instanceof PointConstraint);}
	
	protected void end() {
		PropPanel toolPropsPanel = d_mv.getToolPropsPanel();
		toolPropsPanel.setEditor(d_nullPanel);
	}
	
	protected void removeSource(IMutableGeomSrc src, IGeomNode newNode) {
		// These asserts state the preconditions: the new node is empty and the old geometry is
		// not. The instanceof guard below repeats the last assert, so with assertions off a source
		// that is not an IMerlinObj is ignored.
		assert newNode.isGeomEmpty(true);
		assert !src.getGeom().isGeomEmpty(true);
		assert src instanceof IMerlinObj;
		if (src instanceof IMerlinObj) {
			UIHook.run((Component)null, "ManipListener.removeSource", new RemoveTask((IMerlinObj)src, newNode), 0);
		}
	}
	
	protected void commit(IMutableGeomSrc src, IGeomNode newNode) {
		UIHook.run((Component)null, "ManipListener.commit", new CommitTask(src, newNode), 0);
	}
	
	private static class CommitTask extends AMerlinOp {
		private final IMutableGeomSrc d_src;
		private final IGeomNode d_newNode;
		public CommitTask(IMutableGeomSrc src, IGeomNode newNode) {
			d_src = src; d_newNode = newNode;
		}
		@Override
		public void run(MerlinApp app, MerlinData md) {
			// try-with-resources releases the write lock on every exit path, including exceptions
			// from the undo or geometry steps.
			try (WriteLock lock = md.lockWrite();) {
				Undo.begin(Intl.intl("Edit"));
				// Restorable sources get a restore entry holding their prior state; any other
				// source gets a break-chain entry instead.
				if (d_src instanceof IRestorable) {
					Undo.insertUndoEntry_restore(md, (IRestorable)d_src);
				} else {
					Undo.insertEntry_breakChain(md);
				}
				d_src.setGeom(d_newNode);
				// Collects the rooms reported through the subtract and separate callbacks, so they
				// can be cleaned up together in a single call at the end.
				List<EgressRoom> toClean = new ArrayList<>();
				if (d_src instanceof EgressRoom) {
					// Subtract and separate run after setGeom, so both operate on the new room
					// shape.
					SubtractAction.subtract(app, md, 0, toClean::add, (EgressRoom)d_src);
					SeparateGeom.separate(md, Arrays.asList((EgressRoom)d_src), toClean::add, (k,c)->{});
				}
				// Floor assignment is recomputed for the edited component so it follows the new
				// geometry.
				if (d_src instanceof IEgressComp)
					FloorSortActions.updateComponentFloors(md, Arrays.asList((IEgressComp)d_src));
				EgressRoom.cleanup(md, toClean);
				Undo.end(md);
			}
		}
	}
	
	private static class RemoveTask extends AMerlinOp {
		private final IMerlinObj d_src;
		public RemoveTask(IMerlinObj src, IGeomNode newNode) {
			d_src = src;
		}
		@Override
		public void run(MerlinApp app, MerlinData md) {
			try (WriteLock lock = md.lockWrite();) {
				// The object is wrapped in a one-element list.
				if (d_src instanceof IMerlinObj)
					Delete.uiDelete(app, md, List.of(d_src), true);
			}
		}
	}
}
