package merlin.mv.gui;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.gui.APropEditPanel;
import merlin.gui.DiscreteChooser;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.OccTargetsChooser;
import merlin.gui.QueueChooser;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    private record TagControls(StrTagsField field, JButton add, JButton remove) {}

    private static class ColorComp extends JPanel implements Modifiable {
        private static final long serialVersionUID = 6756524331734409410L;

        /* Null if no checkbox. */
        public final guiMultiStateCheckBox checkBox;
        public final ColorButton btn;

        public ColorComp(guiMultiStateCheckBox colorCB, ColorButton cb) {
            checkBox = colorCB;
            btn = cb;
        }

        @Override
        public boolean isModified() {
            // Modified if either the optional checkbox or the color button has an unsaved change;
            // a null checkbox counts as unmodified.
            return checkBox != null && checkBox.isModified() || btn.isModified();
        }

        @Override
        public void setModified(boolean modified) {
            // The checkbox is optional, so it is only reset when present, while the button is
            // always reset.
            if(checkBox!=null)
                checkBox.setModified(modified);
            btn.setModified(modified);
        }
    }

    public static class UDPropConnection extends NumberPropConn<UnitDouble> {
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
            super(prop, (guiValueField) control, UnitDouble.class);
        }
    }

    /**
     * Binds one property key to one control for the current selection; subclasses supply how the
     * value is read into the control and written back.
     */
    public abstract static class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
        private Object d_prop;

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
            // Updates are paused around the write so that listeners see a single change once all
            // selected objects carry the new value.
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            // The control is marked unmodified only after the write, so a later commit without a
            // new edit writes nothing.
            setModified(d_control, false);
        }

        @Override
        protected void initFromProp() {
            // The control is filled under the lock so that setting its value does not trigger
            // onControlChanged and write the same value straight back.
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }

        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);
    }

    private static class BehaviorActionSect extends ABehaviorSect {
        private static final long serialVersionUID = 6028576008727991985L;
        private final Collection<guiAction> d_availActions;
        private final DropDownButton d_button;
        private final guiLabel d_addLbl;
        private final Map<guiAction, String> d_shortDescs;

        public BehaviorActionSect(guiAction... actions) {
            // Null entries are allowed in the constructor arguments but dropped here, so the
            // tooltip map and the enable loop never see a null action.
            d_availActions = theUtil.filter(Arrays.asList(actions), a -> a != null);
            d_button = new DropDownButton(actions);
            d_shortDescs = new HashMap<>(d_availActions.size());
            for(guiAction action : d_availActions)
                d_shortDescs.put(action, (String)action.getValue(javax.swing.Action.SHORT_DESCRIPTION));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            d_addLbl = new guiLabel(Intl.intl("Add Action:"));
            gb.addRow(new Object[]{d_addLbl, d_button});
        }

        @Override
        protected void updateBinding(Collection<ICompElement> objs) {
            super.updateBinding(objs);
            // Actions can only be added while exactly one behavior is selected and at most one
            // action, because an inserted action needs a single behavior and position.
            setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1);
            if(isEnabled())
                d_availActions.stream().forEach(a -> {
                    a.setEnabled(true);
                    // The stored description is put back because the action may have been given a
                    // different description while it was disabled.
                    a.putValue(javax.swing.Action.SHORT_DESCRIPTION, d_shortDescs.get(a));
                });
            // With no current action the new one is appended; otherwise it goes right after the
            // selected action, and the tooltip says which.
            if(d_actions.isEmpty())
                d_addLbl.setToolTipText(Intl.intl("Add a new action."));
            else
                d_addLbl.setToolTipText(Intl.intl("Insert a new action immediately after the current action."));
        }
    }

    private static class BehaviorPropSect extends ABehaviorSect {
        private static final long serialVersionUID = -7681869862008053558L;

        public BehaviorPropSect() {
            // I/O Fields
            IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl(Intl.intl("Initial Delay"),
                    1);
            addConnection(new CurveConn<>(Behavior.PROP_INI_DELAY, delayPnl));
            ColorComp color = new ColorComp(null, new ColorButton());
            addConnection(new ColorConn(color.btn));
            TagControls tagCtrls = SelectionEditorPanel.getTagControls(this::addConnection, this::getObjects);

            GridBagHelper bg = new GridBagHelper(this);
            bg.rowSpace = 1;
            // The trailing 1. and 0 give the delay row a horizontal weight of 1 so the value panel
            // stretches.
            bg.addRow(new Object[]{lblOverride(this, Behavior.PROP_INI_DELAY), delayPnl, 1., 0});
            bg.addRow(new Object[]{lblOverride(this, MerlinData.COLOR), color.btn, 1., 0});
            bg.add(new Object[]{lblOverride(this, MerlinData.TAGS), tagCtrls.field, 1.});
            // The add and remove buttons share the tag row and use different column spacing from
            // the field before them.
            bg.colSpace = 2;
            bg.add(new Object[]{tagCtrls.add});
            bg.colSpace = 1;
            bg.add(new Object[]{tagCtrls.remove});
            bg.nextRow();
        }

        @Override
        protected void updateBinding(Collection<ICompElement> objs) {
            super.updateBinding(objs);
            // Behavior-level properties are editable only while no action is selected, so editing
            // an action never also writes to its behavior.
            setEnabled(d_actions.isEmpty());
        }
    }

    private static class DiscretePropConnection<T extends IMerlinObj> extends ASinglePropConnection<DiscreteChooser<T>> {
        public DiscretePropConnection(Object prop, DiscreteChooser<T> control) {
            super(prop, control);
            control.getComm().addObserver((o, arg) -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, DiscreteChooser<T> comp) {
            T selection = comp.getObj();
            // A null selection means nothing is chosen, including the mixed state, and leaves
            // every selected object unchanged.
            if(selection == null)
                return;
            MerlinData md = MerlinApp.getApp().getData();
            assert md!=null;
            Undo.begin(Intl.intl("Edit Property"));
            // The restore entry is recorded before the write, so undo can bring back each object's
            // own earlier value even when they differed.
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            Composite.setProperty(prop, selection, objs);
            Undo.end(md);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, DiscreteChooser<T> comp) {
            Object choice = Composite.getProperty(prop, objs);
            T shownT = null;
            // A mixed or unsupported property is shown as an empty chooser and not cast to T,
            // since those markers are not a T.
            if(choice.equals(ICompElement.NON_UNIFORM) || choice.equals(ICompElement.NOT_SUPPORTED))
                shownT = null;
            else
                shownT = (T)choice;
            comp.setObj(PropValue.of(shownT));
            comp.setModified(false);
        }
    }

    public static class SetPropConnection<T extends IMerlinObj> extends ASinglePropConnection<SetChooser<T>> {
        /** When set, the property holds the objects left unselected in the chooser. */
        private final boolean d_inverted;

        public SetPropConnection(Object prop, SetChooser<T> control) {
            this(prop, control, false);
        }

        public SetPropConnection(Object prop, SetChooser<T> control, boolean invert) {
            super(prop, control);
            d_inverted = invert;
            control.addValueListener(e -> onControlChanged());
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp) {
            Object choice = Composite.getProperty(prop, objs);
            // Anything other than a Set, such as the mixed or unsupported markers, is passed on as
            // null for the chooser to show as no value.
            Set<T> objSet = choice instanceof Set ? (Set<T>)choice : null;
            // Inverted properties store the excluded objects, so those are handed to the chooser
            // as its unselected ones.
            if(d_inverted)
                comp.setUnselectedObjs(objSet);
            else
                comp.setValue(objSet);
            comp.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp) {
            Set<T> objSet = d_inverted ? comp.getUnselectedObjs() : comp.getObjs();
            // A null set means the chooser has no definite value, for example still mixed, and
            // then nothing is written and no undo step is opened.
            if(objSet == null)
                return;
            MerlinData md = MerlinApp.getApp().getData();
            assert md!=null;
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            // This calls the Object overload below, which subclasses can override to change how
            // the set is stored without repeating the undo handling.
            setProp(prop, objs, objSet);
            Undo.end(md);
        }

        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
            Composite.setProperty(prop, val, objs);
        }
    }

    private static class GotoWaypointSect extends EditorPanel {
        private static final long serialVersionUID = -8858082683244902555L;

        public GotoWaypointSect() {
            // The field is built with a value of 0; the property connection sets the real value
            // when the selection is bound.
            MerlinUDF arriveRadFld = new MerlinUDF(0);
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(GotoWaypoint.PROP_ARRIVE_RADIUS),
                    arriveRadFld));
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(new Object[]{lblOverride(this, GotoWaypoint.PROP_ARRIVE_RADIUS), arriveRadFld});
        }
    }

    private static class GotoElevatorsSect extends EditorPanel {
        private static final long serialVersionUID = -780951003436714775L;

        public GotoElevatorsSect() {
            MerlinData md = MerlinApp.getApp().getData();
            // Every floor served by any elevator, gathered from the floor level maps of all
            // elevators in the model.
            Collection<Elevator> allElevators = md.elevators.flatten(Elevator.class);
            HashSet<Floor> allFloors = new HashSet<>();
            for(Elevator e : allElevators)
                allFloors.addAll(e.getFloorLevelMap().keySet());
            ElevatorFloorComboBox floor = new ElevatorFloorComboBox(md);
            // With no elevators chosen, the floor list covers every elevator
            Consumer<Collection<Elevator>> updateFloorElevators = elevators -> {
                // With no elevators chosen, the floor list falls back to every elevator in the
                // model instead of showing an empty list.
                if(elevators != null && !elevators.isEmpty())
                    floor.setElevators(elevators);
                else
                    floor.setElevators(md.elevators.flatten(Elevator.class));
            };
            ElevatorChooser elevator = new ElevatorChooser(MerlinApp.getApp().getData(), updateFloorElevators);
            addConnection(new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, elevator));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoElevators.PROP_FLOOR), floor));
            // The floor list follows the chosen elevators after each value change.
            elevator.addValueListener(e -> updateFloorElevators.accept(elevator.getElevators()));
            // It is also refreshed when an edit starts, so the floor list matches the elevators
            // shown at that moment.
            elevator.addPropertyChangeListener("edit", e -> {
                if((Boolean)e.getNewValue())
                    updateFloorElevators.accept(elevator.getElevators());
            });
            setLayout(new MigLayout("al center center, insets 0, gap 6"));
            add(lblOverride(this, GotoElevators.PROP_ELEVATORS));
            add(elevator);
            // MigLayout puts the floor label on a new row and lets the floor combo grow to fill
            // the width.
            add(lblOverride(this, GotoElevators.PROP_FLOOR), "newline");
            add(floor, "growx");
        }
    }

    private static class GotoQueueSect extends EditorPanel {
        private static final long serialVersionUID = -3147657023720063829L;

        public GotoQueueSect() {
            MerlinData md = MerlinApp.getApp().getData();
            QueueChooser chooser = new QueueChooser(md);
            addConnection(new SetPropConnection<>(GotoQueue.PROP_QUEUE_DESTINATIONS, chooser));
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(new Object[]{lblOverride(this, GotoQueue.PROP_QUEUE_DESTINATIONS), chooser});
        }
    }

    private static class GotoRoomsSect extends EditorPanel {
        private static final long serialVersionUID = -6920240952279377180L;

        public GotoRoomsSect() {
            RoomChooser chooser = new RoomChooser(MerlinApp.getApp().getData());
            addConnection(new GotoRoomsPropConn(chooser));
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(new Object[]{lblOverride(this, GotoRooms.PROP_ROOMS), chooser});
        }
    }

    private static class GotoRoomsPropConn extends SetPropConnection<IEgressOccupiable> {
        public GotoRoomsPropConn(RoomChooser chooser) {
            super(GotoRooms.PROP_ROOMS, chooser);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                SetChooser<IEgressOccupiable> comp) {
            // The chosen rooms are set first, then the filter, so the chooser knows the current
            // value before it limits which rooms can be picked.
            super.initFromProp(prop, objs, comp);
            // Only rooms accepted by the filter of every selected behavior can be chosen
            Predicate<IEgressOccupiable> filter = Predicates.alwaysTrue();
            // For example, with two GotoRooms selected whose filters accept rooms A,B and B,C,
            // only room B stays selectable.
            for(GotoRooms room : MerlinUtil.flatten(objs, GotoRooms.class))
                filter = Predicates.and(filter, room.getFilter());
            comp.setFilter(filter);
            // Whether any room may be chosen is worked out from the combined filter, so it holds
            // for the whole selection.
            comp.setAnyAllowed(GotoRooms.getAnyAllowed(filter));
        }
    }

    private static class GotoOccTargetsSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public GotoOccTargetsSect() {
            OccTargetsChooser chooser = new OccTargetsChooser(MerlinApp.getApp().getData());
            // A null entry stands for the mixed state when selected behaviors differ, and is shown
            // as a mixed label with no tooltip.
            guiComboBox<GotoOccTarget.DistancePref> choices = guiUtil.newCombo(pref -> pref == null
                    ? new Pair(Intl.intl("<mixed>"), null) : guiUtil.encodeToHtmlLabel(pref.name, pref.desc),
                    GotoOccTarget.DistancePref.values());
            guiComboBox<GotoOccTarget.PriorityPref> prefs = guiUtil.newCombo(pref -> pref == null
                    ? new Pair(Intl.intl("<mixed>"), null) : guiUtil.encodeToHtmlLabel(pref.name, pref.desc),
                    GotoOccTarget.PriorityPref.values());
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOccTarget.PROP_DIST_PREF), choices));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOccTarget.PROP_PRIORITY_PREF), prefs));
            addConnection(new SetPropConnection<>(GotoOccTarget.PROP_TARGETS, chooser));
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(new Object[]{lblOverride(this, GotoOccTarget.PROP_TARGETS), chooser});
            gb.addRow(new Object[]{lblOverride(this, GotoOccTarget.PROP_PRIORITY_PREF), prefs, 1.});
            gb.addRow(new Object[]{lblOverride(this, GotoOccTarget.PROP_DIST_PREF), choices, 1.});
        }
    }

    private static class GotoOccSect1 extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public GotoOccSect1() {
            guiComboBox<GotoOcc.TagLogic> tagLogicCombo = guiUtil.newCombo(o -> o != null
                    ? guiUtil.encodeToHtmlLabel(o.name, o.desc) : new Pair(Intl.intl("<mixed>"), null),
                    GotoOcc.TagLogic.values());
            StrTagsField tagsFld = new StrTagsField();
            // Tags may be empty or null, and a failed check does not take focus back, so the user
            // can leave the field while typing.
            tagsFld.setRequestFocusOnFailedValidate(false);
            tagsFld.setEmptyAllowed(true);
            tagsFld.setNullAllowed(true);
            tagsFld.setColumns(10);
            guiComboBox<GotoOcc.DistancePref> distPrefCombo = guiUtil.newEnumCombo(GotoOcc.DistancePref.class);
            guiComboBox<GotoOcc.Tracking> trackingCombo = guiUtil.newEnumCombo(GotoOcc.Tracking.class);

            guiPanel tagsComponents = new guiPanel();
            GridBagHelper gb = new GridBagHelper(tagsComponents);
            // The tag logic combo and the tags field share one row, and the 1. weight lets the
            // field take the remaining width.
            gb.addRow(new Object[]{tagLogicCombo, tagsFld, 1.});

            GridBagHelper gb1 = SelectionEditorPanel.newHelper(this);
            gb1.addRow(new Object[]{lblOverride(this, GotoOcc.PROP_GOTO_TAGS), tagsComponents, 1.});
            gb1.addRow(new Object[]{lblOverride(this, GotoOcc.PROP_DIST_PREF), distPrefCombo, 1.});
            gb1.addRow(new Object[]{lblOverride(this, GotoOcc.PROP_TRACKING), trackingCombo, 1.});

            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOcc.PROP_TAG_LOGIC), tagLogicCombo));
            addConnection(new TagsPropConnection(GotoOcc.PROP_GOTO_TAGS, tagsFld));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOcc.PROP_DIST_PREF), distPrefCombo));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOcc.PROP_TRACKING), trackingCombo));
        }
    }

    private static class GotoOccSect2 extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public GotoOccSect2() {
            // The arrival radius must be above 0 meters, with the boolean in DoubleVR.above
            // controlling whether 0 itself is accepted.
            ValueField<UnitDouble> arrivalRadiusFld = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER,
                    0);
            guiComboBox<GotoOcc.TargetNotFound> noOccs = guiUtil.newEnumCombo(GotoOcc.TargetNotFound.class);
            guiComboBox<GotoOcc.TargetUnreachable> unreachable = guiUtil.newEnumCombo(GotoOcc.TargetUnreachable.class);

            GridBagHelper gb = SelectionEditorPanel.newHelper(this);
            gb.addRow(new Object[]{lblOverride(this, GotoOcc.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, 1.});
            gb.addRow(new Object[]{lblOverride(this, GotoOcc.PROP_NO_OCCUPANTS), noOccs, 1.});
            gb.addRow(new Object[]{lblOverride(this, GotoOcc.PROP_UNREACHABLE), unreachable, 1.});

            addConnection(new ValueFieldPropConn<>(new CompElementActions.DefProp<>(GotoOcc.PROP_ARRIVAL_RADIUS),
                    arrivalRadiusFld, UnitDouble.class));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOcc.PROP_NO_OCCUPANTS), noOccs));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOcc.PROP_UNREACHABLE), unreachable));
        }
    }

    private static class GotoCurrentAttractorSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public GotoCurrentAttractorSect() {
            guiComboBox<GotoCurrentAttractor.Tracking> trackingCombo =
                    guiUtil.newEnumCombo(GotoCurrentAttractor.Tracking.class);
            // Same range as the arrival radius of GotoOcc: non-negative meters under the rule
            // given to DoubleVR.above.
            ValueField<UnitDouble> arrivalRadiusFld = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER,
                    0);
            guiComboBox<GotoCurrentAttractor.TargetUnreachable> unreachableCombo =
                    guiUtil.newEnumCombo(GotoCurrentAttractor.TargetUnreachable.class);

            GridBagHelper gb = SelectionEditorPanel.newHelper(this);
            gb.addRow(new Object[]{lblOverride(this, GotoCurrentAttractor.PROP_TRACKING), trackingCombo, 1.});
            gb.addRow(new Object[]{lblOverride(this, GotoCurrentAttractor.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, 1.});
            gb.addRow(new Object[]{lblOverride(this, GotoCurrentAttractor.PROP_UNREACHABLE), unreachableCombo, 1.});

            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoCurrentAttractor.PROP_TRACKING),
                    trackingCombo));
            addConnection(new ValueFieldPropConn<>(
                    new CompElementActions.DefProp<>(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS), arrivalRadiusFld,
                    UnitDouble.class));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoCurrentAttractor.PROP_UNREACHABLE),
                    unreachableCombo));
        }
    }
}
