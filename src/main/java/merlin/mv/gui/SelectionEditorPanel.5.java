package merlin.mv.gui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.vecmath.Vector3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.RenameAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.camera.Camera;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.guiUtil;
import merlin.gui.labels.DefaultLabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.ScenarioComp;
import merlin.gui.labels.WrappedComp;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/** Object type panel for an editor that can display / modify properties of one or more objects. */
@SuppressWarnings("unchecked")
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	/** A property connection that binds a control to a single property of one or more objects. */
	public static abstract class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
		private Object d_prop;

		public ASinglePropConnection(Object prop, T control) { this(prop, control, true); }

		public ASinglePropConnection(Object prop, T control, boolean commitOnEnter) {
			super(control, commitOnEnter);
			d_prop = prop; }

		/** Calls {@link #setProp} to apply the field value to the properties. */
		@Override
		protected void forceCommit() {
			MerlinData md = MerlinApp.getApp().getData();
			// Updates are paused during the write so that observers see one change, not one per
			// object, and are resumed before the field is marked unmodified.
			md.pauseUpdates();
			setProp(d_prop, d_data, d_control);
			md.resumeUpdates();
			setModified(d_control, false); }

		/** Calls {@link #initFromProp} to initialize the field value from the properties. */
		@Override
		protected void initFromProp() {
			// The control is filled while locked, so setting its value is not mistaken for a user
			// edit that would be committed back.
			runWhileLocked(() -> initFromProp(d_prop, d_data, d_control)); }

		protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T control);
		public abstract void   setProp(Object prop, Collection<? extends ICompElement> objs, T control); }

	public static class NamePropConnection extends TextPropConnection {
		public NamePropConnection(guiTextField control, Object namePropKey) {
			super(namePropKey, control); }

		public NamePropConnection(guiTextField control) {
			super(NamedMerlinObj.NAME, control); }

		/** Renames the elements (see: {@link RenameAction}) to the given value. */
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
			boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, (String) newText);
			// When some elements could not be renamed, the field is reloaded from the actual names
			// so it does not show a name that was not applied.
			if (!updatedAll) initFromProp(prop, objs, getControl()); } }

	public static class DoublePropConn extends NumberPropConn<Double> {
		public DoublePropConn(CompElementActions.IObjectProp<ICompElement, Double> prop, guiDoubleField control) {
			super(prop, control, Double.class); } }

	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, control, UnitDouble.class); } }

	public static class CurveConn<T extends IDistributedVal<UnitDouble>> extends ASinglePropConnection<JComponent> {
		private final Class<T> d_valType;
		private final IValEditor<? super T> d_editor;
		private final CompElementActions.IObjectProp<ICompElement, T> d_prop;

		public CurveConn(TypedProp<T> prop, IValEditor<? super T> editor) {
			this(prop.type, new CompElementActions.DefProp(prop), editor); }

		public CurveConn(Class<T> valType, CompElementActions.IObjectProp<ICompElement, T> prop, IValEditor<? super T> editor) {
			super(prop, editor.getComponent());
			d_valType = valType;
			d_prop = prop;
			d_editor = editor;
			PropertyChangeListener listener = e -> {
				// Controls that don't validate are passed through; validating ones report a change
				// only when their data passes validation.
				if (!(editor.getComponent() instanceof Validateable) ||
					((Validateable) editor.getComponent()).validateData(true, true)) onControlChanged(); };
			editor.addValueListener(listener); // broadcast a control change only if data is valid
			MerlinApp.getApp().getData().getEvents().addObserver(this); }

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
			Object curveObj = d_prop.get(MerlinApp.getAppData(), objs);
			// A value of another type, such as a non-uniform marker, is shown as null rather than
			// causing a cast failure.
			T curve = d_valType.isInstance(curveObj) ? d_valType.cast(curveObj) : null;
			d_editor.setValue(curve);
			if (comp instanceof Modifiable) ((Modifiable) comp).setModified(false); }

		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
			// A null value or one of the wrong type is ignored, so no empty undo step is recorded.
			if (val != null && d_editor.getType().isInstance(val)) {
				// The set is wrapped in an undo step so all bound objects change in one undoable
				// edit.
				Undo.begin(Intl.intl("Edit Property"));
				d_prop.set(MerlinApp.getAppData(), objs, (T) val);
				Undo.end(MerlinApp.getApp().getData()); } }

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
			setProp(prop, objs, d_editor.getValue()); } }

	private static class CameraControlSect extends EditorPanel {
		private static final long serialVersionUID = 735559975360379055L;

		public CameraControlSect() {
			WrappedComp<guiMultiStateCheckBox> controllableCB = checkBoxOverride(this, Camera.PROP_SECURITY, false);
			addConnection(new BoolPropConnection(new CompElementActions.DefProp(Camera.PROP_SECURITY), controllableCB.comp));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(controllableCB); } }

	private static class CameraOrientSect extends EditorPanel {
		private static final long serialVersionUID = 6159519025359868412L;

		public CameraOrientSect() {
			final int numCols = 5;
			guiDoubleField xfld = new guiDoubleField();
			xfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 0), xfld));
			guiDoubleField yfld = new guiDoubleField();
			yfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 1), yfld));
			guiDoubleField zfld = new guiDoubleField();
			zfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 2), zfld));
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (X):"), "", Camera.PROP_PTZ_ORIENT), xfld, 0);
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (Y):"), "", Camera.PROP_PTZ_ORIENT), yfld, 0);
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (Z):"), "", Camera.PROP_PTZ_ORIENT), zfld, 0); } }

	/** Proxy property class that refers to a {@link Vector3d} property and stores/extract a double coordinate of the Vector. */
	private static class VectorProp extends CompElementActions.DefProp<Double> {
		private final int d_ix;

		public VectorProp(Object prop, int ix) {
			super(prop);
			d_ix = ix; }

		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
			// A value that is not a Vector3d, such as a non-uniform marker from a mixed selection,
			// is passed through unchanged.
			Object val = obj.getProperty(prop);
			if (val instanceof Vector3d) { Vector3d vec = ((Vector3d) val);
				switch (d_ix) {
					case 0:
						return vec.x;
					case 1:
						return vec.y;
					// Any index other than 0 or 1 maps to z.
					default:
						return vec.z; } }
			return val; }

		@Override
		protected void set(MerlinData md, Object prop, ICompElement obj, Double newVal) {
			Vector3d vec = (Vector3d) obj.getProperty(prop);
			Vector3d newVec = new Vector3d(vec); // copy so the stored vector isn't modified in place
			switch (d_ix) {
				case 0:
					newVec.x = newVal;
					break;
				case 1:
					newVec.y = newVal;
					break;
				default:
					newVec.z = newVal; }
			// The property is set only when the coordinate really changed, which keeps a commit
			// with the same value from producing a change.
			if (!newVec.equals(vec)) obj.setProperty(prop, newVec); } }

	/** Displays the limits of a camera with speeds
	 */
	private static class CameraLimitsSect extends EditorPanel {
		private static final long serialVersionUID = -8095722618467231604L;
		private Collection<? extends ICompElement> d_boundObjs = Collections.EMPTY_LIST;

		public CameraLimitsSect() {
			GridBagHelper gb = new GridBagHelper(this, false);
			gb.rowSpace = 1;
			final Unit RADS_PER_SS = SI.RADIAN.divide(SI.SECOND), ONE_PER_SS = Unit.ONE.divide(SI.SECOND);
			addPTZSpec(gb, Intl.intl("Pan"), Camera.PROP_PAN_INFO, 7, SI.RADIAN, UnitDoubleVR.UNBOUNDED, 14, RADS_PER_SS,
			           UnitDoubleVR.above(0, RADS_PER_SS, true));
			addPTZSpec(gb, Intl.intl("Tilt"), Camera.PROP_TILT_INFO, 7, SI.RADIAN,
			           UnitDoubleVR.between(-90, 90, NonSI.DEGREE_ANGLE, true, true), 14, RADS_PER_SS,
			           UnitDoubleVR.above(0, RADS_PER_SS, true));
			addPTZSpec(gb, Intl.intl("Zoom"), Camera.PROP_ZOOM_INFO, 10, Unit.ONE, UnitDoubleVR.above(1, Unit.ONE, true),
			           15, ONE_PER_SS, UnitDoubleVR.above(0, ONE_PER_SS, true)); }

		/** Adds a row of fields to edit the given PTZSpec property, with:
		 * @param name            Name of the property field (e.g. Pan)
		 * @param prop            PTZSpec property to edit
		 * @param rangeUnitType   Unit type for the min and max fields
		 * @param rangeStoreUnit  Unit the min and max values are stored in
		 * @param rangeRange      Range of values for the min and max fields
		 * @param speedUnitType   Unit type of the speed field
		 * @param speedStoreUnit  Unit the max speed is stored in
		 * @param speedRange      Range of values for the speed field */
		@SuppressWarnings("MagicConstant")
		private void addPTZSpec(GridBagHelper gb, String name, IPropertySet.Prop<Camera.PTZSpec> prop, int rangeUnitType,
		                        Unit rangeStoreUnit, UnitDoubleVR rangeRange, int speedUnitType, Unit speedStoreUnit,
		                        UnitDoubleVR speedRange) {
			guiUnitDoubleField minFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 0), minFld));
			guiUnitDoubleField maxFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 1), maxFld));
			guiUnitDoubleField speedFld = newField(speedUnitType, speedRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, speedStoreUnit, 2), speedFld));
			gb.addRow(getBoldLbl(name), Intl.intl("Min:"), minFld, Intl.intl("Max:"), maxFld,
			          Intl.intl("Max Speed:"), speedFld); }

		private static guiUnitDoubleField newField(int unitType, UnitDoubleVR range) {
			guiUnitDoubleField fld = new MerlinUDF(unitType, range);
			fld.setColumns(7);
			return fld; }

		/** Gets a guiLabel with the given text in bold font. */
		private static guiLabel getBoldLbl(String text) {
			return new guiLabel("<html><b>" + text + "</b></html>"); }

		@Override
		public void bind(Collection<ICompElement> objs) {
			// The limits properties exist only on cameras, so the binding is narrowed to cameras
			// and the enabled state is worked out from them alone.
			objs = new ArrayList(MerlinUtil.flatten(objs, Camera.class)); // bind only the cameras among the objects
			super.bind(objs);
			// The narrowed list is kept so that updateEnabled reads the security flag of the same
			// cameras the fields are bound to.
			d_boundObjs = objs;
			updateEnabled(); }

		@Override
		public void release() {
			super.release();
			// After release the enabled check sees an empty list instead of cameras that are no
			// longer bound.
			d_boundObjs = Collections.EMPTY_LIST; }

		@Override
		public void update(Events events) {
			// The enabled state is recomputed on every data event because the security flag can
			// change while this section is shown.
			super.update(events);
			updateEnabled(); }

		private void updateEnabled() {
			Object oval = Composite.getProperty(Camera.PROP_SECURITY, d_boundObjs);
			// The limits stay editable when security is on for every bound camera, or when the
			// cameras disagree, so a mixed selection can still be edited.
			setEnabled((oval instanceof Boolean && (Boolean) oval) || oval == ICompElement.NON_UNIFORM); } }

	/** Proxy property that edits one value (min, max or max speed) of a {@link Camera.PTZSpec} property. */
	private static class CameraRangeProp extends CompElementActions.DefProp<UnitDouble> {
		private final int d_ix;
		private final Unit d_storeUnit;

		public CameraRangeProp(IPropertySet.Prop<Camera.PTZSpec> prop, Unit storeUnit, int ix) {
			super((Object) prop);
			d_storeUnit = storeUnit;
			d_ix = ix; }

		private static double[] asList(Camera.PTZSpec range) {
			return new double[]{range.rangeMin, range.rangeMax, range.maxSpeed}; }

		private static Camera.PTZSpec newSpec(double[] list) {
			return new Camera.PTZSpec(list[0], list[1], list[2]); }

		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
			// Non-camera elements report NOT_SUPPORTED rather than a value, so mixed selections
			// don't fail here and the shared value comes only from the cameras.
			if (!(obj instanceof Camera cam)) return ICompElement.NOT_SUPPORTED;
			IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop) prop;
			Camera.PTZSpec spec = cam.get(rprop);
			// The stored double is wrapped in its store unit so the field can show it in whatever
			// unit the user picks.
			return new UnitDouble(asList(spec)[d_ix], d_storeUnit); }

		@Override
		protected void set(MerlinData md, Object prop, ICompElement obj, UnitDouble newVal) {
			if (!(obj instanceof Camera)) return;
			IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop) prop;
			Camera cam = (Camera) obj;
			Camera.PTZSpec spec = cam.get(rprop);
			// Only the slot at d_ix is replaced; the other two values are copied from the current
			// spec so editing min keeps max and max speed. E.g. spec (0, 3.14, 1) with d_ix 1 and
			// a new max of 1.57 rad gives (0, 1.57, 1).
			double[] newSpecList = asList(spec);
			// The entered value is converted to the store unit before it is saved, so a tilt
			// entered in degrees is saved in radians.
			newSpecList[d_ix] = newVal.getValue(d_storeUnit);
			Camera.PTZSpec newSpec = newSpec(newSpecList);
			// Nothing is set when the rebuilt spec equals the current one, so committing an
			// unchanged field produces no property change.
			if (spec.equals(newSpec)) return;
			cam.set(rprop, newSpec); } }


	/** Editor section bound to behaviors and their actions. */
	private abstract static class ABehaviorSect extends EditorPanel {
		private static final long serialVersionUID = 7515542689067740366L;

		/** Subset of bound {@link Behavior}s, if any */
		protected Collection<Behavior> d_behaviors;

		/** Subset of bound {@link IBehaviorAction}s, if any */
		protected Collection<IBehaviorAction> d_actions;

		@Override
		public void bind(Collection<ICompElement> objs) {
			// The actions are kept for the action field, and each action's parent behavior is
			// added so that selecting only an action still binds its behavior.
			d_actions = theUtil.filter(objs, IBehaviorAction.class);
			
			// An identity set keeps the behaviors in insertion order and stops a behavior from
			// being added twice when it and its actions are both selected.
			Set<Behavior> behaviors = new LinkedIdentityHashSet<>(theUtil.filter(objs, Behavior.class));
			for (IBehaviorAction action : theUtil.filter(objs, IBehaviorAction.class))
				behaviors.add((Behavior) MerlinApp.getApp().getData().hierarchy.getParent(action));
			d_behaviors = behaviors;
			
			// The base panel is bound to the behaviors only; the full selection is then passed to
			// updateBinding.
			super.bind((Collection) d_behaviors);
			updateBinding(objs); }

		/** Only valid if {@link #d_behaviors} is single valued. */
		protected Behavior getBehavior() { return d_behaviors.isEmpty() ? null : d_behaviors.iterator().next(); }

		/** Only valid if {@link #d_actions} is single valued. */
		protected IBehaviorAction getAction() { return d_actions.isEmpty() ? null : d_actions.iterator().next(); }

		protected void updateBinding(Collection<ICompElement> objs) {} }

	private static Component newCommonLabel(String text, String tooltip) {
		return new ScenarioComp<>(guiUtil.lbl(text, tooltip), new DefaultLabelGenerator(), null); }

	/** Label that shows whether a non-default scenario is active. */
	private static Component newScenarioSetupLabel() {
		return new ScenarioComp<>(guiUtil.lbl(Intl.intl("Scenario Setup:"),
				Intl.intl("Specifies the object properties customized for the active scenario.")),
				new IScenarioLabelGenerator() {
			@Override
			public boolean getInteractable() { return false; }

			@Override
			public Collection<? extends ICompElement> getSelection() { return Collections.emptySet(); }

			@Override
			public Boolean getState(Collection<Object> props) {
				// The label is marked whenever the active scenario is not the default one,
				// whatever the selection.
				return !MerlinApp.getAppData().scenarios.getActive().isDefault(); }

			@Override
			public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized) {} },
				false, null); }

	/** Panel for editing a Behavior that supports a Behavior name and Scenario Overrides. */
	private static class BehaviorSect extends ABehaviorSect {
		private static final long serialVersionUID = 59958309108072690L;
		private final Component d_actionLbl;
		private final guiTextField d_behaviorFld;
		private final guiTextField d_actionFld;
		private final JButton d_leftBtn;
		private final JButton d_rightBtn;
		private final NamePropConnection d_behaviorConn;
		private final NamePropConnection d_actionConn;
		private final Component d_overridesLbl;
		private final ScenarioSetupEditor d_overrideChooser;
		private final ScenarioOverridePropConn d_overrideConn;
		private Collection<ICompElement> d_allObjects = List.of();

		public BehaviorSect(ScenarioRoot scenarioRoot) {
			// create property fields, properties, and connections
			d_behaviorFld = new guiTextField();
			// Both name fields share one size: 150 pixels wide and the text field's natural
			// height.
			Dimension dim = new Dimension(150, d_behaviorFld.getPreferredSize().height);
			d_behaviorFld.setPreferredSize(dim);
			d_behaviorConn = new NamePropConnection(d_behaviorFld);
			addConnection(d_behaviorConn);
			d_actionFld = new guiTextField();
			d_actionFld.setPreferredSize(dim);
			// Action names are shown but can't be edited here.
			d_actionFld.setEditable(false);
			d_actionConn = new NamePropConnection(d_actionFld);
			addConnection(d_actionConn);
			d_actionLbl = newCommonLabel(Intl.intl("Action:"), null);

			// create left / right arrow buttons to shift actions
			d_leftBtn  = new BasicArrowButton(BasicArrowButton.WEST);
			d_rightBtn = new BasicArrowButton(BasicArrowButton.EAST);
			guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
			btnPnl.add(d_leftBtn);
			btnPnl.add(d_rightBtn);
			d_leftBtn. addActionListener(new ChangeAction(-1));
			d_rightBtn.addActionListener(new ChangeAction(1));

			// behavior-specific Scenario overrides
			d_overridesLbl = newScenarioSetupLabel();
			// The supplier reads d_allObjects each time it is called, so the chooser lists
			// properties for the current binding, not for the one at construction.
			d_overrideChooser = new ScenarioSetupEditor(() -> ScenarioUtil.getSupportedScenarioProps(
					d_allObjects, PropertyDefs.ScenarioProps.DISPLAY));
			d_overrideChooser.setBorder(new EmptyBorder(0, 6, 0, 6));
			d_overrideConn = new ScenarioOverridePropConn(scenarioRoot, d_overrideChooser);
			addConnection(d_overrideConn);

			// layout
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(newCommonLabel(Intl.intl("Behavior:"), null), d_behaviorFld, 2);
			gb.addRow(d_actionLbl, d_actionFld, btnPnl);
			gb.addRow(d_overridesLbl, d_overrideChooser, 2); }

		/** Selects the previous or next action of the behavior */
		private class ChangeAction implements ActionListener {
			private final int direction;

			/** Constructor
			 * @param direction -1 for previous action, +1 for next action */
			public ChangeAction(int direction) { this.direction = direction; }

			@Override
			public void actionPerformed(ActionEvent e) {
				// get next action index
				int currix = getActionIndex();
				int nextix = currix + direction;
				// The index is checked against the behavior's member count, so the buttons stop at
				// the first and last action and do nothing beyond them.
				if (nextix < 0 || nextix >= getBehavior().getMembers().size()) return;

				// change selection to the next action
				IBehaviorAction nextAction = getAction(nextix);
				if (nextAction != null) {
					MerlinData md = MerlinApp.getApp().getData();
					Undo.begin(Intl.intl("Select Next Action"));
					// Restoring the previous selection is recorded so that undo moves back to the
					// action that was selected before.
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(nextAction);
					Undo.end(md); } } }

		@Override
		protected void updateBinding(Collection<ICompElement> objs) {
			super.updateBinding(objs);

			// bind connections to the behaviors and actions
			d_allObjects = objs;
			d_actionConn.bind((Collection) d_actions);
			d_behaviorConn.bind((Collection) d_behaviors);
			d_overrideConn.bind(objs);

			// update GUI configuration
			d_behaviorFld.setEditable(d_actions.isEmpty());
			d_actionFld.setVisible(!d_actions.isEmpty());
			d_actionLbl.setVisible(!d_actions.isEmpty());

			// show, hide, and enable buttons based on the selected action in the behavior
			boolean scrollEnabled = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;
			d_leftBtn.setVisible(scrollEnabled);
			d_rightBtn.setVisible(scrollEnabled);
			if (scrollEnabled) {
				int actionix = getActionIndex();
				// If the action is not found, both buttons keep their previous enabled state.
				if (actionix >= 0) {
					d_leftBtn. setEnabled(actionix > 0);
					d_rightBtn.setEnabled(actionix < getBehavior().getMembers().size() - 1); } } }

		private int getActionIndex() {
			int ix = 0;
			// The index counts only IBehaviorAction members, in the behavior's member order; -1
			// means the bound action is not among them.
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
				if (action == getAction()) return ix;
				ix++; }
			return -1; }

		/**
		 * Returns null when ix is beyond the number of action members.
		 */
		private IBehaviorAction getAction(int ix) {
			int m = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
				if (m == ix) return action;
				m++; }
			return null; } } }
