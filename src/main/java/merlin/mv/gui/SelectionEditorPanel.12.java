package merlin.mv.gui;
import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JSeparator;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewGroup;
import merlin.actions.SetWorkingGroup;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.gui.APropEditPanel;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.MerlinUDF;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.gui.PriorityChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.VariantButton;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theMath;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

	private final SetChooser<OccProfile>						d_profileChooser;

/*
===============================================================================
Inner classes
===============================================================================
*/
	/* makes the floor priority chooser applicable only when the elevator type is evacuation
	 */
	private static class ElevatorPriorityTypeConn extends ASinglePropConnection<PriorityChooser<Floor>> {
		public ElevatorPriorityTypeConn(Object prop, PriorityChooser<Floor> control) {
			super(prop, control);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp) {
			// The chooser applies only when the type read from the bound objects equals EVAC; the
			// type is compared with equals on the read value, so that value must not be null.
			Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
			comp.setApplicable((type.equals(ElevatorType.EVAC)));
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp) {
			Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
			comp.setApplicable((type.equals(ElevatorType.EVAC)));
		}

	}

	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
				guiUnitDoubleField control) {
			super(prop, (guiValueField) control, UnitDouble.class);
		}
	}

	private static class NewCompGroupPnl extends EditorPanel {
		private static final long serialVersionUID = 5997508668479008215L;

		private final MerlinData			d_md;
		private final NodeComboBox<?>		d_nodeCB;
		private final guiLabel				d_nodeLbl;

		public NewCompGroupPnl(MerlinData md) {
			d_md = md;

			/* add controls for choosing the group that new components are added to:
			 * ---------------------------------------------------
			 * New Egress Components
			 * ---------------------------------------------------
			 * Group: [            v]
			 */
			EgressNodeComboModel nodeModel = new EgressNodeComboModel(md);
			d_nodeCB = new NodeComboBox<>(nodeModel);
			Dimension prefSize = d_nodeCB.getPreferredSize();
			// A combo narrower than 300 pixels is set to 120 pixels wide; a wider one keeps its
			// own preferred width.
			if (prefSize.width < 300) {
				prefSize.width = 120;
				d_nodeCB.setPreferredSize(prefSize);
			}
			SelectionEditorPanel.adjustHeight(d_nodeCB);
			
			d_nodeLbl = new guiLabel(Intl.intl("Group:"));

			guiLabel title = new guiLabel(Intl.intl("New Egress Components"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));

			GridBagHelper gb = new GridBagHelper(this, false);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { title, GridBagHelper.REMAINING });
			gb.addIdentRow(new Object[] { d_nodeLbl, d_nodeCB });
			gb.finalizeRows();
		}
		
		private void updateEnabledStatus() {
			// The group chooser is disabled while the floor sort option selects the floor
			// automatically.
			boolean nodeEnabled = !d_md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
			d_nodeLbl.setEnabled(nodeEnabled);
			d_nodeCB.setEnabled(nodeEnabled);
		}
		
		@Override
		public void bind(Collection<ICompElement> objs) {
			super.bind(objs);
			updateEnabledStatus();
		}

		@Override
		public void update(Events events) {
			// Only floor sort events change the enabled state, so other events are ignored here.
			if (events.isAffected(FloorSort.class)) {
				updateEnabledStatus();
			}
		}
	}
	
	private static class EgressNodeComboModel extends NodeComboModel<GeomComposite> {
		private static final long serialVersionUID = -5915100069213541260L;
		
		private static final String NEW_GROUP_ITEM = Intl.intl("<Add New...>");
		
		private final MerlinData 		d_data;
		private final ListDataListener	d_listener;
		
		public EgressNodeComboModel(MerlinData md) {
			super(md, GeomComposite.class, new RootFinder());
			d_data = md;
			d_listener = new ListDataListener() {
				@Override
				public void intervalAdded(ListDataEvent e) { }
				@Override
				public void intervalRemoved(ListDataEvent e) { }
				@Override
				public void contentsChanged(ListDataEvent e) {
					// Changing the combo selection is run as an operation under a write lock and
					// wrapped in one undo step, so the working group change can be undone.
					AMerlinOp op = new AMerlinOp() {
						public void run(MerlinApp app, MerlinData md) {
							try (MerlinData.WriteLock lock = md.lockWrite()) {
								Undo.begin(Intl.intl("Change Working Group"));
								// The event source is taken to be this model, so the node it
								// reports is the one the user chose.
								NodeComboModel<GeomComposite> model = (NodeComboModel<GeomComposite>)e.getSource();
								SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), model.getSelectedNode());
								Undo.end(md);
							}
						}
					};
					UIHook.run(UIHook.getComponent(e), "SelectionEditorPane.EgressNodeComboModel.ListDataListener.contentsChanged", op, 20);
				}
			};
			
			md.getEvents().addObserver(this);
		}
		
		private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite> {

			@Override
			public Collection<? extends GeomComposite<?>> getRoots(MerlinData md) {
				// The active floor is the only root and is itself listed, so groups come from the
				// active floor alone.
				return Arrays.asList(md.activeFloor());
			}
			
			@Override
			public boolean includeRoot() {
				return true;
			}
			@Override
			public Predicate<? super GeomComposite> getFilter(MerlinData md) {
				return Predicates.alwaysTrue();
			}
			
		}
		
		@Override
		protected Collection<?> getObjects() {
			Collection<?> superObjs = super.getObjects();
			// Capacity is two more than the inherited objects to fit the new group entry and the
			// separator, which always come first in this order.
			ArrayList<Object> objs = new ArrayList<>(superObjs.size() + 2);
			
			// add 'add new group' object
			objs.add(NEW_GROUP_ITEM);
			
			// add separator object
			objs.add(new JSeparator(JSeparator.HORIZONTAL));
			
			// add all other objects
			objs.addAll(superObjs);
			return objs;
		}
		
		@Override
		public void setSelectedItem(Object anObject) {
			// The placeholder is matched by identity with the one shared string instance from
			// getObjects, so only a choice of that entry starts a new group; it is never passed to
			// super.setSelectedItem.
			if (anObject == NEW_GROUP_ITEM) {
				// add a new group on the active floor
				AMerlinOp op = new AMerlinOp() {
					public void run(MerlinApp app, MerlinData md) {
						Floor activeFloor = md.floors.getActive();
						NewGroup.addNewGroup(MerlinApp.getApp(), md, Arrays.asList(activeFloor), activeFloor);
					}
				};
				UIHook.run(null, "SelectionEditorPanel.EgressNodeComboModel.setSelectedItem", op, 20);
			} else {
				super.setSelectedItem(anObject);
			}
		}
		
		@Override
		public void update(Events events) {
			// The listener is detached while the model refreshes and reselects the working group,
			// so those programmatic changes do not fire contentsChanged and queue another Change
			// Working Group undo step; it is reattached only at the end.
			removeListDataListener(d_listener);
			super.update(events);

			boolean update = false;
			for (EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(FloorComposite.class)) {
				if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)) {
					update = true;
					break;
				}
			}
			for (EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class)) {
				if (channel.hasChangedObjs(Floor.WORKING_GROUP)) {
					update = true;
					break;
				}
			}
			// The combo is resynced only when the active floor or a floor's working group changed,
			// so other events leave the user's current selection alone.
			if (update) {
				setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
			}
			
			addListDataListener(d_listener);
		}

	}
	
	// base panel that binds only the elevators in the selection
	private static class ElevatorPnl extends EditorPanel {
		private static final long serialVersionUID = 2178416092442683841L;
		
		@Override
		public void bind(Collection<ICompElement> objs) {
			// Only the elevators in the selection are bound, so every subclass connection works on
			// elevators alone.
			super.bind((Collection) SelectionEditorPanel.getElevators(objs));
		}
	}
	
	// panel for changing an elevator's nominal load and door delays
	private static class ElevatorDataPnl extends ElevatorPnl {
		private static final long serialVersionUID = 8065547898578052044L;
		
		public ElevatorDataPnl() {
			MerlinUDF sepFld = new MerlinUDF(9);
			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(Elevator.PROP_NOMINAL_LOAD),
					sepFld));

			MerlinUDF openDelayFld = new MerlinUDF(1);
			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(Elevator.PROP_OPEN_DELAY),
					openDelayFld));

			MerlinUDF closeDelayFld = new MerlinUDF(1);
			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(Elevator.PROP_CLOSE_DELAY),
					closeDelayFld));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, Elevator.PROP_NOMINAL_LOAD), sepFld });
			gb.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, Elevator.PROP_OPEN_DELAY), openDelayFld });
			gb.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, Elevator.PROP_CLOSE_DELAY), closeDelayFld });
		}
	}
	
	// panel for displaying an elevator's floor levels
	private static class ElevatorLevelPnl extends SelectionEditorPanel.ElevatorPnl {
		private static final long serialVersionUID = -5390926138045470372L;
		
		private Set<Elevator> d_objs;
		private PriorityChooser<Floor> priorityChooser;
		
		public ElevatorLevelPnl() {
			// front door discharge floor
			guiComboBox<Floor> dischargeCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
			addConnection(new ElevatorFloorConn(
					new CompElementActions.DefProp<>(Elevator.PROP_DISCHARGE_FLOOR),
					dischargeCB, true));

			HTMLBtn levelBtn = new HTMLBtn(Intl.intl("Edit"));
			levelBtn.addActionListener(new LevelActionListener());
			
			// floor priority for discharging during evacuation..
			MerlinData md = MerlinApp.getApp().getData();
			priorityChooser = new PriorityChooser<Floor>(
					md, 
					Intl.intl("Floor Priority"), Intl.intl("top-down"), 
					Intl.intl("none"), 
					md.floors, Floor.class, null);
			priorityChooser.setSorter(new Comparator<Floor>() {
				@Override
				public int compare(Floor o1, Floor o2) {
					// Floors are sorted by working height from highest to lowest, which matches
					// the top-down label.
					return o2.getWorkingZ().compareTo(o1.getWorkingZ());
				}
				
			});
			
			addConnection(new ElevatorPriorityConn(
					Elevator.PROP_FLOOR_PRIORITY,
					priorityChooser));
			addConnection(new ElevatorPriorityTypeConn(
					new CompElementActions.DefProp<>(Elevator.PROP_TYPE),
					priorityChooser));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, Elevator.PROP_DISCHARGE_FLOOR), dischargeCB });
			gb.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, Elevator.PROP_FLOOR_PRIORITY), priorityChooser });
			gb.addRow(new Object[] { SelectionEditorPanel.lblOverride(
					this,
					String.format(Intl.intl("%s:"), Elevator.PROP_LEVEL_DATA.getDisplayName()),
					Elevator.PROP_LEVEL_DATA.getDisplayDesc(),
					Set.of(Elevator.PROP_LEVEL_DATA, Elevator.PROP_TIMING_MODEL)), levelBtn });
		}
		
		@Override
		public void bind(Collection<ICompElement> objs) {
			d_objs = SelectionEditorPanel.getElevators(objs);
			
			// disable priority chooser if any elevators are SCAN type
			boolean includePriority = SelectionEditorPanel.getElevators(d_objs).stream().noneMatch(e -> e.getType().equals(ElevatorType.SCAN));
			priorityChooser.setApplicable(includePriority);

			// The bound elevators are stored and the chooser state set before super.bind, so the
			// connections see the same selection.
			super.bind(objs);
		}
		
		@Override
		public void release() {
			// The empty set keeps d_objs non-null after release, so a later button press iterates
			// over nothing.
			d_objs = Collections.EMPTY_SET;
			super.release();
		}
		
		private class LevelActionListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				MerlinData md = MerlinApp.getApp().getData();

				// determine level data and building levels for all elevators
				Map<Floor, Elevator.LevelData> levelData = new IdentityHashMap<>();
				Map<Floor, Double> levelDistsMap = new IdentityHashMap<>();
				CompElementActions.TypedDefProp<Elevator, IElevatorTimingModel> timingProp = new CompElementActions.TypedDefProp<>(Elevator.PROP_TIMING_MODEL, Elevator.class, false);
				// The timing model is read across all bound elevators; only a value that is an
				// IElevatorTimingModel is handed to the dialog, otherwise it gets null.
				Object timingModel = timingProp.get(md, d_objs);
				for (Elevator elevator : d_objs) {
					// map floors to vertical distance from the discharge room
					ElevatorRoom discharge = elevator.getDischargeRoom();
					Map<Floor, ElevatorRoom> levelMap = elevator.getFloorLevelMap();
					for (Map.Entry<Floor, ElevatorRoom> entry : levelMap.entrySet()) {
						Floor floor = entry.getKey();
						double dist = elevator.getDist(discharge, entry.getValue());
						// Floors reached by several elevators keep a distance only while every
						// elevator agrees to 5 decimal places; once any pair differs, or the value
						// is already null, the entry becomes null. For example 3.000001 and
						// 3.000004 both round to 3.0 and keep the first value, while 3.0 and 3.1
						// give null.
						levelDistsMap.merge(floor, dist, (d1, d2) -> {
							if (d1 == null || d2 == null) return null;
							return (theMath.round(d1, 5) == theMath.round(d2, 5)) ?
									d1 : null;
						});
					}
					
					// keep level data only if they agree
					Map<Floor, Elevator.LevelData> eLevelData = elevator.getFloorLevelData();
					for (Map.Entry<Floor, Elevator.LevelData> entry : eLevelData.entrySet()) {
						Floor floor = entry.getKey();
						Elevator.LevelData ld = entry.getValue();
						// A floor seen for the first time takes this elevator's level data; a
						// later elevator with unequal data sets it to null, and a null entry stays
						// null because Objects.equals(null, ld) is false for any non-null ld.
						if (!levelData.containsKey(floor)) {
							levelData.put(floor, ld);
						} else {
							Elevator.LevelData existing = levelData.get(floor);
							if (!Objects.equals(existing, ld)) {
								levelData.put(floor, null);
							}
						}
					}
				}
				
				// bring up level dialog
				ElevatorLevelDlg dlg = new ElevatorLevelDlg(
						MerlinApp.getApp().getActiveFrame(),
						SelectionEditorPanel.getSelectionOverrideCallback(),
						d_objs,
						levelData,
						levelDistsMap,
						(timingModel instanceof IElevatorTimingModel) ?
								(IElevatorTimingModel)timingModel :
								null);
				// Any dialog result other than 1 leaves the elevators untouched.
				if (dlg.doModal() != 1) return;
				Map<Floor, Elevator.LevelData> newLevelData = dlg.getLevelData();
				IElevatorTimingModel newTimingModel = dlg.getTimingModel();
				// Nothing is queued when the dialog returns no level data and no timing model, so
				// an unchanged dialog adds no undo step.
				if (newLevelData.isEmpty() && newTimingModel == null) return;
				
				// update elevators from level dialog
				MerlinOp op = new MerlinOpImpl((app, mdd) -> {
					try (MerlinData.WriteLock lock = mdd.lockWrite()) {
						Undo.begin(Intl.intl("Edit Elevator Levels"));
						// The old level data is recorded for undo before the new data is written
						// to every bound elevator, so one undo restores all of them.
						if (!newLevelData.isEmpty()) {
							Undo.insertUndoEntry_propRestore(md, d_objs, Elevator.PROP_LEVEL_DATA);
							for (Elevator elevator : d_objs) {
								elevator.setLevelData(newLevelData);
							}
						}
						
						if (newTimingModel != null) {
							timingProp.set(md, d_objs, newTimingModel);
						}

						Undo.end(md);
					}
				});
				UIHook.run(MerlinApp.getApp().getActiveFrame(), "SelectionEditorPanel.LevelActionListener.actionPerformed", op, 0);
			}
		}
	}

	/* allow the user to change the type of an elevator */
	private static class ElevatorTypePnl extends SelectionEditorPanel.ElevatorPnl {
		private static final long serialVersionUID = -5390926138045470372L;

		public ElevatorTypePnl() {
			// add GUI controls for changing elevator type
			guiComboBox<ElevatorType> typeChooser = guiUtil.newEnumCombo(ElevatorType.class);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { lblOverride(this, Elevator.PROP_TYPE), typeChooser });
			addConnection(new ComboPropConn<>(
					new CompElementActions.DefProp(Elevator.PROP_TYPE),
					typeChooser));
		}

		@Override
		public void bind(Collection<ICompElement> objs) {

			super.bind(objs);
		}
		
		@Override
		public void release() {
			super.release();
		}
	}
	
	private static class ElevatorExtraPnl extends ElevatorPnl {
		private static final long serialVersionUID = 6230900399034401889L;
		
		public ElevatorExtraPnl() {
			guiComboBox<Floor> initFloorCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
			// The call distance must be above zero.
			MerlinUDF callDistFld = new MerlinUDF(0, DoubleVR.above(0.0, true));
			// The initial floor connection is given the call distance field.
			addConnection(new ElevatorFloorConn(
					new CompElementActions.DefProp<>(Elevator.PROP_INIT_FLOOR),
					initFloorCB, false, callDistFld));
			
			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(Elevator.PROP_CALL_DISTANCE),
					callDistFld));

			// add double-deck checkbox
			WrappedComp<guiMultiStateCheckBox> doubleDeckCb = SelectionEditorPanel.checkBoxOverride(this, Elevator.PROP_DOUBLE_DECK, false);
			addConnection(new BoolPropConnection(
					new CompElementActions.DefProp(Elevator.PROP_DOUBLE_DECK),
					doubleDeckCb.comp));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, Elevator.PROP_INIT_FLOOR), initFloorCB });
			gb.addRow(new Object[] { SelectionEditorPanel.lblOverride(this, Elevator.PROP_CALL_DISTANCE), callDistFld });
			gb.addRow(new Object[] { doubleDeckCb });
		}
	}
	
	/* restriction for components that agent profiles can operate */
	private void addComponentRestrictionsProfileFilter(MerlinData md, MerlinSelectionModel sel, PropBuilder builder, Set<Object> props) {
		// check that selection can have 'accepted profiles'
		if (!OccProfile.CompRestrictions.allAcceptableTypes(sel)) return;
		
		builder.addConnection(new ProfileFilterConn(
				new CompElementActions.DefProp<>(OccProfile.PROP_RESTRICTED_COMPONENTS),
				d_profileChooser, md));
		
		GridBagHelper gb = builder.prepareNewRowGroup(1);
		gb.add(new Object[] { lblOverride(builder.getPanel(), Intl.intl("Accepted Profiles:"), "", OccProfile.PROP_RESTRICTED_COMPONENTS), d_profileChooser });
	}
	
	private static class SceneGeomPnl extends EditorPanel {

		private static final long serialVersionUID = 7501610581410197415L;
		
		public SceneGeomPnl() {
			guiTextField objType = new guiTextField();
			addConnection(new TextPropConnection(
					ImportedGeom.PROP_OBJECT_TYPE, objType));
			objType.setEnabled(false);
			
			@SuppressWarnings("unchecked")
			guiComboBox<ImportType> importTypes = guiUtil.newCombo(type -> {
				// A null type is shown as an empty name with no description.
				if (type == null) {
					return new Pair<>("", null);
				}
				return new Pair<>(type.name, type.desc);
			}, Stream.of(ImportType.values())
			.sorted((t1, t2) -> {
				// The IGNORED type always sorts first and the rest follow by name, ignoring case.
				if (t1 == t2) return 0;
				if (t1 == ImportType.IGNORED) return -1;
				if (t2 == ImportType.IGNORED) return 1;
				return t1.name.compareToIgnoreCase(t2.name);
			})
			.collect(Collectors.toList()));
			addConnection(new ComboPropConn<>(
					new CompElementActions.DefProp(ImportedGeom.PROP_IMPORTED_TYPE),
					importTypes));
			
			// results visibility
			VariantButton<Boolean> resultsVisBtn = new VariantButton<>(
					Intl.intl("Results Visibility"),
					new DiscreteVarEditor<Boolean>(
							true,  Intl.intl("Visible"),
							false, Intl.intl("Hidden")));
			addConnection(new VariantProp<>(
					new CompElementActions.DefProp<>(ImportedGeom.PROP_RESULTS_VISIBILITY),
					resultsVisBtn));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			WrappedComp<guiLabel> typelbl = lblOverride(this, ImportedGeom.PROP_OBJECT_TYPE);
			WrappedComp<guiLabel> itypelbl = lblOverride(this, ImportedGeom.PROP_IMPORTED_TYPE);
			gb.addRow(new Object[] { typelbl, objType, 1.0, 0 });
			gb.addRow(new Object[] { itypelbl, importTypes, 1.0, 0 });
			gb.addRow(new Object[] { lblOverride(this, ImportedGeom.PROP_RESULTS_VISIBILITY), resultsVisBtn, 1.0, 0 });
		}
	}
}
