/*
 * Collects the settings for a new elevator: name, type, nominal load, base room, travel direction,
 * bottom and top floor bounds, timing model, door open+close time, call distance and double-deck
 * flag. The constructor builds the fields, lays them out in one grid, and ends in init, which
 * clears the floor bounds and fills timing defaults. A caller can then call load with a name and
 * base room. load widens the floor bounds to include the base room's floor and derives a nominal
 * load from the room's area. validateData checks the entries, and the getters read the final
 * values, with the nested TimingPnl converting between an IElevatorTimingModel and its check box
 * and fields.
 */
package merlin.gui;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.UIManager;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.gui.labels.DefaultLabelGenerator;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

@SuppressWarnings("serial")
public class NewElevatorDlg extends guiDialog {

	private static final long serialVersionUID = 2901230551278915163L;
	private final guiTextField d_name = new guiTextField(Intl.intl("Elevator"));
	private final MerlinComboBox<EgressRoom> d_roomCB;
	private final guiComboBox<ElevatorType> d_elevatorType;
	private final guiDoubleField d_x;
	private final guiDoubleField d_y;
	private final guiDoubleField d_z;
	private final guiUnitDoubleField d_nominalLoad;
	private final guiUnitDoubleField d_callDistance;
	private final MerlinComboBox<Floor> d_topFloorCB;
	private final MerlinComboBox<Floor> d_bottomFloorCB;
	private final TimingPnl d_timingPnl;
	private final MerlinUDF d_openCloseTime;
	private final guiCheckBox d_doubleDeck;

	public NewElevatorDlg(Window owner, MerlinData md) {
		super(owner, Intl.intl("New Elevator"), 9);
		// Rooms that are already ElevatorRoom instances are kept out of the base-room list.
		Predicate<EgressRoom> roomFilter = new Predicate<EgressRoom>(){
	            @Override
	            public boolean test(EgressRoom o) {
	                return !(o instanceof ElevatorRoom);
	            }
	        };
		d_roomCB = new MerlinComboBox<EgressRoom>(md, EgressRoom.class, roomFilter,new EgressRoom[0]) {
			private static final long serialVersionUID = 2755109651234524097L;

			@Override
			protected String getName(MerlinData md, Object o) {
				if (o instanceof EgressRoom) {
					Floor floor = ElevatorUtil.getFloor(md, (EgressRoom) o);
					// Prefixes each room with its floor, giving labels of the form floor name,
					// then "->", then room name, so rooms with equal names on different floors can
					// be told apart.
					return floor.getName() + "->" + super.getName(md, o);
				}
				return super.getName(md, o);
			}
		};
		d_elevatorType = guiUtil.newEnumCombo(ElevatorType.class);

		d_x= new guiDoubleField(0.0);
		d_y= new guiDoubleField(0.0);
		// Defaults the travel direction to straight along +Z; getTravelDir normalises whatever is
		// entered.
		d_z= new guiDoubleField(1.0);
		
		d_x.setColumns(7);
		d_y.setColumns(7);
		d_z.setColumns(7);
		
		d_nominalLoad = new guiUnitDoubleField(SIUS.unit(9));
		// init clears both floor selections, and getLoc returns null for an empty selection, so
		// the bound checks in validateData and load skip a bound that is not set.
		d_topFloorCB = new BasicFloorComboBox(md, Intl.intl("[highest]"));
		d_bottomFloorCB = new BasicFloorComboBox(md, Intl.intl("[lowest]"));
		d_timingPnl = new TimingPnl(List.of(), new DefaultLabelGenerator());
		d_openCloseTime = new MerlinUDF(1, DoubleVR.above(0.0, true));
		d_callDistance = new MerlinUDF(0, DoubleVR.above(0.0, true));
		d_doubleDeck = new guiCheckBox(Intl.intl("Double-Deck"), false);

		// layout
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Name:"), d_name, 1.0, 0);
		gb.addRow(Intl.intl("Type:"), d_elevatorType,0);
		gb.addRow(Intl.intl("Nominal Load:"), d_nominalLoad,0);
        gb.addRow(Intl.intl("Elevator Geometry:"), d_roomCB,0);
		gb.addRow(Intl.intl("Travel Direction:"), Intl.intl("X:"), d_x , Intl.intl("Y:"), d_y, Intl.intl("Z:"), d_z);
		gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Bounds")));
		gb.indent();
		gb.addRow(Intl.intl("Bottom Floor:"), d_bottomFloorCB, 0);
		gb.addRow(Intl.intl("Top Floor:"), d_topFloorCB, 0);
		gb.unindent();
		gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Timing")));
		gb.indent();
		// The timing rows are added straight into this dialog's grid. Swing lets a component have
		// only one parent, so this moves them out of the panel's own layout.
		d_timingPnl.addToLayout(gb);
		gb.addRow(Intl.intl("Open+Close Time:"), d_openCloseTime,0);
		gb.addRow(Intl.intl("Call Distance:"),d_callDistance,0);
		gb.unindent();
		gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Type")));
		gb.addIdentRow(d_doubleDeck, 1.0, 0);
		gb.finalizeRows();
		
		// initialise
		init(md);
	}

	/**
	 * The checks run in order and the first failure returns false. A warning is shown only when
	 * showWarn is set.
	 */
	@Override
	public boolean validateData(final boolean showWarn, final boolean allowModify) {
		// base validation
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		// base room contains a door 
		if (((EgressRoom) d_roomCB.getSelectedItem()).getDoors().isEmpty()) {
			if (showWarn) {
				final String msg = Intl.intl("The base room must contain doors that will connect with each floor.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		// verify we have correct top and bottom floors
		final UnitDouble bottom = getLoc(d_bottomFloorCB);
		final UnitDouble top = getLoc(d_topFloorCB);
		// Equal heights also fail: a bottom and a top both at the same working Z give compareTo 0
		// and are rejected.
		if ((bottom != null) && (top != null) && (bottom.compareTo(top) >= 0)) {
			if (showWarn) {
				final String msg = Intl.intl("The top floor must be above the bottom floor.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		// An unset bound counts as not empty, so only a selected floor with no members is
		// rejected.
		if(isSelFloorEmpty(d_bottomFloorCB)) {
			if (showWarn) {
				final String msg = Intl.intl("The bottom floor must not be empty.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		if(isSelFloorEmpty(d_topFloorCB)) {
			if (showWarn) {
				final String msg = Intl.intl("The top floor must not be empty.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		
		// Rejects only the all-zero vector, the one case getTravelDir cannot normalise.
		if ( ((Double) d_x.getValue()).doubleValue()==0.0 &&
				((Double) d_y.getValue()).doubleValue()==0.0 &&
				((Double) d_z.getValue()).doubleValue()==0.0) {
			if (showWarn) {
				final String msg = Intl.intl("The travel direction must be non-zero.");
				showInvalidEntryMessage(this, msg);
			}
			return false;
		}
		return true;
	}

	private boolean isSelFloorEmpty(MerlinComboBox<Floor> floorcb) {
		Floor selFloor = (Floor)floorcb.getSelectedItem();
		// A null floor gives false, so the "[lowest]" and "[highest]" defaults pass this check.
		return selFloor == null ? false : selFloor.getDeepMembers().isEmpty();
	}
	/**
	 * @param floorcb
	 * @return location of the selected floor, null if nothing selected.
	 */
	private UnitDouble getLoc(MerlinComboBox<Floor> floorcb) {
		Floor floor = (Floor)floorcb.getSelectedItem();
		return floor != null ? floor.getWorkingZ() : null;
	}

	/**
	 * initialize stuff
	 * @param md
	 */
	private void init(final MerlinData md) {
		d_bottomFloorCB.setSelectedItem(null);
		d_topFloorCB.setSelectedItem(null);

		// set defaults
		d_openCloseTime.setValue(Elevator.DEFAULT_OPEN_DOOR_TIME.add(Elevator.DEFAULT_CLOSE_DOOR_TIME));
		d_timingPnl.load(IElevatorTimingModel.DEF_MODEL);
		
		// Builds a new UnitDouble from the default's raw value and unit instead of passing the
		// shared constant to the field.
		setCallDistance(new UnitDouble(Elevator.DEFAULT_ELEVATOR_CALL_DIST.getRawValue(),Elevator.DEFAULT_ELEVATOR_CALL_DIST.getUnit()));
	}

	/**
	 * Meant to be called after construction. It sets the name and base room, stretches the floor
	 * bounds to reach the base room's floor, and fills the nominal load from the room's area.
	 */
	public void load(final MerlinData md, final String name, final EgressRoom baseRoom) {
		d_name.setText(name);
		d_roomCB.setSelectedItem(baseRoom);
		
		//automatically select bottom and/or top floors based on where things are
		final Floor dischargeFloor = ElevatorUtil.getFloor(md, baseRoom);
		// baseRoom must be non-null here; its floor and area are both read.
		UnitDouble discharge = dischargeFloor.getWorkingZ();
		UnitDouble top = getLoc(d_topFloorCB);
		UnitDouble bottom = getLoc(d_bottomFloorCB);
		// Only a bound that is set is moved, and only outward. With the top floor at Z 10 and the
		// discharge floor at Z 12, the top becomes the discharge floor, while an unset top stays
		// unset.
		if(top != null && discharge.compareTo(top) > 0) {
			d_topFloorCB.setSelectedItem(dischargeFloor);
		}
		if(bottom != null && discharge.compareTo(bottom) < 0) {
			d_bottomFloorCB.setSelectedItem(dischargeFloor);
		}
		
		final UnitDouble elevArea = baseRoom.getArea();
		double rawDefNomLoad = Elevator.getNominalLoad(elevArea, 1.0);
		
		// Round def nominal load to integer
		double adjDefNomLoad =(int) (Math.round(rawDefNomLoad * 100.0) / 100.0);
		UnitDouble nomLoad = new UnitDouble(adjDefNomLoad, SIUS.unit(9));
		
		setNominalLoad(nomLoad);
	}

	/**
	 * Maps an IElevatorTimingModel onto a check box and two fields. A ticked box means an
	 * acceleration model with a maximum velocity, and a clear box means a velocity-only model.
	 */
	public static class TimingPnl extends guiPanel {

		private static final long serialVersionUID = -4081032343494838159L;
		private final WrappedComp<guiMultiStateCheckBox> d_accelCB;
		private final MerlinUDF d_accel;
		private final MerlinUDF d_vel;
		private final WrappedComp<guiLabel> d_velLbl;
		private final guiLabel d_legacyWarning;

		public TimingPnl(final Collection<? extends ICompElement> objs,final ILabelGenerator labels) {
			// create our components
			d_accelCB = labels.checkbox(Elevator.PROP_TIMING_MODEL, Intl.intl("Acceleration:"), "");
			d_accel = new MerlinUDF(8, DoubleVR.above(0.0, false));
			
			d_vel = new MerlinUDF(5, DoubleVR.above(0.0, false));
			d_velLbl = labels.lbl(Elevator.PROP_TIMING_MODEL, Intl.intl("Max Velocity:"), "");
			// Hidden until load receives a distance model.
			d_legacyWarning = new guiLabel(Intl.intl("<html><body style='width: 120px;'>Previous Legacy model will be converted to Velocity or Acceleration model.</body></html>"));
			d_legacyWarning.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
			
			d_legacyWarning.setVisible(false);

			// set up the linkages (enabled=accel, disabled=vel)
			LinkStatus.link(d_accelCB.comp, d_accel);

			// layout
			GridBagHelper gb = new GridBagHelper(this);
			// Lays out into the panel itself for standalone use. A containing dialog may instead
			// call addToLayout with its own grid.
			addToLayout(gb);
			gb.finalizeRows();
		}

		public void addToLayout(final GridBagHelper gb) {
			gb.addRow(d_accelCB, d_accel, 0);
			gb.addRow(d_velLbl, d_vel, 0);
			gb.addFilledRow(d_legacyWarning);
		}

		/**
		 * Load the model into the panel's state
		 * @param model model to load
		 */
		public void load(IElevatorTimingModel model) {
			// A distance model is shown as a velocity model built from its defaultVel, with the
			// warning visible. A model of any type not handled here leaves the fields unchanged.
			d_legacyWarning.setVisible(model instanceof IElevatorTimingModel.DistModel);
			if(model instanceof IElevatorTimingModel.DistModel) {
				model = new IElevatorTimingModel.VelModel(((IElevatorTimingModel.DistModel)model).defaultVel);
			}
			
			// map the model output toward the panel state
			if (model instanceof IElevatorTimingModel.AccelModel) {
				final IElevatorTimingModel.AccelModel am = (IElevatorTimingModel.AccelModel) model;
				d_accelCB.comp.setSelected(true);
				d_accel.setValue(new UnitDouble(am.accel, Geometry.ACCEL_UNIT));
				d_vel.setValue(new UnitDouble(am.maxVel, Geometry.VEL_UNIT));
			} else if (model instanceof IElevatorTimingModel.VelModel) {
				final IElevatorTimingModel.VelModel vm = (IElevatorTimingModel.VelModel) model;
				d_accelCB.comp.setSelected(false);
				d_accel.setValue(new UnitDouble(IElevatorTimingModel.DEF_MODEL.accel, Geometry.ACCEL_UNIT)); // disabled box, keep default value for this
				d_vel.setValue(new UnitDouble(vm.vel, Geometry.VEL_UNIT));
			}
		}

		/**
		 * Save the current panel state into a model
		 * @return model representing the panel's state
		 */
		public IElevatorTimingModel save() {
			// map the panel's state toward a new model
			if (d_accelCB.comp.isSelected()) {
				// Reads both fields as UnitDoubles and converts them to the geometry acceleration
				// and velocity units, so the model holds plain numbers in those units.
				return new IElevatorTimingModel.AccelModel(
						((UnitDouble) d_accel.getValue()).getValue(Geometry.ACCEL_UNIT),
						((UnitDouble) d_vel.getValue()).getValue(Geometry.VEL_UNIT));
			} else {
				return new IElevatorTimingModel.VelModel(
						((UnitDouble) d_vel.getValue()).getValue(Geometry.VEL_UNIT));
			}
		}

	}

	/**
	 * Returns the bottom floor then the top floor; either entry is null when that bound is not
	 * set.
	 */
	public Floor[] getFloorBounds() {
		return new Floor[] {(Floor)d_bottomFloorCB.getSelectedItem(),(Floor)d_topFloorCB.getSelectedItem()};
	}
	
	public EgressRoom getBaseRoom() {
		return (EgressRoom)d_roomCB.getSelectedItem();
	}

	public IElevatorTimingModel getTimingModel() {
		return d_timingPnl.save();
	}

	public UnitDouble getOpenCloseTime() {
		
		return (UnitDouble)d_openCloseTime.getValue();
	}

	public String getName() {
		return d_name.getText();
	}

	public ElevatorType getElevatorType() {
		
		return (ElevatorType)d_elevatorType.getSelectedItem();
	
	}

	/**
	 * Scales the entered vector to unit length, so (0, 3, 4) becomes (0, 0.6, 0.8).
	 */
	public Vector3d getTravelDir() {
		Vector3d dir = new Vector3d(((Double) d_x.getValue()).doubleValue(),
				((Double) d_y.getValue()).doubleValue(),
				((Double) d_z.getValue()).doubleValue());
		dir.normalize();
		return dir;
	}

	public UnitDouble getNominalLoad() {
		return (UnitDouble)d_nominalLoad.getValue();
	}

	public void setNominalLoad(UnitDouble nominalLoad) {
		d_nominalLoad.setValue(nominalLoad);
		
	}

	public UnitDouble getCallDistance() {
		return (UnitDouble)d_callDistance.getValue();
	}

	public void setCallDistance(UnitDouble callDistance) {
		d_callDistance.setValue(callDistance);
	}
	
	public boolean isDoubleDeck() {
		return d_doubleDeck.isSelected();
	}
}
