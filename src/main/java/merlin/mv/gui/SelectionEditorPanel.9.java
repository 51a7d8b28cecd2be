package merlin.mv.gui;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProp;
import merlin.data.value.IVariant;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps>
										   implements IEventObserver {

	private static class CreateAttractorSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		
		public CreateAttractorSect(MerlinData md) {
			WrappedComp<guiLabel> attractorsLbl = lblOverride(this, CreateAttractor.PROP_ATTRACTORS);
			SetChooser<Attractor> attractorChooser = new SetChooser<Attractor>(md, Intl.intl("Triggers"), "", 0, md.attractorTemplates, Attractor.class, Attractor::isTemplate);
			addConnection(new SetPropConnection<>(CreateAttractor.PROP_ATTRACTORS, attractorChooser));
			
			WrappedComp<guiLabel> locationLbl = lblOverride(this, CreateAttractor.PROP_LOCATION);
			guiComboBox<CreateAttractor.LocationMode> locationCombo = guiUtil.newCombo(location->(location==null)?
							new Pair<>(Intl.intl("<mixed>"),null):(new Pair<>(location.name,location.desc)), CreateAttractor.LocationMode.values());
			
			addConnection(new ComboPropConn<CreateAttractor.LocationMode>(new CompElementActions.DefProp<CreateAttractor.LocationMode>(CreateAttractor.PROP_LOCATION),locationCombo) {
				private final CompElementActions.IObjectProp<ICompElement, Point3d> d_fixedLocationProp = new CompElementActions.DefProp<Point3d>(CreateAttractor.PROP_FIXED_LOCATION);
				@Override
				public void setProp(Object prop,
									Collection<? extends ICompElement> objs,
									guiComboBox<CreateAttractor.LocationMode> comp) {						
					// In a non-editable combo, a negative index means nothing is selected, for
					// example when the selection is mixed, so no change is applied.
					if(!comp.isEditable() && comp.getSelectedIndex()<0) {
						return; //nothing's selected, bail out
					}
					CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode> locationModeProp = (CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode>)prop;
					
					Undo.begin(Intl.intl("Set Property"));
					MerlinData md = MerlinApp.getApp().getData();
					
					// Entering fixed mode first makes the fixed location local on each element,
					// with the old values saved for undo, and fills any missing one with the
					// origin. Every other mode clears the fixed location.
					if(comp.getSelectedItem()==CreateAttractor.LocationMode.FIXED_LOCATION) {
						//for fixed location mode, make sure all the fixed locations are locally defined and give missing ones a default location
						List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(CreateAttractor.PROP_FIXED_LOCATION,objs);
						Undo.insertUndoEntry_propRestore(md, modObjs, d_fixedLocationProp);
						
						for(ICompElement obj: modObjs) {
							if(obj.getProperty(CreateAttractor.PROP_FIXED_LOCATION)==null) {
								obj.setProperty(CreateAttractor.PROP_FIXED_LOCATION, new Point3d());
							}
						}
					} else {
						//changing to not-fixed mode, clear the fixed locations
						d_fixedLocationProp.set(md, objs, null);
					}
					locationModeProp.set(md, objs, (CreateAttractor.LocationMode)comp.getSelectedItem());
					Undo.end(MerlinApp.getApp().getData());
					// Reloads the combo from the stored values after the undo group closes.
					initFromProp(prop, objs, comp);	
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(attractorsLbl,attractorChooser);
			gb.addRow(locationLbl,locationCombo);
		}
	}
	
	private static class DestroyAttractorSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		public DestroyAttractorSect(MerlinData md) {
			WrappedComp<guiLabel> attractorsLbl = lblOverride(this, DestroyAttractor.PROP_ATTRACTORS);
			SetChooser<Attractor> attractorChooser = new SetChooser<Attractor>(md, Intl.intl("Triggers"), "", 0, md.attractorTemplates, Attractor.class, Attractor::isTemplate);
			addConnection(new SetPropConnection<>(DestroyAttractor.PROP_ATTRACTORS, attractorChooser));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(attractorsLbl,attractorChooser);
		}
	}
	
	private static String format(IEgressFlowrate value, guiUnitDoubleField flowFld) {
		if(value==null) {
			return "";
		} else if(value instanceof IEgressFlowrate.FromDensity) {
			return Intl.intl("<from density>");
		} else {
			IEgressFlowrate.Limited limited = (IEgressFlowrate.Limited)value;
			// An infinite maximum is shown as "<unlimited>" rather than as a number.
			if(Double.isInfinite(limited.maxVal.getValueNoUnit())) {
				return Intl.intl("<unlimited>");
			} else {
				// Formats through the field so the text uses the field's unit display. This
				// overwrites the value held by the shared field.
				flowFld.setValue(limited.maxVal);
				return flowFld.getText();
			}
		}
	}
	
	private static class FlowrateOverrideProp extends CompElementActions.DefProp<Boolean> {
		public FlowrateOverrideProp() {
			super((Object)IEgressConnector.FLOWRATE);
		}
		
		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
			// Maps the flowrate property onto the checkbox: no value means no override, any
			// flowrate means override, and other values (such as a mixed-selection marker) pass
			// through unchanged.
			Object val = obj.getProperty(prop);
			
			if(val==null) {
				return false;
			} else if(val instanceof IEgressFlowrate) {
				return true;
			} else {
				//not a IEgressFlowrate, return it unchanged
				return val;
			}
		}

		@Override
		protected void set(MerlinData md, Object prop,
						   ICompElement obj, Boolean newVal) {
			
			IEgressFlowrate newFlowrate = getNewFlowrate(md, prop, obj, newVal);
			obj.setProperty(prop, newFlowrate);
		}

		private IEgressFlowrate getNewFlowrate(MerlinData md, Object prop,
				ICompElement obj, Boolean newVal) {
			// Unchecking stores null, which makes FlowrateProp fall back to the simulation
			// default.
			if(!newVal) {
				//remove the override
				return null;
			}
			
			IEgressFlowrate currFlowrate = (IEgressFlowrate)obj.getProperty(prop);
			// Checking keeps an existing custom flowrate instead of resetting it to the default.
			if(currFlowrate!=null) {
				return currFlowrate;
			}
			UnitDouble doorWidth = getDoorWidth(obj);
			IEgressFlowrate flowrate = DoorUtil.getFlowrate(md.simParams, doorWidth);
			// DoorUtil.getFlowrate may hand back the density-driven variant, which cannot serve as
			// a per-door limit. The fallback is a fixed 1.32 specific flow in unit type 12,
			// combined with the simulation's door boundary layer and this door's width.
			if(flowrate instanceof IEgressFlowrate.FromDensity) {
				//simParams has a density mode flowrate--we can't use the from-density flowrate for a customized door flow, so use the default value of
				//1.32 instead
				UnitDouble sflowrate = SIUS.newud(1.32,12);
				return new IEgressFlowrate.Limited(
					DoorUtil.getFlowrate(sflowrate, md.simParams.get(SimParams.DOOR_BOUNDARY_LAYER), doorWidth));
			} else {
				return flowrate;
			}
		}
	}
	
	private static class FlowrateProp extends CompElementActions.DefProp<IEgressFlowrate> {
		public FlowrateProp() {
			super(IEgressConnector.FLOWRATE);
		}

		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
			Object val = obj.getProperty(prop);
			if(val!=null && !(val instanceof IEgressFlowrate)) {
				//if it's not a IEgressFlowrate, return it unchanged
				return val;
			}
			IEgressFlowrate flowrate = (IEgressFlowrate)val;
			
			// With no override present, shows the default computed from the simulation parameters
			// and the door width, so the combo never appears empty for a non-overridden door.
			if(flowrate==null) {
				assert md!=null;
				SimParams sp = md.simParams;
				return DoorUtil.getFlowrate(sp, getDoorWidth(obj));
			} else {
				return flowrate;
			}
		}
	}

	/**
	 * Accepts either a plain Double, taken as meters, or a UnitDouble. Any other value, including
	 * null, is treated as a width of 0 m.
	 */
	private static UnitDouble getDoorWidth(ICompElement obj) {
		Object width = obj.getProperty(EgressDoor.WIDTH);
		if(width instanceof Double) {
			return new UnitDouble((Double)width,SI.METER);
		} else if(width instanceof UnitDouble) {
			return (UnitDouble)width;
		}
		return new UnitDouble(0.0,SI.METER);
	}
	
	private static void addFlowrate(EditorPanel panel, GridBagHelper gb) {
		// shared UnitDouble field used by format() to produce the display text
		guiUnitDoubleField tempFld = new MerlinUDF(13);
		// The same identity rule applies here: the infinite value is matched by reference to map
		// back to UNLIMITED.
		final UnitDouble UD_UNLIMITED = SIUS.newud(Double.POSITIVE_INFINITY,13);
		// This zero-valued instance acts only as an identity marker for from-density. getItem
		// tests it with ==, so it must stay one shared object and never be replaced by an equal
		// value.
		final UnitDouble UD_FROM_DENSITY = SIUS.newud(0.0,13);
		
		guiComboBox<IEgressFlowrate> flowrateCB = new guiComboBox<IEgressFlowrate>(new IEgressFlowrate[]{IEgressFlowrate.UNLIMITED}) {
			private static final long serialVersionUID = -1471184688536134285L;
			@Override
			public boolean validateData(boolean showWarn , boolean allowModify) {
				if(!super.validateData(showWarn,allowModify)) {
					return false;
				}
				if(!isEnabled()) {
					return true;
				}
				if(isEditable()) {
					Component c = getEditor().getEditorComponent();
					if(c instanceof Validateable) {
						Validateable v = (Validateable)c;
						if(!v.validateData(showWarn,allowModify)) {
							return false;
						}
					}
				}
				return true;
			}
		};
		flowrateCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1684955252114518199L;
			@Override
			public Component getListCellRendererComponent(JList<?> list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setText(format((IEgressFlowrate)value,tempFld));
				return this;
			}
		});
		flowrateCB.setEditable(true);
		flowrateCB.setEditor(new BasicComboBoxEditor() {
			@Override protected JTextField createEditorComponent() {
				// create a field with aliases for the empty, "<unlimited>" and "<from density>" values
				guiUnitDoubleField flowFld = new MerlinUDF(13);
				flowFld.setBorder(null);
				flowFld.aliasValue(null,new String[]{""});
				flowFld.aliasValue(UD_UNLIMITED,new String[]{format(IEgressFlowrate.UNLIMITED, tempFld)});
				flowFld.aliasValue(UD_FROM_DENSITY, new String[]{format(IEgressFlowrate.FROM_DENSITY, tempFld)});
				return flowFld;
			}
			@Override public Object getItem() {
				guiUnitDoubleField flowFld = getField();

				// On invalid text the editor reports null, which reads the same as an empty field.
				if(!getField().validateData(true,true)) {
					return null;
				}
				UnitDouble val = (UnitDouble)flowFld.getValue();
				if(val==null) {
					return null;
				} else if(val==UD_UNLIMITED) {
					return IEgressFlowrate.UNLIMITED;
				} else if(val==UD_FROM_DENSITY) {
					return IEgressFlowrate.FROM_DENSITY;
				} else {
					return new IEgressFlowrate.Limited(val);
				}
			}
			@Override public void setItem(Object anObject) {
				guiUnitDoubleField flowFld = getField();
				UnitDouble val;
				if(anObject==null) {
					val = null;
				} else if(anObject instanceof IEgressFlowrate.FromDensity) {
					val = UD_FROM_DENSITY;
				} else {
					// Anything that is neither null nor from-density is treated as Limited.
					// UNLIMITED must therefore be a Limited whose maxVal is the infinite value so
					// that it shows through its alias.
					val = ((IEgressFlowrate.Limited)anObject).maxVal;
				}
				flowFld.setValue(val);
			}
			private guiUnitDoubleField getField() {
				return (guiUnitDoubleField) getEditorComponent();
			}
		});
		
		final ComboPropConn<IEgressFlowrate> comboProp = new ComboPropConn<>(new FlowrateProp(),flowrateCB);
		panel.addConnection(comboProp);
		
		WrappedComp<guiMultiStateCheckBox> overrideParentCB = checkBoxOverride(panel, IEgressConnector.FLOWRATE, true);
		String overrideTT = "<html>"+Intl.intl("If checked, sets a custom flow rate limit for selected doors.<br>If unchecked, uses the default flow rate limit set in the <b>Simulation Parameters</b>.")+"</html>";
		overrideParentCB.setToolTipText(overrideTT);
		panel.addConnection(new BoolPropConnection(new FlowrateOverrideProp(), overrideParentCB.comp) {
			@Override
			public void apply(CompElementActions.IObjectProp<ICompElement, Boolean> prop, Collection<? extends ICompElement> objs, Boolean val) {
				super.apply(prop, objs, val);
				// Refreshes the combo after the override toggles, because setting or clearing the
				// stored flowrate changes what FlowrateProp reports.
				comboProp.initFromProp();
			}
		});
		
		LinkStatus.link(overrideParentCB.comp, flowrateCB);
		gb.addRow(overrideParentCB,flowrateCB,0,1.0);
	}
	
	private static void addRefugeCheckbox(EditorPanel panel, GridBagHelper gb, DisplayProp<Boolean> tagBool, String tag) {
		WrappedComp<guiMultiStateCheckBox> refugeCB = checkBoxOverride(panel, tagBool, false);
		CompElementActions.IObjectProp<ICompElement, Boolean> prop = new CompElementActions.DefProp<Boolean>(tagBool) {

			@Override
			protected Object get(MerlinData md, Object prop, ICompElement obj) {
				return obj.getProperty(prop);
			}
			
			@Override
			public void set(MerlinData md, Collection<? extends ICompElement> objs, Boolean newVal) {
				// Only an explicit false clears rooms out of GotoRooms behaviors; true and null
				// (mixed) leave behaviors untouched. The behavior edits run before super.set, so
				// both land in the same undo step.
				if(newVal!=null && !newVal) {
					//updating the refuge tag, remove newly non-refuge rooms from GotoRooms instances that target refuges
					Collection<IEgressOccupiable> rooms = MerlinUtil.flatten(objs, IEgressOccupiable.class);
					// Reuses the flattened collection when it is already a Set, otherwise builds
					// an identity set, so membership tests compare room objects by identity rather
					// than by equals.
					Set<IEgressOccupiable> roomsSet = rooms instanceof Set ? (Set<IEgressOccupiable>)rooms : new IdentityHashSet<>(rooms);
					Set<GotoRooms> gotoRooms = new LinkedIdentityHashSet<>();
					
					// Only GotoRooms behaviors whose filter is the refuge filter are scanned, and
					// each reference callback re-checks that filter before recording the behavior.
					Predicate<GotoRooms> roomTest = gotoRoom->gotoRoom.getFilter().equals(RefugeFilter.INSTANCE);
					Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO, md.behaviors.flatten(GotoRooms.class, roomTest), IEgressOccupiable.class, Filters.accept(roomsSet,ICompElement.class), 
													 (obj,link,target)->{
														if(obj instanceof GotoRooms && roomTest.test((GotoRooms)obj)) {
															gotoRooms.add((GotoRooms)obj);
														}
													 });
					
					// An undo entry is recorded only when at least one behavior references a room
					// that is losing the tag, so nothing is added to history otherwise.
					if(!gotoRooms.isEmpty()) {
						Undo.insertUndoEntry_propRestore(md, gotoRooms, GotoRooms.PROP_ROOMS);
						for(GotoRooms gr : gotoRooms) {
							// Edits a copy of the room set and assigns it back with setRooms
							// instead of changing the set returned by getRooms.
							Set<IEgressOccupiable> grrooms = new LinkedIdentityHashSet<>(gr.getRooms());
							grrooms.removeAll(roomsSet);
							gr.setRooms(grrooms);
						}
					}
				}
				super.set(md, objs, newVal);
			}
			
			@Override
			protected void set(MerlinData md, Object prop,
							   ICompElement obj, Boolean newVal) {
				obj.setProperty(prop, newVal);
			}
		};
		panel.addConnection(new BoolPropConnection(prop, refugeCB.comp));
		
		gb.addRow(refugeCB,0);
	}
	
	private static void addSpeedModifier(EditorPanel panel, GridBagHelper gb) {
		// a combo box for the speed modifier type and a card panel with a value button per type
		CardLayout cardLayout = new CardLayout();
		guiPanel cardPnl = new guiPanel(cardLayout);
		
		for(SpeedModifier.Type type : SpeedModifier.Type.values()) {
			ValueField<UnitDouble> fld = MerlinValueFields.udFld(type.valueUnitType);
			for(SpeedModifier.ValueAlias alias : type.valueAliases) {
				fld.alias(alias.value, new String[]{alias.alias});
			}
			UDVarEditor velEditor = new UDVarEditor(fld);
			for(SpeedModifier.ValueAlias alias : type.valueAliases) {
				velEditor.addAdditionalMessage(alias.description);
			}
			
			final VariantButton<UnitDouble> btn = new VariantButton<>(type.name,velEditor);
			
			panel.addConnection(new VariantProp<>(new SpeedModifierValProp(type),btn));
			cardPnl.add(btn,type.name());
		}
		
		WrappedComp<guiComboBox<SpeedModifier.Type>> typesCB = comboBoxOverride(panel, type->(type==null)?
				new Pair<>("",""):(new Pair<>(type.name,type.shortDesc)), Arrays.asList(SpeedModifier.Type.values()), getSelectionOverrideCallback(), EgressRoom.SPEED_MODIFIER);
		ComboPropConn<SpeedModifier.Type> typeConn = new ComboPropConn<SpeedModifier.Type>(new SpeedModifierTypeProp(), typesCB.comp) {
			@Override
			public void initFromProp(Object prop,
					Collection<? extends ICompElement> objs,
					guiComboBox<SpeedModifier.Type> comp) {
				super.initFromProp(prop, objs, comp);
				
				//filter items in the combo box based on type filters set in the objects
				EnumSet<SpeedModifier.Type> disallowedTypes = EnumSet.noneOf(SpeedModifier.Type.class);
				for(ICompElement obj : MerlinUtil.flatten(objs, ICompElement.class)) {
					Optional<Predicate<SpeedModifier.Type>> tfilter = obj.getProp(SpeedModifier.PROP_TYPE_FILTER);
					tfilter.ifPresent(filter -> {
						for(SpeedModifier.Type type : SpeedModifier.Type.values()) {
							if(!disallowedTypes.contains(type) && !filter.test(type)) {
								disallowedTypes.add(type);
							}
						}
					});
					// Once every type is disallowed, checking further elements cannot change the
					// result.
					if(disallowedTypes.size()==SpeedModifier.Type.values().length) {
						break; //can't disallow any more, bail out
					}
				}
				SpeedModifier.Type newSel = (SpeedModifier.Type)comp.getSelectedItem();
				
				// Listeners are stripped while the items are rebuilt, so removing and re-adding
				// them does not fire property writes. setModified(false) then marks the refilled
				// combo as unchanged before the listeners are restored.
				IListenerStripper prevListeners = guiUtil.stripListeners(comp);
				comp.removeAllItems();
				for(SpeedModifier.Type type : SpeedModifier.Type.values()) {
					if(!disallowedTypes.contains(type)) {
						comp.addItem(type);
					}
				}
				if(!disallowedTypes.contains(newSel)) {
					comp.setSelectedItem(newSel);	
				} else {
					// A selected type that is now disallowed leaves nothing selected and disables
					// the value cards.
					newSel = null; //disable the panel
				}
				comp.setModified(false);
				prevListeners.restore();
				
				if(newSel!=null) {
					cardPnl.setEnabled(true);
					cardLayout.show(cardPnl, newSel.name());
				} else {
					cardPnl.setEnabled(false);
				}
			}
		};
		panel.addConnection(typeConn);
		
		gb.addRow(typesCB,cardPnl);
	}
	
	private static class SpeedModifierTypeProp extends CompElementActions.DefProp<SpeedModifier.Type> {
		public SpeedModifierTypeProp() {
			super((Object)IEgressOccupiable.SPEED_MODIFIER);
		}

		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
			Object val = obj.getProperty(prop);
			
			if(val instanceof SpeedModifier) {
				return ((SpeedModifier)val).type;
			} else {
				return null;
			}
		}

		@Override
		protected void set(MerlinData md, Object prop, ICompElement obj, SpeedModifier.Type newVal) {
			SpeedModifier newModifier = getNewSpeedModifier(md, prop, obj, newVal);
			obj.setProperty(prop, newModifier);
		}
		
		private SpeedModifier getNewSpeedModifier(MerlinData md, Object prop, ICompElement obj, SpeedModifier.Type newVal) {
			//keep the current modifier if its type is unchanged, otherwise create one with the new type's default value
			Object currObj = obj.getProperty(prop);
			if(currObj instanceof SpeedModifier) {
				SpeedModifier currModifier = (SpeedModifier)currObj;
				// Keeps the existing modifier, value included, when the type is unchanged.
				// Changing the type resets the value to the new type's default, since values do
				// not carry over between types.
				if(currModifier.type==newVal) {
					return currModifier; //nothing to do
				} else {
					return new SpeedModifier(newVal, SpeedModifier.newValForType(newVal)); //keep same value only if the new and old types are the same
				}
			} else {
				return new SpeedModifier(newVal, SpeedModifier.newValForType(newVal));
			}			
		}
	}
	
	private static class SpeedModifierValProp extends CompElementActions.DefProp<IVariant<UnitDouble>> {
		private final SpeedModifier.Type d_type;
		public SpeedModifierValProp(SpeedModifier.Type type) {
			super((Object)IEgressOccupiable.SPEED_MODIFIER);
			d_type = type;
		}

		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
			Object val = obj.getProperty(prop);
			
			if(val instanceof SpeedModifier) {
				SpeedModifier sm = (SpeedModifier)val;
				// Each per-type value button shows a value only when the element's modifier has
				// that button's type; otherwise it shows null.
				return (sm.type==d_type) ? sm.value : null;
			} else {
				return null;
			}
		}

		@Override
		protected void set(MerlinData md, Object prop, ICompElement obj,
						   IVariant<UnitDouble> newVal) {
			// Writing a value also sets the modifier's type to this button's type.
			SpeedModifier newModifier = new SpeedModifier(d_type, newVal);
			obj.setProperty(prop, newModifier);
		}
	}
	
}
