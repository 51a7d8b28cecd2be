package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.StrTagsField;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	/**
	 * A bridge between an editor control and a property of the selected objects. bind() attaches
	 * the selection, commit() writes pending edits, and release() drops the selection.
	 */
	public interface IPropConnection extends IEventObserver {
		void bind(Collection<ICompElement> objs);
		
		void release();
		
		void commit();
	}
	
	private static class DoorSect1 extends EditorPanel {
		public DoorSect1() {
			// ---- Width ----
			guiUnitDoubleField fldWid = new MerlinUDF(6);
			IPropConnection connWid = new UDPropConnection(new DoorWidthProp(EgressDoor.WIDTH), fldWid);
			addConnection(connWid);
			
			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			
			gb.rowSpace = 2;
			gb.addRow(lblOverride(this, Intl.intl("Width:"), EgressDoor.WIDTH.desc, EgressDoor.WIDTH), fldWid, 0, 1.0);
			
			// ---- Flowrate ----
			addFlowrate(DoorSect1.this, gb);

			addConnectorState(this, gb);
			
			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
		
		private static final long serialVersionUID = -7130843676944061083L;
	}
	
	private static class DoorSect2 extends EditorPanel {
		public DoorSect2() {
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl(Intl.intl("Wait Time"), 1);
			addConnection(new CurveConn<>(EgressDoor.WAIT_TIME, delayPnl));

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			
			gb.rowSpace = 2;
			gb.addRow(lblOverride(this, EgressDoor.WAIT_TIME), delayPnl);
			
			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}

		private static final long serialVersionUID = -4387473523708437562L;
	}
	
	private static class DoorWidthProp extends CompElementActions.DefProp<UnitDouble> {
		public DoorWidthProp(Object prop) {
			super(prop);
		}
		
		
		@Override
		protected void saveState(MerlinData md, Object prop,
				Collection<? extends ICompElement> objs, UnitDouble newVal) {
			
			// Only the objects that define the property locally are recorded for undo, and only
			// those that are IRestorable, so undo brings back the state those objects had before
			// the change.
			List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
		}
	}

	
	private static class FloorSect extends EditorPanel {

		public FloorSect() {
			MerlinUDF workingZFld = new MerlinUDF(0);
			MerlinUDF zminFld = new MerlinUDF(0);
			// A Floor.CURR_FLOOR value is shown as the CURR_FLOOR label and not as a number; the
			// zmax field below does the same for NEXT_FLOOR.
			zminFld.aliasValue(Floor.CURR_FLOOR, new String[] {Intl.intl("CURR_FLOOR"),""});
			MerlinUDF zmaxFld = new MerlinUDF(0);
			zmaxFld.aliasValue(Floor.NEXT_FLOOR, new String[] {Intl.intl("NEXT_FLOOR"),""});

			addConnection(new UDPropConnection(new CompElementActions.DefProp<UnitDouble>(Floor.WORKING_Z), workingZFld));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<UnitDouble>(Floor.ZMIN_FILTER), zminFld));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<UnitDouble>(Floor.ZMAX_FILTER), zmaxFld));
		
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			
			gb.addRow(Floor.WORKING_Z.getNameWithColon(), workingZFld, 1.0, 0);
			gb.addRow(Floor.ZMIN_FILTER.getNameWithColon(), zminFld, 1.0, 0);
			gb.addRow(Floor.ZMAX_FILTER.getNameWithColon(), zmaxFld, 1.0, 0);
		}

		private static final long serialVersionUID = 5269600870831455532L;
	}
	
	private static class GenerateModelSect extends EditorPanel {
		
		public GenerateModelSect(boolean global) {
			JButton btn;
			if (global) btn = new JButton(GenerateModelFromBIM.UI_HOOK_GLOBAL);
			else btn = new JButton(GenerateModelFromBIM.UI_HOOK_CONTEXT);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(btn, 1.0, 0);
		}

		private static final long serialVersionUID = -4666497424727293639L;
	}
	
	private static class OccCountSect extends EditorPanel {

		public OccCountSect(MerlinData md) {
			d_md = md;
			occCountFld = new guiIntField(0);
			occCountFld.setEditable(false);
			
			// This is a read-only display: set() does nothing and the field cannot be edited, so
			// the count only changes when the bound selection changes.
			addConnection(new IntPropConn(new CompElementActions.IObjectProp<ICompElement, Integer>() {

				@Override
				public Object get(MerlinData md,
						Collection<? extends ICompElement> objs) {
					return numEgressAgents(objs);
				}


				@Override
				public void set(MerlinData md,
						Collection<? extends ICompElement> objs, Integer newVal) {
					// Do Nothing
				}


				@Override
				public Collection<? extends ICompElement> filterObjs(
						Collection<? extends ICompElement> objs) {
					return objs;
				}
				
			}, occCountFld));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			
			gb.addRow(Intl.intl("Occupant Count: "));
			gb.addRow(occCountFld, 1.0);
		}
		
		/**
		 * Count the number of Egress Objects that fall within our definition of a simulation occupant
		 */
		public int numEgressAgents(Collection<? extends ICompElement> iCompElements) {
			int result = 0;
			for (ICompElement iCompElement:iCompElements){
				if (iCompElement instanceof EgressAgent) {
					result++;
				} else if (iCompElement instanceof OccSourceObj) {
					result += countOccupants(d_md, (OccSourceObj)iCompElement);
				} else if (iCompElement instanceof Composite) {
					result += numEgressAgents(((Composite) iCompElement).getMembers());
				}
			}
			return result;
		}

		private final MerlinData d_md;

		private final guiIntField occCountFld;
		
		private static final long serialVersionUID = 554407319421097453L;
		
	}
	
	/**
	 * Asks the source's flow-rate function for the most occupants it can produce, given the
	 * source's seed and the run time limit set in the simulation parameters.
	 */
	private static int countOccupants(MerlinData md, OccSourceObj source) {
		Function1dProp fprop = OccSourceObj.PROP_FLOW_RATE;
		IFunction1d fr = source.get(fprop);
		return fr.getMaxNumOccs(source.getSeed(), md.simParams.get(SimParams.RUNTIME_MAX)); 
	}
	
	private static class CountSect<T> extends EditorPanel {

		public CountSect(MerlinData md, String label, Class<T> type) {
			d_type = type;
			occCountFld = new guiIntField(0);
			occCountFld.setEditable(false);
			
			addConnection(new IntPropConn(new CompElementActions.IObjectProp<ICompElement, Integer>() {

				@Override
				public Object get(MerlinData md,
						Collection<? extends ICompElement> objs) {
					return getNumObjs(objs);
				}
				
				@Override
				public void set(MerlinData md,
						Collection<? extends ICompElement> objs, Integer newVal) {
					// Do Nothing
				}
				
				@Override
				public Collection<? extends ICompElement> filterObjs(
						Collection<? extends ICompElement> objs) {
					return objs;
				}				
			}, occCountFld));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			
			gb.addRow(label);
			gb.addRow(occCountFld, 1.0);
		}

		/**
		 * Counts the elements of type d_type after flattening the selection, so matching objects
		 * inside composites are counted as well.
		 */
		public int getNumObjs(Collection<? extends ICompElement> objs) {
			return MerlinUtil.flatten(objs, d_type).size();
		}

		private final Class<T> d_type;

		private final guiIntField occCountFld;
		
		private static final long serialVersionUID = 554407319421097453L;
		
	}

	
	private static class CorridorSect extends EditorPanel {
		public CorridorSect() {
			// ---- Width ----
			guiUnitDoubleField fldWidth = new MerlinUDF(6);
			IPropConnection connWidth = new UDPropConnection(new CorridorDoorWidthProp(), fldWidth);
			addConnection(connWidth);
			
			// ---- Top Door ----
			CorridorDoorAction topDoorAction = new CorridorDoorAction(this, Intl.intl("Top Door Properties"),
					EgressCorridor.TOP_DOOR);
			HTMLBtn topDoorBtn = new HTMLBtn(Intl.intl("Edit")); 
			topDoorBtn.addActionListener(topDoorAction);
			addConnection(topDoorAction);
			
			// ---- Bottom Door ----
			CorridorDoorAction bottomDoorAction = new CorridorDoorAction(this, Intl.intl("Bottom Door Properties"),
					EgressCorridor.BOTTOM_DOOR);
			HTMLBtn bottomDoorBtn = new HTMLBtn(Intl.intl("Edit")); 
			bottomDoorBtn.addActionListener(bottomDoorAction);
			addConnection(bottomDoorAction);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
		
			gb.addRow(lblOverride(this, Intl.intl("Width:"), EgressCorridor.WIDTH.desc, EgressCorridor.WIDTH), fldWidth);
			gb.addRow(lblOverride(this, EgressCorridor.TOP_DOOR), topDoorBtn, 0);
			gb.addRow(lblOverride(this, EgressCorridor.BOTTOM_DOOR), bottomDoorBtn, 0);
	}

	private static final long serialVersionUID = 4575635054810992752L;
}
	
	private static class CorridorDoorWidthProp extends CompElementActions.DefProp<UnitDouble> {
		public CorridorDoorWidthProp() {
			super(EgressCorridor.WIDTH);
		}
		
		
		@Override
		protected void saveState(MerlinData md, Object prop,
				Collection<? extends ICompElement> objs, UnitDouble newVal) {
			List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
		}
	}
	
	/**
	 * Opens a dialog that edits one door of each selected corridor. It holds the selection between
	 * bind() and release(), and commit() does nothing because all writes happen when the dialog is
	 * accepted.
	 */
	private static class CorridorDoorAction implements IPropConnection, ActionListener {

		public CorridorDoorAction(Component parent, String dlgTitle, Object doorProp) {
			d_parent = parent;
			d_dlgTitle = dlgTitle;
			d_doorProp = doorProp;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A click before bind() or after release() opens nothing, since no objects are bound.
			if(d_objs == null) return;
			
			CorridorDoorPnl pnl = new CorridorDoorPnl(d_doorProp);
			pnl.bind(d_objs);
			
			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), d_dlgTitle, 9);
			guiPanel mainPanel = dlg.getDialogPane();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(pnl);

			// Only a result of 1 from the dialog applies the edits; any other result drops the
			// cloned doors untouched.
			if (dlg.doModal() == 1) {
				AMerlinOp op = new AMerlinOp() {
					
					@Override
					public void run(MerlinApp app, MerlinData md) {
						Undo.begin(Intl.intl("Edit Door"));
						// The write lock is held only for the save itself, and try-with-resources
						// frees it even if the save throws.
						try (MerlinData.WriteLock lock = md.lockWrite()) {
							pnl.save(md, d_objs);
						}
						Undo.end(md);
					}
				};
				
				// The write is queued to run after the current event finishes, so the modal dialog
				// is fully closed before the model is locked and changed.
				SwingUtilities.invokeLater(() -> { 
					UIHook.run(UIHook.getComponent(e), "SelectionEditorPane.CorridorDoorAction.actionPerformed", op,
							16); 
				});
			}
			
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#bind(java.util.Collection)
		 */
		@Override
		public void bind(Collection<ICompElement> objs) {
			d_objs = objs;
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#commit()
		 */
		@Override
		public void commit() {
		}

		/* (non-Javadoc)
		 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#release()
		 */
		@Override
		public void release() {
			d_objs = null;
		}

		/* (non-Javadoc)
		 * @see thunderheadeng.util.IEventObserver#update(thunderheadeng.util.Events)
		 */
		@Override
		public void update(Events events) {
			
		}

		private final String d_dlgTitle;
		private final Object d_doorProp;
		private final Component d_parent;
		private Collection<ICompElement> d_objs;
	}
	
	/**
	 * Edits one door (top or bottom) across the selected corridors by working on clones, then
	 * writes them back in save().
	 */
	private static class CorridorDoorPnl extends EditorPanel {
		public CorridorDoorPnl(Object doorProp) {
			d_doorProp = doorProp;
			
			// ---- Top Width ----
			guiUnitDoubleField fldTopWid = new MerlinUDF(6);
			// A DOOR_STAIR_WIDTH value is shown as the STAIR_WIDTH label and not as a number.
			fldTopWid.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[] { Intl.intl("STAIR_WIDTH") });
			IPropConnection connTopWid = new UDPropConnection(new CompElementActions.DefProp<UnitDouble>(
					EgressCorridor.DoorInfo.WIDTH), fldTopWid);
			addConnection(connTopWid);
			
			GridBagHelper gb = new GridBagHelper(this);
			
			// ==== Top Info ====
			gb.addRow(EgressCorridor.DoorInfo.WIDTH.getNameWithColon(), fldTopWid, 0, 1.0);
			
			// ---- Flowrate ----
			addFlowrate(CorridorDoorPnl.this, gb);

			addCorridorDoorState(this, gb);
			
			gb.finalizeRows();
		}


		@Override
		public void bind(Collection<ICompElement> objs) {
			d_boundDoors = new ArrayList<>();
			for(EgressCorridor corr:theUtil.filter(objs, EgressCorridor.class)) {
				// Each corridor is cloned before its door info is taken, so edits made in the
				// dialog touch only the copies; the real corridors change only when save() runs
				// after the dialog is accepted.
				corr = (EgressCorridor)corr.clone();	// Clone here s/t we don't mess with the original
				
				EgressCorridor.DoorInfo di = d_doorProp == EgressCorridor.TOP_DOOR ? corr.getTopDoor() : corr.getBottomDoor();
				d_boundDoors.add(di);
			}
			super.bind(d_boundDoors);	
		}
		
		public void save(MerlinData md, Collection<ICompElement> objs) {
			if (d_boundDoors == null) return;
			
			Collection<EgressCorridor> corridors = theUtil.filter(objs, EgressCorridor.class);
			// The undo entry is recorded before any door property is overwritten, so it captures
			// the values from before this edit.
			Undo.insertUndoEntry_propRestore(md, corridors, d_doorProp);
			
			// The copies are matched to corridors by position, which relies on the same selection
			// being passed to bind() and save() and on theUtil.filter returning the corridors in
			// the same order both times.
			assert corridors.size() == d_boundDoors.size();
			int ix = 0;
			for(EgressCorridor corr:corridors) {
				corr.setProperty(d_doorProp, d_boundDoors.get(ix++));
			}
		}
		
		@Override
		public void release() {
			super.release();
			d_boundDoors = null;
		}
		
		/* ==== Members ==== */
		private final Object d_doorProp;
		private List<ICompElement> d_boundDoors;

		/* ==== Constants ==== */
		private static final long serialVersionUID = 2279557250990357514L;
	}
	
	private static class CorridorExtraPnl1 extends EditorPanel {

		public CorridorExtraPnl1() {
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			
			addRefugeCheckbox(this, gb, IEgressComp.REFUGE_AREA, PredefTags.SAFE.name);
			
			addSpeedModifier(this, gb);
	
			addCapacityEditor(this, gb);
		}

		
		private static final long serialVersionUID = -1516979897630973821L;
	}
	
	private static class CorridorExtraPnl2 extends EditorPanel {
		public CorridorExtraPnl2() {
			HTMLBtn extraInfoBtn = new HTMLBtn(Intl.intl("Additional Info"));
			ViewMoreProp vmProp = new ViewMoreProp(extraInfoBtn);
			addConnection(vmProp);
			
			// ---- One Way ----
			OnewayComboBox ocb = new OnewayComboBox();
			addConnection(new ComboPropConn<>(new OnewayProp(), ocb));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			
			WrappedComp<guiLabel> oneWayLbl = lblOverride(this, IEgressConnector.TRAVEL_DIR);
			gb.addRow(oneWayLbl, ocb, 0);
			
			gb.addRow(extraInfoBtn, 0);
		}
		
		private static class ViewMoreProp implements IPropConnection, ActionListener {
			public ViewMoreProp(HTMLBtn btn) { 
				d_parent = btn;
				btn.addActionListener(this);
			}

			/* (non-Javadoc)
			 * @see thunderheadeng.util.IEventObserver#update(thunderheadeng.util.Events)
			 */
			@Override
			public void update(Events events) {
			}

			/* (non-Javadoc)
			 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#bind(java.util.Collection)
			 */
			@Override
			public void bind(Collection<ICompElement> objs) {
				d_objs = objs;
			}

			/* (non-Javadoc)
			 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#release()
			 */
			@Override
			public void release() {
				d_objs = null;
			}

			/* (non-Javadoc)
			 * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#commit()
			 */
			@Override
			public void commit() {
				// No op
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				BoundsSect bounds = new BoundsSect();
				RoomInfoSect roomInfo = new RoomInfoSect();
				
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent),
						Intl.intl("Stair and Ramp Information"), 16);
				guiPanel mainPnl = dlg.getDialogPane();
				GridBagHelper gb = new GridBagHelper(mainPnl);
				
				gb.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
				gb.indent();
				bounds.addToLayout(gb);
				gb.unindent();
				
				gb.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
				gb.indent();
				roomInfo.addToLayout(gb);
				
				gb.finalizeRows();
				
				// The sections are bound only after they are laid out, and they are bound to
				// whatever objects this connection holds when the button is clicked, which is null
				// after release().
				bounds.bind(d_objs);
				roomInfo.bind(d_objs);

				dlg.setResizable(true);
				dlg.doModal();
			}
			
			private Collection<ICompElement> d_objs;
			private final Component d_parent;
		}
		
		
		private static final long serialVersionUID = 5678849257367198406L;
		
	}
	
	private static void addCustomOccTagProps(Set<Object> props, PropBuilder builder) {
		// The tags row is added only when the selection has the CUSTOM_OCC_TAGS property.
		if (!props.contains(IEgressComp.CUSTOM_OCC_TAGS)) return;
		
		StrTagsField tagsEd = new StrTagsField();
		tagsEd.setRequestFocusOnFailedValidate(false);
		// Null is allowed so the field can be left empty, and focus is not forced back to the
		// field when validation fails.
		tagsEd.setNullAllowed(true);
		tagsEd.setColumns(10);
		builder.addConnection(new TagsPropConnection(IEgressComp.CUSTOM_OCC_TAGS, tagsEd));

		GridBagHelper gb = builder.prepareNewRowGroup(1);
		gb.addRow(
			lblOverride(builder.getPanel(), Intl.intl("Occupant Tags:"),
				"<html>" +
				Intl.intl(
					"Tags that are applied to occupants when they use the component.<br>"+
					"For doors, the tags are applied when the occupant crosses the door. For " +
					"<br>other components, the tags are applied when the occupant enters the space<br>and "+
					"removed when the occupant exits the space."), IEgressComp.CUSTOM_OCC_TAGS),
			tagsEd);
		
	}
	
	/**
	 * Binds an editor for wait-until sources to a property and writes the value to the selected
	 * objects with undo.
	 */
	private static class WaitConn<T extends IWaitUntilSrc> extends ASinglePropConnection<JComponent> {

		public WaitConn(Object prop, final IValEditor<T> editor) {
			super(prop, editor.getComponent());
			d_editor = editor;
			
			d_editor.addValueListener((e) -> {
				// Only update property if this control is valid.
				if(!(editor.getComponent() instanceof Validateable) || ((Validateable)editor.getComponent()).validateData(true, true))
						onControlChanged();
			});
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
			Object waitObj = Composite.getProperty(prop, objs);
			@SuppressWarnings("unchecked")
			T waitSrc = d_editor.getType().isInstance(waitObj)? (T) d_editor.getType().cast(waitObj) : null;
			d_editor.setValue(waitSrc);
			
			if(comp instanceof Modifiable)
				((Modifiable)comp).setModified(false);
		}
		
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
			setProp(prop, objs, (Object) d_editor.getValue());
		}
		
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
			// A null value is skipped and leaves no undo entry, so clearing the editor never
			// clears the property.
			if(val != null) {
				Undo.begin(Intl.intl("Edit Property"));
				Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
				Composite.setProperty(prop, val, objs);
				Undo.end(MerlinApp.getApp().getData());
			}
		}
		
		private final IValEditor<T> d_editor;
	}

	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, control, UnitDouble.class);
		}		
	}
	
	public static class IntPropConn extends NumberPropConn<Integer> {
		public IntPropConn(CompElementActions.IObjectProp<ICompElement, Integer> prop, guiIntField control) {
			super(prop, control, Integer.class);
		}		
	}	
	
	public static abstract class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
		public ASinglePropConnection(Object prop, T control) {
			this(prop, control, true);
		}

		public ASinglePropConnection(Object prop, T control, boolean commitOnEnter) {
			super(control, commitOnEnter);
			d_prop = prop;
		}

		@Override
		protected void forceCommit() {
			MerlinData md = MerlinApp.getApp().getData();
			// Updates are paused while the property is written so observers see one change, not
			// one per object; setProp throwing would skip resumeUpdates.
			md.pauseUpdates();
			setProp(d_prop, d_data, d_control);
			md.resumeUpdates();
			setModified(d_control, false);
		}
		
		@Override
		protected void initFromProp() {
			// Reading the property runs under runWhileLocked so the objects cannot change while
			// the control is being filled.
			runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
		}
		
		protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T value);
		
		public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T value);

		private Object d_prop;
	}
	
}
