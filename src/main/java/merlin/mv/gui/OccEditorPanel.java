/*
 * Builds the Swing editors for occupant profile properties on selected elements: four panels (base
 * profile and behavior combos; priority, speed and shape; color, 3D model and orientation; and a
 * panel of buttons) plus a tabbed modal dialog for further parameters. Each property is wrapped in
 * a PropField that pairs an override checkbox with an editor component and a factory for the
 * editor's property connection. The checkbox is bound through IsLocalProp to whether the agent
 * defines the value locally, and translateProp turns a profile property into an object property
 * that reads the agent's value and writes it back marked as local. Panel fields connect live,
 * while the dialog builds non-live connections, binds them on load and commits them as one undo
 * step on apply. The reset button removes every locally defined profile value from the selected
 * agents and from agents reached through proxies.
 */
package merlin.mv.gui;

import static merlin.data.egress.agents.EgressAgent.asAgentOccProp;
import static merlin.data.egress.agents.EgressAgent.asAgentProfProp;
import static merlin.data.egress.agents.OccProfile.*;
import static merlin.mv.gui.SelectionEditorPanel.getSelectionOverrideCallback;
import static merlin.mv.gui.SelectionEditorPanel.lblOverride;
import static merlin.mv.gui.SelectionEditorPanel.runCommitOp;
import static merlin.mv.gui.SelectionEditorPanel.setPropRecursive;

import common.data.EscalatorPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.CompElementActions.MappedProp;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgent.AgentProfProp;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.egress.agents.OccProfile.IProfileFunction;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.IDisplayProp;
import merlin.data.tag.Tag;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.TagsEditor;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsEditor;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.SelectionEditorPanel.ASinglePropConnection;
import merlin.mv.gui.SelectionEditorPanel.BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ComboPropConn;
import merlin.mv.gui.SelectionEditorPanel.EditorPanel;
import merlin.mv.gui.SelectionEditorPanel.IPropConnection;
import merlin.mv.gui.SelectionEditorPanel.IntPropConn;
import merlin.mv.gui.SelectionEditorPanel.LabelGenerator;
import merlin.mv.gui.SelectionEditorPanel.UDPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ValEditorConn;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

public class OccEditorPanel
{
	/**
	 * Fixed-size list built once in the constructor; getPanels hands out this same instance, in
	 * the order DefPanel, PropsPnl, ExtraPnl, AdvancedPnl.
	 */
	private final List<EditorPanel> d_panels;

	public OccEditorPanel(MerlinData data)
	{
		// Only DefPanel and PropsPnl need the data model at construction; ExtraPnl and AdvancedPnl
		// fetch what they need later from MerlinApp.
		d_panels = Arrays.asList(new DefPanel(data), new PropsPnl(data), new ExtraPnl(), new AdvancedPnl());
	}

	/**
	 * Returns the list itself, so callers share it; Arrays.asList rejects add and remove with
	 * UnsupportedOperationException.
	 */
	public List<EditorPanel> getPanels()
	{
		return d_panels;
	}

	/**
	 * The text is registered as a special value, mapped to a dimensionless zero, only for the
	 * duration of setText and is removed right afterwards; the field is then made read-only.
	 */
	private void setUDFToText(guiValueField<UnitDouble> fld, String txt)
	{
		fld.addSpecialValue(txt, new UnitDouble(0.0, Unit.ONE));
		fld.setText(txt);
		fld.removeSpecialValue(txt);
		fld.setEditable(false);
	}

	/**
	 * Factory for the value connection of a PropField; the boolean is the live flag, which panel
	 * fields pass as true and the advanced dialog passes as false.
	 */
	private interface INewConnection<OccT, ProfT, CompT extends Component>
	{
		IPropConnection create(PropField<OccT, ProfT, CompT> field, boolean setLive);
	}

	/**
	 * Bundles one profile property with its override checkbox, its editor component, an optional
	 * IValEditor view of that component and the factory for its value connection. Connections
	 * built by editorConn read the editor field, so fields using that factory need a non-null
	 * editor.
	 */
	private static class PropField<OccT, ProfT, CompT extends Component>
	{
		public final IProfileProp<OccT, ProfT>          prop;
		public final WrappedComp<guiMultiStateCheckBox> localCB;
		public final CompT                              comp;
		public final IValEditor<OccT>                   editor;
		public final INewConnection<OccT, ProfT, CompT> newConn;

		/**
		 * The editor is taken from comp only when comp itself implements IValEditor; otherwise it
		 * stays null and the connection factory must work from comp alone.
		 */
		public PropField(EditorPanel panel, ILabelGenerator labels, IProfileProp<OccT, ProfT> prop, INewConnection<OccT, ProfT, CompT> newConn, CompT comp, String desc, String tooltip)
		{
			this(panel, labels, prop, (comp instanceof IValEditor) ? (IValEditor<OccT>)comp : null, newConn, comp, desc, tooltip);
		}

		public PropField(EditorPanel panel, ILabelGenerator labels, IProfileProp<OccT, ProfT> prop, IValEditor<OccT> editor, INewConnection<OccT, ProfT, CompT> newConn,
				String desc, String tooltip)
		{
			// The component is taken from the editor, with an unchecked cast to CompT, so both
			// views always refer to the same widget.
			this(panel, labels, prop, editor, newConn, (CompT)editor.getComponent(), desc, tooltip);
		}

		private PropField(EditorPanel panel, ILabelGenerator labels, IProfileProp<OccT, ProfT> prop, IValEditor<OccT> editor, INewConnection<OccT, ProfT, CompT> newConn,
				CompT comp, String desc, String tooltip)
		{
			this.prop = prop;
			// The description is formatted into the localized "%s:" pattern, so "Speed" becomes
			// "Speed:" when the pattern is unchanged; the checkbox starts unchecked and is tied to
			// the agent-profile form of the property.
			this.localCB = newOverrideCheckbox(panel, labels, String.format(Intl.intl("%s:"), desc), tooltip, false, asAgentProfProp(prop));
			this.comp = comp;
			this.editor = editor;
			// The checkbox must exist before it can be linked to the editor component, which is
			// why localCB is assigned first.
			LinkStatus.link(this.localCB.comp, comp);
			this.newConn = newConn;
		}

		/**
		 * Creates a new connection between IsLocalProp and the checkbox on every call, so the
		 * panel and each dialog own separate connections to the same checkbox.
		 */
		public BoolPropConnection newIsLocalConn(boolean live)
		{
			final BoolPropConnection conn = new BoolPropConnection(new IsLocalProp<OccT, ProfT>(prop), localCB.comp);
			conn.setLive(live);
			return conn;
		}

		/**
		 * Registers the override connection before the value connection, both live, so the panel
		 * holds them in that order.
		 */
		public void connect(EditorPanel pnl)
		{
			pnl.addConnection(newIsLocalConn(true));
			pnl.addConnection(newConn.create(this, true));
		}
	}

	/**
	 * UnitDouble editor with an Enabled/Disabled combo in front of a unit field; Disabled is
	 * stored as NaN in the configured unit. For example setValue(NaN) selects Disabled and blanks
	 * the field, and getValue then returns NaN in SIUS.unit(d_unit); an empty combo selection
	 * means no common value and yields null.
	 */
	private static class DisablableCurveEditor extends guiPanel implements IValEditor<UnitDouble>
	{
		private static final long serialVersionUID = 7857498806615311470L;

		/**
		 * Combo items are false and true, each followed by its label.
		 */
		private final guiComboBox<Boolean> d_enabled = guiUtil.newCombo(false, Intl.intl("Disabled"), true, Intl.intl("Enabled"));
		private final MerlinUDF d_value;
		private final int       d_unit;

		public DisablableCurveEditor(MerlinUDF value, int unit)
		{
			d_value = value;
			// Empty input is allowed because setValue passes null to the field whenever the value
			// is disabled or unknown.
			d_value.setEmptyAllowed(true);
			d_unit = unit;
			GridBagHelper gb = new GridBagHelper(this);
			// One row: the combo, then the value field taking the extra horizontal space.
			gb.addRow(d_enabled, d_value, 1.0);

			// register state changed listener
			d_enabled.addItemListener(e -> { if(e.getStateChange() == ItemEvent.SELECTED) updateState();});

			// Applies the enabled state once at construction, before any value has been set.
			updateState();
		}

		private void updateState()
		{
			// The field is usable only when this whole editor is enabled and the combo shows true;
			// an empty combo selection also disables it.
			d_value.setEnabled(isEnabled() && d_enabled.getSelectedItem() != null && (Boolean)d_enabled.getSelectedItem());
		}

		@Override public boolean isLive()
		{
			return true;// always live
		}

		/**
		 * Never used for display while isLive returns true.
		 */
		@Override public String formatNonLiveValue()
		{
			return "";
		}

		/**
		 * Clears the modified flag before returning the value; the domain argument plays no part.
		 */
		@Override public <DomainT extends Mediator> UnitDouble commit(DomainT domain)
		{
			setModified(false);
			return getValue();
		}

		/**
		 * Re-running updateState keeps the value field in step, so enabling the editor again
		 * restores the field only if the combo still shows Enabled.
		 */
		@Override public void setEnabled(boolean enable)
		{
			super.setEnabled(enable);
			updateState();
		}

		@Override public Class<UnitDouble> getType()
		{
			return UnitDouble.class;
		}

		/**
		 * Three outcomes: null for no selection, NaN in the configured unit for Disabled,
		 * otherwise whatever the field holds.
		 */
		@Override public UnitDouble getValue()
		{
			final Boolean enabled = (Boolean)d_enabled.getSelectedItem();
			if(enabled == null)
				return null;

			if(!enabled)
				return new UnitDouble(Double.NaN, SIUS.unit(d_unit));
			else
				return (UnitDouble)d_value.getValue();
		}

		/**
		 * A null value clears both controls; otherwise NaN selects Disabled with a blank field,
		 * and any other number, say 1.2, selects Enabled and shows 1.2.
		 */
		@Override public void setValue(UnitDouble value)
		{
			if(value == null)
			{
				d_enabled.setSelectedIndex(-1);
				d_value.setValue(null);
			}
			else
			{
				final boolean enabled = !Double.isNaN(value.getRawValue());
				d_enabled.setSelectedItem(enabled);
				d_value.setValue(enabled ? value : null);
			}
		}

		@Override public JComponent getComponent()
		{
			return this;
		}

		/**
		 * Adds this whole panel as one cell with horizontal weight 1.0.
		 */
		@Override public void add(GridBagHelper gb)
		{
			gb.add(this, 1.0);
		}
	}
	/**
	 * The label generator creates the checkbox bound to the given override property; the requested
	 * selection and the check-after-semi mode are then applied to it.
	 */
	public static WrappedComp<guiMultiStateCheckBox> newOverrideCheckbox(EditorPanel panel, ILabelGenerator labels, String text, String tooltip, boolean checked,
			AgentProfProp<?, ?, ?> overrideProps)
	{
		final WrappedComp<guiMultiStateCheckBox> result = labels.checkbox(overrideProps, text, tooltip);
		result.comp.setSelected(checked);
		result.comp.setCheckAfterSemi(true);
		return result;
	}

	/**
	 * Boolean view of an agent's profile value: reading returns the AgentValue's local flag.
	 * Writing false stores AgentValue(false, null), which drops any local value; writing true
	 * copies the value the agent currently reports and marks it local, so switching the override
	 * on starts from the value already in effect.
	 */
	public static class IsLocalProp<OccT, ProfT> extends MappedProp<ICompElement, Boolean, AgentValue<OccT>>
	{
		public IsLocalProp(IProfileProp<OccT, ProfT> baseProp)
		{
			super(new DefProp<AgentValue<OccT>>(asAgentOccProp(baseProp), true),

			(agent, agentVal) -> {
				return agentVal.isLocal();
			},

			(agent, isLocal) -> {
				if(!isLocal)
					return new AgentValue<OccT>(isLocal, null);
				final AgentValue<OccT> currVal = agent.getSupportedValue(asAgentOccProp(baseProp));
				return new AgentValue<OccT>(isLocal, currVal.value());
			});
		}
	}

	/**
	 * Field for a distributed profile property, edited with the property's own sampled-value
	 * editor and connected through editorConn(true); label and tooltip come from the property.
	 */
	private static <SampledT, DistT extends IDistributedVal<SampledT>> PropField<SampledT, DistT, guiPanel> newPropField(EditorPanel panel, MerlinData md, ILabelGenerator labels,
			IProfilePropDist<SampledT, DistT> prop)
	{
		return new PropField<SampledT, DistT, guiPanel>(panel, labels, prop, getEditor(md, prop), editorConn(true), prop.getDisplayName(), prop.getHtmlDescr());
	}

	/**
	 * The property must supply a sampled-value editor factory, which the assertion checks when
	 * assertions are enabled.
	 */
	private static <SampledT, DistT extends IDistributedVal<SampledT>> IValEditor<SampledT> getEditor(MerlinData md, IProfilePropDist<SampledT, DistT> prop)
	{
		assert prop.getSampledValEditor() != null;
		return prop.getSampledValEditor().get(md, false);
	}

	/**
	 * UnitDouble property edited in a MerlinUDF of the given unit type and connected through
	 * udfConn.
	 */
	private static class CurveField extends PropField<UnitDouble, ICurve, MerlinUDF>
	{
		public CurveField(EditorPanel panel, ILabelGenerator labels, IProfileProp<UnitDouble, ICurve> prop, int unitType, String desc, String tooltip)
		{
			super(panel, labels, prop, udfConn(), new MerlinUDF(unitType), desc, tooltip);
		}
	}

	/**
	 * Combos for the agent's base profile and behavior; each combo connection is also registered
	 * with the data events so it is notified of model changes.
	 */
	public static class DefPanel extends EditorPanel
	{
		private static final long serialVersionUID = -5377075130628786541L;
		private final guiComboBox<OccProfile> d_cbProfiles;
		private final guiComboBox<Behavior>   d_behaviorCB;

		public DefPanel(MerlinData data)
		{
			// Starts with an empty item array; the item list is left to MerlinComboBox, which
			// receives the data and the item class.
			this.d_cbProfiles = new MerlinComboBox<OccProfile>(data, OccProfile.class, new OccProfile[0]);
			{
				final ComboPropConn<OccProfile> profConn = new ComboPropConn<OccProfile>(Intl.intl("Edit Base Profile"), new DefProp<OccProfile>(
						EgressAgent.PARENT_PROFILE), d_cbProfiles);
				data.getEvents().addObserver(profConn);
				addConnection(profConn);
			}

			this.d_behaviorCB = new MerlinComboBox<Behavior>(data, Behavior.class, new Behavior[0]);
			{
				final ComboPropConn<Behavior> behaviorConn = new ComboPropConn<Behavior>(Intl.intl("Edit Behavior"), new DefProp<Behavior>(EgressAgent.BEHAVIOR),
						d_behaviorCB);
				data.getEvents().addObserver(behaviorConn);
				addConnection(behaviorConn);
			}
			GridBagHelper gb = new GridBagHelper(this);
			// Each row pairs the override label for its agent property with the combo.
			gb.addRow(lblOverride(this, EgressAgent.PARENT_PROFILE), d_cbProfiles, 1.0, 0);
			gb.addRow(lblOverride(this, EgressAgent.BEHAVIOR), d_behaviorCB, 1.0, 0);
		}
	}

	/**
	 * Priority, speed and shape rows, each an override checkbox next to its editor and connected
	 * live to this panel.
	 */
	public static class PropsPnl extends EditorPanel
	{
		private static final long                                                    serialVersionUID = -2372456976652027835L;

		private final PropField<Integer, IUrn<Integer>, guiIntField>                 d_priority;
		private final CurveField                                                     d_speed;
		private PropField<OccShape, OccShape, ShapeEditor> d_shapeEditor;

		@SuppressWarnings("unchecked")
		public PropsPnl(MerlinData md)
		{
			// All three fields take their override checkboxes from the shared selection label
			// generator.
			final ILabelGenerator labels = getSelectionOverrideCallback();

			// priority
			d_priority = new PropField<>(this, labels, OccProfile.PROP_PRIORITY_LEVEL, (field, live) -> {
				final IntPropConn profConn = new IntPropConn(translateProp(field.prop), field.comp);
				return profConn;
			}, new guiIntField(IntVR.above(0, true)), Intl.intl("Priority"), Intl.intl("Occupant priority - higher values indicate higher priority"));
			d_priority.connect(this);

			// speed
			d_speed = new CurveField(this, labels, OccProfile.PROP_MAXVEL, 5, Intl.intl("Speed"), Intl.intl("Maximum velocity"));
			d_speed.connect(this);

			// The shape factory ignores the live flag; ShapePropConn handles reading and writing
			// the shape itself.
			d_shapeEditor = new PropField<OccShape, OccShape, ShapeEditor>(this, labels, OccProfile.PROP_SHAPE, new ShapeEditor(md, 1, labels),
					(field, live) -> {
						final ShapePropConn shapeConn = new ShapePropConn((ShapeEditor)field.comp);
						return shapeConn;
					}, Intl.intl("Shape"), guiUtil.encodeToHtmlLabel(Intl.intl("Shape of the occupant.")));
			d_shapeEditor.connect(this);

			final GridBagHelper gb = new GridBagHelper(this);
			// Two units of spacing between rows, same as ExtraPnl.
			gb.rowSpace = 2;
			gb.addRow(d_priority.localCB, d_priority.comp, 1.0, 0);
			gb.addRow(d_speed.localCB, d_speed.comp, 1.0, 0);
			gb.addRow(d_shapeEditor.localCB, d_shapeEditor.comp, 1.0, 0);
		}
	}

	/**
	 * Enum property edited in a combo whose entries are labelled through tToStr; each item maps to
	 * a Pair of its label and null. The connection is a ComboPropConn over the translated property
	 * with the requested live state.
	 */
	private static class EnumField<T extends Enum<T>> extends PropField<T, IUrn<T>, guiComboBox<T>>
	{
		public EnumField(EditorPanel panel, ILabelGenerator labels, IProfilePropDist<T, IUrn<T>> prop, String desc, String toolTip, T[] items, Function<T, String> tToStr)
		{
			super(panel, labels, prop, (ef, live) -> {
				final IObjectProp<ICompElement, T> oprop = translateProp(prop);
				final ComboPropConn<T> ccon = new ComboPropConn<T>(oprop, ef.comp);
				ccon.setLive(live);
				return ccon;
			}, guiUtil.newCombo((val) -> { return new Pair<>(tToStr.apply(val), null);}, items), desc, toolTip);

		}
	}

	/**
	 * Adapts a profile property to an object property on elements. Reading returns the agent
	 * value's payload whatever its local flag; writing always wraps the new value as local, so
	 * setting a speed of 1.3 stores AgentValue(true, 1.3) and turns the override on for that
	 * property.
	 */
	private static <OccT, ProfT> IObjectProp<ICompElement, OccT> translateProp(IProfileProp<OccT, ProfT> prop)
	{
		return new MappedProp<ICompElement, OccT, AgentValue<OccT>>(new DefProp<AgentValue<OccT>>(asAgentOccProp(prop), true),

		(obj, agentVal) -> {
			return agentVal.value();
		},

		(obj, occVal) -> {
			return new AgentValue<OccT>(true, occVal);
		});
	}

	/**
	 * Boolean property shown as a two-string combo; BoolToStrProp converts between the strings and
	 * the stored Boolean, with optional inversion.
	 */
	private static class BooleanField extends PropField<Boolean, IUrn<Boolean>, guiComboBox<String>>
	{
		public BooleanField(EditorPanel panel, ILabelGenerator labels, IProfilePropDist<Boolean, IUrn<Boolean>> prop, String checkStr, String uncheckStr, boolean invert, String desc,
				String tooltip)
		{
			super(panel, labels, prop, (bfield, live) -> {
				final IObjectProp<ICompElement, Boolean> oprop = translateProp(prop);
				final BoolToStrProp strProp = new BoolToStrProp(oprop, checkStr, uncheckStr, invert);
				final ComboPropConn<String> cconn = new ComboPropConn<String>(strProp, bfield.comp);
				cconn.setLive(live);
				return cconn;
			}, new guiComboBox<String>(new String[]{checkStr, uncheckStr}), desc, tooltip);
		}
	}

	/**
	 * String view of a Boolean property with optional inversion. With invert set and checkStr
	 * "Yes", a stored false reads as "Yes" and choosing "Yes" writes false; the one-way door field
	 * uses this to show "Ignore" for a property that stores whether doors are obeyed.
	 */
	private static class BoolToStrProp implements IObjectProp<ICompElement, String>
	{
		private final String                                                   d_checkStr;
		private final String                                                   d_uncheckStr;
		private final IObjectProp<ICompElement, Boolean>       d_boolProp;
		private final boolean                                                  d_invert;

		public BoolToStrProp(IObjectProp<ICompElement, Boolean> boolProp, String checkStr, String uncheckStr, boolean invert)
		{
			d_boolProp = boolProp;
			d_checkStr = checkStr;
			d_uncheckStr = uncheckStr;
			d_invert = invert;
		}

		/**
		 * Returns the input unchanged instead of delegating to the wrapped property.
		 */
		@Override public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs)
		{
			return objs;
		}

		@Override public void set(MerlinData md, Collection<? extends ICompElement> objs, String newVal)
		{
			// Any string other than checkStr, null included, counts as the unchecked choice.
			Boolean bval = d_checkStr.equals(newVal);
			if(d_invert)
				bval = !bval;
			d_boolProp.set(md, objs, bval);
		}

		/**
		 * Values that are not Boolean, such as markers for mixed or unsupported selections, pass
		 * through unchanged.
		 */
		@Override public Object get(MerlinData md, Collection<? extends ICompElement> objs)
		{
			final Object val = d_boolProp.get(md, objs);
			if(val instanceof Boolean)
			{
				boolean bval = (Boolean)val;
				if(d_invert)
					bval = !bval;
				return bval ? d_checkStr : d_uncheckStr;
			}
			return val;
		}

	}

	/**
	 * Color, 3D model and initial orientation rows, each connected live to this panel.
	 */
	public static class ExtraPnl extends EditorPanel
	{
		private static final long                                              serialVersionUID = 3102895775937067288L;

		private final PropField<Point3f, Point3f, ColorButton>                        d_color;
		private final PropField<IAvatar, IUrn<IAvatar>, AvatarEditor> d_model;
		private CurveField                                                     d_orient;

		public ExtraPnl()
		{
			final ILabelGenerator labels = SelectionEditorPanel.getSelectionOverrideCallback();
			// The color factory ignores the live flag and returns a ColorPropConn over the button.
			d_color = new PropField<>(this, labels, OccProfile.PROP_COLOR, (field, live) -> {
				// Color Connection
				final ColorPropConn colorConn = new ColorPropConn((ColorButton)field.comp);
				return colorConn;
			}, new ColorButton(1), Intl.intl("Color"), Intl.intl("Color used to draw occupants"));
			d_color.connect(this);

			// The model factory also ignores the live flag; ModelPropConn wraps the avatar editor.
			d_model = new PropField<>(this, labels, OccProfile.PROP_OCCMODEL, (field, live) -> {
				// Model Connection
				final ModelPropConn<IAvatar> modelConn = new ModelPropConn<IAvatar>((AvatarEditor)field.comp);
				return modelConn;
			}, new AvatarEditor(2, ResourceAvatar.Type.OCCUPANT), Intl.intl("3D Model"), Intl.intl("3D model used to show this occupant."));
			d_model.connect(this);

			// Orientation is a CurveField on the initial-orientation property.
			d_orient = new CurveField(this, labels, OccProfile.PROP_INIT_ORIENT, 7, Intl.intl("Orientation"),
					Intl.intl("Initial orientation in degrees from positive x axis counter-clockwise"));
			d_orient.connect(this);

			final GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 2;
			gb.addRow(d_color.localCB, d_color.comp, 1.0, 0);
			gb.addRow(d_model.localCB, d_model.comp, 1.0, 0);
			gb.addRow(d_orient.localCB, d_orient.comp, 1.0, 0);
		}
	}

	/**
	 * Converts the stored Point3f color, with components in 0..1, to an AWT Color and back. For
	 * example (1, 0.5, 0) reads as Color(255, 128, 0), since each component is scaled by 255 and
	 * rounded; components outside 0..1 make the Color constructor throw IllegalArgumentException.
	 */
	private static class ColorProp implements IObjectProp<ICompElement, Color>
	{
		private final IObjectProp<ICompElement, Point3f>   d_baseProp = translateProp(OccProfile.PROP_COLOR);

		public ColorProp()
		{
		}

		@Override public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs)
		{
			return d_baseProp.filterObjs(objs);
		}

		/**
		 * Non-Point3f results, such as mixed-selection markers, are returned untouched.
		 */
		@Override public Object get(MerlinData md, Collection<? extends ICompElement> objs)
		{
			final Object color = d_baseProp.get(md, objs);
			if(color instanceof Point3f)
			{
				final Point3f c3f = (Point3f)color;
				return new Color(c3f.x, c3f.y, c3f.z);
			}
			else
				return color;
		}

		/**
		 * Writes only the RGB components, each in 0..1, so alpha is dropped; Color(255, 128, 0) is
		 * stored as roughly (1.0, 0.502, 0.0).
		 */
		@Override public void set(MerlinData md, Collection<? extends ICompElement> objs, Color color)
		{
			float[] comps = new float[3];
			color.getColorComponents(comps);
			final Point3f newVal = new Point3f(comps);
			d_baseProp.set(md, objs, newVal);
		}
	}

	/**
	 * Connects a ColorButton to ColorProp; every notification from the button is forwarded as a
	 * control change.
	 */
	private static class ColorPropConn extends ASinglePropConnection<ColorButton> implements Observer
	{
		@Override public void update(Observable o, Object arg)
		{
			onControlChanged();
		}

		public ColorPropConn(ColorButton btn)
		{
			super(new ColorProp(), btn);
			// Shows the localized "<multiple>" text and narrows the horizontal margins to 3 pixels
			// while keeping the vertical ones.
			btn.setText(Intl.intl("<multiple>"));
			btn.addObserver(this);

			final Insets mrg = btn.getMargin();
			btn.setMargin(new Insets(mrg.top, 3, mrg.bottom, 3));
		}

		/**
		 * A non-Color result, as for a mixed selection, clears the button's color; the modified
		 * flag is then cleared so loading does not count as an edit.
		 */
		@Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp)
		{
			final Object color = ((IObjectProp<ICompElement, Color>)prop).get(MerlinApp.getApp().getData(), objs);

			comp.setColor((color instanceof Color) ? (Color)color : null);

			comp.setModified(false);
		}

		/**
		 * Writes the button's color to every bound element through setPropRecursive under the "Set
		 * Occ. Color" label.
		 */
		@Override public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp)
		{
			setPropRecursive(Intl.intl("Set Occ. Color"), (IObjectProp<ICompElement, Color>)prop, objs, comp.getColor());
		}

	}

	/**
	 * Connects an AvatarEditor to the occupant model property; each value change in the editor is
	 * forwarded as a control change.
	 */
	private static class ModelPropConn<ObjT> extends ASinglePropConnection<AvatarEditor>
	{
		public ModelPropConn(AvatarEditor editor)
		{
			super(translateProp(OccProfile.PROP_OCCMODEL), editor);
			editor.addValueListener(e -> onControlChanged());
		}

		/**
		 * Nothing is written when the editor holds a non-uniform value; otherwise the first unique
		 * avatar in its urn is written, so an urn holding only avatar A writes A.
		 */
		@Override public void setProp(Object prop, Collection<? extends ICompElement> objs, AvatarEditor comp)
		{
			final Property<IUrn<IAvatar>> result = comp.getValue();
			if(!result.isUniform())
				return;

			final List<IAvatar> lvals = new ArrayList<>();
			result.get().getUnique(lvals);
			assert (!lvals.isEmpty());
			final IAvatar sel = lvals.get(0);
			setPropRecursive(Intl.intl("Edit Model"), (IObjectProp<ICompElement, IAvatar>)prop, objs, sel);
		}

		/**
		 * A single avatar, or null, is wrapped in a one-item urn; any other result, such as a
		 * mixed-selection marker, becomes a non-uniform value.
		 */
		@Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AvatarEditor comp)
		{
			final Object val = ((IObjectProp<ICompElement, IAvatar>)prop).get(MerlinApp.getApp().getData(), objs);
			@SuppressWarnings("unchecked")
			final Property<IUrn<IAvatar>> uval = (val instanceof IAvatar || (val == null)) ? Property.of(new Urn<>((IAvatar)val)) : Property.<IUrn<IAvatar>> nonUniform();

			comp.setValue(uval);
			comp.setModified(false);
		}
	}

    /**
     * Connects a ShapeEditor to the shape property and keeps its own modified flag. Each value
     * change marks the connection modified, reports the change and then calls the inherited
     * no-argument initFromProp.
     */
    public static class ShapePropConn extends ASinglePropConnection<ShapeEditor>
    {
        private boolean d_modified;
		private ShapeEditor d_shapeEditor;

        public ShapePropConn(ShapeEditor shapeEditor)
        {
            super(translateProp(OccProfile.PROP_SHAPE), shapeEditor);
			d_shapeEditor = shapeEditor;

			d_shapeEditor.addValueListener(e -> {
				d_modified = true;
				onControlChanged();
                initFromProp();
            });

			// The flag starts false once the listener is registered.
			d_modified = false;
		}

        /**
         * Reports the connection's own flag; the button argument is not consulted.
         */
        protected boolean isModified(HTMLBtn comp)
        {
            return d_modified;
        }

        /**
         * Sets the connection's own flag; the button argument is not consulted.
         */
        protected void setModified(HTMLBtn comp, boolean modified)
        {
            d_modified = modified;
        }

		/**
		 * Reads the shape from the editor stored at construction rather than from the comp
		 * argument.
		 */
		@Override public void setProp(Object prop, Collection<? extends ICompElement> objs, ShapeEditor comp)
        {
            final OccShape shape = d_shapeEditor.getValue();
			setPropRecursive(Intl.intl("Edit Shape"), (IObjectProp<ICompElement, OccShape>)prop, objs, shape);
		}

		/**
		 * Mixed and unsupported markers, and any value that is not an OccShape, all clear the
		 * editor to null; the modified flag is reset after every load.
		 */
		@Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ShapeEditor shapeEditor)
        {
			final Object val = ((IObjectProp<ICompElement, OccShape>)prop).get(MerlinApp.getApp().getData(), objs);
			if((val == ICompElement.NON_UNIFORM) || (val == ICompElement.NOT_SUPPORTED))
                shapeEditor.setValue(null);
            else if(val instanceof OccShape)
            {
                final OccShape shape = (OccShape)val;
                shapeEditor.setValue(shape);
            }
            else
                shapeEditor.setValue(null);
            setModified(shapeEditor, false);
		}
	}
	/**
	 * Connects a CompRestrictionsEditor to the component-restrictions property; the md argument is
	 * not used by this class.
	 */
	private static class CompRestrictionConn extends ASinglePropConnection<CompRestrictionsEditor>
    {
		public CompRestrictionConn(MerlinData md, IObjectProp<ICompElement, CompRestrictions> prop, CompRestrictionsEditor control)
        {
            super(prop, control);
        }

        /**
         * Writes the editor's value to every bound element under the "Set Component Restrictions"
         * undo label.
         */
        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs, CompRestrictionsEditor comp)
        {
            setPropRecursive(Intl.intl("Set Component Restrictions"), (IObjectProp<ICompElement, CompRestrictions>)prop, objs, comp.getValue());
        }

        /**
         * Anything other than a CompRestrictions object, as with mixed selections, shows as null;
         * the modified flag is cleared after loading.
         */
        @Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs, CompRestrictionsEditor comp)
        {
			final Object compRestrictions = ((IObjectProp<ICompElement, CompRestrictions>)prop).get(MerlinApp.getApp().getData(), objs);

			comp.setValue((compRestrictions instanceof CompRestrictions) ? (CompRestrictions)compRestrictions : null);
			comp.setModified(false);
        }
    }


    /**
     * Holds the buttons that open the advanced dialog and reset customized parameters. It keeps
     * its own copy of the bound elements, because both actions work on that copy.
     */
    private static class AdvancedPnl extends EditorPanel
	{
		private static final long                                                    serialVersionUID = 3299495978619698103L;
		private final JButton                                                        d_advancedPropsBtn;
		private final JButton                                                        d_resetPropsBtn;

		/**
		 * Starts empty, so before any bind the reset button finds no agents to reset.
		 */
		private Collection<ICompElement>                                             d_currObjs = Collections.emptyList();

		public AdvancedPnl()
		{
			d_advancedPropsBtn = new JButton(Intl.intl("More..."));
			d_advancedPropsBtn.addActionListener(new ActionListener()
			{
				@Override public void actionPerformed(ActionEvent e)
				{
					editAdvanced();
				}
			});

			d_resetPropsBtn = new JButton(Intl.intl("Reset..."));
			d_resetPropsBtn.setToolTipText(Intl.intl("Clear customized parameters"));
			d_resetPropsBtn.addActionListener(new ActionListener()
			{
				@Override public void actionPerformed(ActionEvent e)
				{
					// Anything but Yes, including closing the dialog, leaves the parameters
					// untouched.
					final int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedPnl.this),
							Intl.intl("Are you sure you want to clear all customized parameters?"), Intl.intl("Clear Custom Parameters?"), JOptionPane.YES_NO_OPTION);
					if(option != JOptionPane.YES_OPTION)
						return;
					resetParams();
				}
			});

			final GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_advancedPropsBtn, 1.0, 0);
			gb.addRow(d_resetPropsBtn, 1.0, 0);
		}

		/**
		 * Copies the bound collection into a new list, so later changes to the caller's collection
		 * do not affect this panel, then recomputes the reset button's state.
		 */
		@Override public void bind(Collection<ICompElement> objs)
		{
			super.bind(objs);
			d_currObjs = new ArrayList<ICompElement>(objs);
			updateEnabled();
		}

		/**
		 * Emptying the copy means the reset button is disabled on the next update.
		 */
		@Override public void release()
		{
			super.release();
			d_currObjs = Collections.emptyList();
		}

		/**
		 * Any data event re-checks whether a reset is possible.
		 */
		@Override public void update(Events events)
		{
			updateEnabled();
		}

		private void updateEnabled()
		{
			d_resetPropsBtn.setEnabled(!getResetAgents(d_currObjs).isEmpty());
		}

		/**
		 * Builds a new dialog for each click, parented to the active frame, loads the current
		 * elements into it and blocks until it closes.
		 */
		protected void editAdvanced()
		{
			final AdvancedDlg dlg = new AdvancedDlg(MerlinApp.getApp().getActiveFrame(), this);
			dlg.load(d_currObjs);
			dlg.doModal();
		}

		/**
		 * Collects agents that have at least one local profile value, both those found directly in
		 * objs and those reached through proxies. With no qualifying proxies the direct agents are
		 * returned as is; otherwise both groups are merged into an identity-based set that keeps
		 * insertion order, so an agent both selected and proxied appears once.
		 */
		private static Collection<EgressAgent> getResetAgents(Collection<ICompElement> objs)
		{
			final Collection<EgressAgent> agents = MerlinUtil.flatten(objs, EgressAgent.class, new Predicate<EgressAgent>()
			{
				@Override public boolean test(EgressAgent o)
				{
					return o.getProfile().getNumLocal() != 0;
				}
			});
			final Collection<Proxy> agentProxies = MerlinUtil.flatten(objs, Proxy.class, new Predicate<Proxy>()
			{
				@Override public boolean test(Proxy p)
				{
					final ICompElement obj = p.getObj();
					if(!(obj instanceof EgressAgent))
						return false;

					final EgressAgent a = (EgressAgent)obj;
					return a.getProfile().getNumLocal() != 0;
				}
			});

			if(agentProxies.isEmpty())
				return agents;
			Set<EgressAgent> allResetAgents = new LinkedIdentityHashSet<>(agents);
			for(Proxy p : agentProxies)
			{
				final EgressAgent a = (EgressAgent)p.getObj();
				allResetAgents.add(a);
			}

			return allResetAgents;
		}

		/**
		 * Pauses model updates, records an undo restore entry for the affected agents before
		 * touching them, then removes each locally defined profile property from each agent. The
		 * restore entry must be recorded before the removals so that undo brings the old values
		 * back.
		 */
		protected void resetParams()
		{
			final MerlinData md = MerlinApp.getApp().getData();
			md.pauseUpdates();
			final Collection<EgressAgent> agents = getResetAgents(d_currObjs);
			Undo.begin(Intl.intl("Reset Occupant Params"));
			Undo.insertUndoEntry_restore(md, agents);
			for(EgressAgent agent : agents)
			{
				streamProfileProps().filter(prop -> agent.getProfile().isDefinedLocally(prop.asProp())).forEach(prop -> agent.removeProfileValue(prop));
			}
			Undo.end(md);
			md.resumeUpdates();
		}
	}

	/**
	 * Field for a one-dimensional function property using a non-nullable editor; its default is
	 * the property's default function, or a constant zero in the property's y unit when there is
	 * none.
	 */
	private static PropField<IFunction1d, IFunction1d, JComponent> newFunctionProp(EditorPanel panel, ILabelGenerator labels, ProfileProps.ProfileFunction1dProp prop)
	{
		return new PropField<>(panel,
				labels,
				prop,
				Function1dEditorFactory.nonNullable(prop.fprop,
						false,
						() -> { return prop.defVal != null ? (IFunction1d)prop.defVal : new ConstFunction1d(SIUS.newud(0.0, prop.fprop.y.unitType)); },
						Function1dEditorFactory.GENERAL_TYPES),
				editorConn(true),
				prop.getDisplayName(),
				prop.getDisplayDesc());
	}

	/**
	 * Field for a sloped profile function; the default is the inner function of a
	 * ConstProfileFunction default, otherwise a constant zero in the property's y unit.
	 */
	private static PropField<IProfileFunction, IProfileFunction, JComponent> newSlopeFunctionProp(EditorPanel panel, ILabelGenerator labels, ProfileProps.ProfileFunctionProp prop)
	{
		return new PropField<>(panel, labels, prop, OccProfile.newSlopedFundEditor(prop, () -> {
			return prop.defVal instanceof ConstProfileFunction ? ((ConstProfileFunction)prop.defVal).function : new ConstFunction1d(SIUS.newud(0.0, prop.fprop.y.unitType));
		}), editorConn(true), prop.fprop.desc, prop.fprop.longDesc);
	}

	/**
	 * Factory for unit-double fields: a UDPropConnection over the translated property with the
	 * requested live state.
	 */
	private static INewConnection<UnitDouble, ICurve, MerlinUDF> udfConn()
	{
		return (field, live) -> {
			final IObjectProp<ICompElement, UnitDouble> oprop = translateProp(field.prop);
			final UDPropConnection udconn = new UDPropConnection(oprop, field.comp);
			udconn.setLive(live);
			return udconn;
		};
	}

	/**
	 * Factory for fields with an IValEditor: a ValEditorConn over field.editor with the given
	 * Enter handling and live state, so field.editor must be set.
	 */
	private static <OccT, ProfT, CompT extends JComponent> INewConnection<OccT, ProfT, CompT> editorConn(boolean overrideEnter)
	{
		return (field, live) -> {
			final IObjectProp<ICompElement, OccT> oprop = translateProp(field.prop);
			final ValEditorConn<OccT, JComponent> vconn = new ValEditorConn<>(oprop, field.editor, overrideEnter);
			vconn.setLive(live);
			return vconn;
		};
	}

	/**
	 * Modal dialog laying out the remaining occupant parameters in tabs. Its field list mixes tab
	 * markers, separator strings, null placeholders and PropFields; their connections are stored
	 * in pairs, bound by load and written by apply.
	 */
	private static class AdvancedDlg extends guiDialog implements DlgListener
	{
		private static final long                                                                                                 serialVersionUID = -1146490481750944077L;
		/**
		 * Entry types decide the layout: TabLbl starts a tab, String adds a separator, Component
		 * adds a plain row, null is skipped and anything else is treated as a PropField.
		 */
		private final List<?>                                                                                                     d_fields;
		/**
		 * One pair per PropField, in list order: the override checkbox connection, then the value
		 * connection.
		 */
		private final List<Pair<BoolPropConnection, IPropConnection>>                                                        d_connections;
		/**
		 * Remembered by load so reset can rebind the same elements.
		 */
		private Collection<ICompElement>                                                                                          d_currObjs = Collections.emptyList();

		public AdvancedDlg(Window parent, EditorPanel panel)
		{
			super(parent, Intl.intl("Additional Occupant Parameters"), 11);

			final Comm comm = new Comm();
			final MerlinData md = MerlinApp.getApp().getData();
			// Before changing an override, unsaved edits are resolved: Yes applies them, No
			// reloads the dialog, and Cancel or closing aborts without touching the override.
			// After the override changes, the dialog reloads so its controls show the new state.
			final ILabelGenerator labels = new LabelGenerator(md)
			{
				@Override public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized)
				{
					if(AdvancedDlg.this.isModified())
					{
						final String msg;
						if(setCustomized)
							msg = Intl.intl("Do you want to commit your unsaved changes before customizing this property? "
									+ "NOTE: Pressing \"No\" will reset this editor back to its initial state.");
						else
							msg = Intl.intl("Do you want to commit your unsaved changes before removing this property customization? "
									+ "NOTE: Pressing \"Yes\" will reset the current property to its default scenario value regardless. Pressing \"No\" will reset this editor "
									+ "back to its initial state.");
						int selection = JOptionPane.showConfirmDialog(AdvancedDlg.this, msg, Intl.intl("Commit unsaved changes?"), JOptionPane.YES_NO_CANCEL_OPTION);
						switch(selection)
						{
						case JOptionPane.YES_OPTION:
							AdvancedDlg.this.apply();
							break;

						case JOptionPane.NO_OPTION:
							AdvancedDlg.this.reset();
							break;

						case JOptionPane.CANCEL_OPTION:
						default:
							return;
						}
					}
					super.applyOverride(props, setCustomized);
					AdvancedDlg.this.reset();
				}
			};

			// Registers the dialog as its own listener so the button methods below receive
			// presses.
			addDlgListener(this);

			d_fields = Arrays.asList(
					new TabLbl(Intl.intl("Movement")), !MerlinApp.isFP() ? null : new BooleanField(panel, labels, PROP_ASSIST, Intl.intl("Yes"), Intl.intl("No"), false, Intl.intl("Requires Assistance"), null), 
					new BooleanField(panel, labels, PROP_REQUIRES_ASSISTANCE, Intl.intl("Yes"), Intl.intl("No"), false, Intl.intl("Requires Assistance to Move"),
							Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device).")),
					new BooleanField(
							panel,
							labels,
							PROP_OBEY_ONEWAY_DOORS,
							Intl.intl("Yes"),
							Intl.intl("No"),
							true,
							Intl.intl("Ignore One-way Door Restrictions"),
							guiUtil.encodeToHtmlLabel(Intl.intl("Controls whether occupants observe directionality of one-way doors,<br>"
									+ "stairs, and ramps. If they ignore it, they will go through in either <br>"
									+ "direction; if not, they will go only in the required direction."))),
					new EnumField<EscalatorPreference>(panel,
							labels,
							PROP_ESCALATOR_PREF,
							Intl.intl("Escalator Preference"),
							Intl.intl("Controls if occupants walk on escalators and moving walkways, or if they stand, where they stand"),
							EscalatorPreference.values(),
							(val) -> { return val != null ? val.name : "";}),
					new PropField<>(panel,
							labels,
							PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK,
							udfConn(),
							new MerlinUDF(10, UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true)),
							PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getDisplayName(),
							PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getHtmlDescr()),
					new PropField<>(panel,
							labels,
							PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE,
							udfConn(),
							new MerlinUDF(10, UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true)),
							PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getDisplayName(),
							PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getHtmlDescr()),
					new PropField<>(panel, labels, PROP_ATTRACTOR_RESTRICTIONS, (field, live) -> {
						// The attractor restrictions editor is reached through field.comp, since
						// it is not an IValEditor.
						final AttrRestrictionConn profConn = new AttrRestrictionConn(md, translateProp(field.prop), (AttrRestrictionsEditor)field.comp);
						profConn.setLive(live);
						return profConn;
					}, new AttrRestrictionsEditor(md), PROP_ATTRACTOR_RESTRICTIONS.getDisplayName(), PROP_ATTRACTOR_RESTRICTIONS.getHtmlDescr()),

					new TabLbl(Intl.intl("Restrictions")),
					new PropField<>(panel,labels,PROP_RESTRICTED_COMPONENTS, (field, live) -> {
						// Uses field.editor, which the first PropField constructor fills from comp
						// only when comp implements IValEditor.
						final CompRestrictionConn profConn = new CompRestrictionConn(md, translateProp(field.prop), (CompRestrictionsEditor)field.editor);
						profConn.setLive(live);
						return profConn;
					}, new CompRestrictionsEditor(md, labels),
                    Intl.intl("Restricted Components"), Intl.intl("Restricted Components.")),

					new TabLbl(Intl.intl("Door Choice")),
					Intl.intl("Cost Factors:"),
					new PropField<>(
							panel,
							labels,
							PROP_LOCAL_TRAVEL_TIME_FACTOR,
							udfConn(),
							new MerlinUDF(11, UnitDoubleVR.above(0.0, SIUS.unit(11), true)),
							Intl.intl("Current Room Travel Time"),
							guiUtil.encodeToHtmlLabel(Intl.intl("This value affects the cost of travelling to a door in the occupant's\ncurrent room.  Higher values increase a door's cost in this category."))),
					new PropField<>(
							panel,
							labels,
							PROP_LOCAL_QUEUE_TIME_FACTOR,
							udfConn(),
							new MerlinUDF(11, UnitDoubleVR.above(0.0, SIUS.unit(11), true)),
							Intl.intl("Current Room Queue Time"),
							guiUtil.encodeToHtmlLabel(Intl.intl("This value affects the cost of waiting in a queue at a door in the\noccupant's current room.  Higher values increase a door's cost in\nthis category."))),
					new PropField<>(
							panel,
							labels,
							PROP_TAIL_TIME_FACTOR,
							udfConn(),
							new MerlinUDF(11, UnitDoubleVR.above(0.0, SIUS.unit(11), true)),
							Intl.intl("Global Travel Time"),
							guiUtil.encodeToHtmlLabel(Intl.intl("This value affects the cost of travelling from a door in the occupant's\ncurrent room to an exit or the occupant's next goal. Higher values increase\na door's cost in this category."))),
					new PropField<>(
							panel,
							labels,
							PROP_ELEVATOR_WAIT_TIME,
							udfConn(),
							new MerlinUDF(1, UnitDoubleVR.above(0.0, SIUS.unit(1), true)),
							Intl.intl("Elevator Wait Time"),
							guiUtil.encodeToHtmlLabel(Intl.intl("This value determines for how long occupants wait for an elevator even if there\nis a faster alternative.\n"))),
					Intl.intl("Advanced"),
					new PropField<>(
							panel,
							labels,
							PROP_CURR_DOOR_PREF,
							udfConn(),
							new MerlinUDF(10, UnitDoubleVR.above(0.0, SIUS.unit(10), true)),
							Intl.intl("Current Door Preference"),
							guiUtil.encodeToHtmlLabel(Intl.intl("This value is used to help occupants stick to their currently chosen\n"
									+ "doors, preventing excessive switching.  A value of 100 % will cause\n"
									+ "occupants to never switch doors, and a value of 0 % will allow occupants\n" + "to freely change their selected doors."))),
					new PropField<>(
							panel,
							labels,
							PROP_CURRENT_ROOM_DIST_PENALTY,
							udfConn(),
							new MerlinUDF(0, UnitDoubleVR.above(0.0, SIUS.unit(0), true)),
							Intl.intl("Current Room Distance Penalty"),
							guiUtil.encodeToHtmlLabel(Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\n"
									+ "This value is used as a simple way to model fatigue.  The further an occupant\n"
									+ "travels in a room, the more the occupant prefers shorter distances over shorter\n"
									+ "times.<br>More precisely, every time the occupant travels this distance in the current\n"
									+ "room, the overall travel time cost will have doubled."))),

					new TabLbl(Intl.intl("Animation")),
					newPropField(panel, md, labels, PROP_ANIMS_IDLE),
					newPropField(panel, md, labels, PROP_ANIMS_MOVING),

					new TabLbl(Intl.intl("Output")),
					new BooleanField(panel, labels, PROP_PRINT_EXTRA_OUTPUT, Intl.intl("Yes"), Intl.intl("No"), false, Intl.intl("Output Detailed Data"),
							Intl.intl("Create a detailed output file with location and velocity information.")),

					new TabLbl(Intl.intl("Advanced")),
					new PropField<>(
							panel,
							labels,
							PROP_ACCEL_TIME,
							udfConn(),
							new MerlinUDF(1, UnitDoubleVR.above(0.0, SIUS.unit(1), true)),
							Intl.intl("Acceleration Time"),
							guiUtil.encodeToHtmlLabel(Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."))),
					new PropField<>(
							panel,
							labels,
							PROP_PERSIST_TIME,
							udfConn(),
							new MerlinUDF(1, UnitDoubleVR.above(0.0, SIUS.unit(1), true)),
							Intl.intl("Persist Time"),
							guiUtil.encodeToHtmlLabel(Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."))),
					new PropField<>(
							panel,
							labels,
							PROP_COLLISION_RESPONSE_TIME,
							udfConn(),
							new MerlinUDF(1, UnitDoubleVR.above(0.0, SIUS.unit(1), true)),
							Intl.intl("Collision Response Time"),
							guiUtil.encodeToHtmlLabel(Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."))),
					new PropField<>(panel, labels, PROP_SLOW_FACTOR, udfConn(), new MerlinUDF(11, UnitDoubleVR.above(0.0, SIUS.unit(11), true)),
							Intl.intl("Slow Factor"), guiUtil.encodeToHtmlLabel(Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n"
									+ "allowing the occupant to consider more travel directions."))),
					new PropField<>(panel, labels, PROP_BOUNDARY_LAYER, udfConn(), new MerlinUDF(0, UnitDoubleVR.above(0.0, SIUS.unit(0), true)),
							Intl.intl("Wall Boundary Layer"), guiUtil.encodeToHtmlLabel(Intl.intl("The distance the occupant tries to maintain with walls."))),
					new PropField<>(panel, labels, PROP_SPACING, editorConn(true),
							new PersonalDistanceEditor(comm, 1), Intl.intl("Personal Distance"),
							guiUtil.encodeToHtmlLabel(Intl.intl("Controls the spacing of occupants when queueing or travelling with restricted speed."))),
					new PropField<>(panel, labels, PROP_SOCIAL_DIST_FILTER, editorConn(true),
							new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Distance from Occupants with Tags"), () ->
							{
								// Each popup opens a new tag filter editor.
								return new ObjsFilterEditor<Tag>(new ObjsFilterEditorComponents<>(null, Tag.class, new TagsEditor(true)));
							}, (v) ->
							{
								// The filter's display text comes from its own format method.
								return v.format(30);
							}),
							PROP_SOCIAL_DIST_FILTER.getDisplayName(), PROP_SOCIAL_DIST_FILTER.getDisplayDesc()),
					new PropField<>(panel, labels, PROP_SOCIAL_DIST, udfConn(), new MerlinUDF(0, UnitDoubleVR.above(0.0, SIUS.unit(0), true)), Intl.intl("Social Distance"),
							guiUtil.encodeToHtmlLabel(Intl.intl("The preferred distance to other occupants outside the occupant's movement group\n"
									+ "and whom are accepted by <b>Social Distance Occupants</b>."))),
					new PropField<>(panel, labels, PROP_SPEED_IN_SMOKE, editorConn(true),
							new SpeedInSmokeEditor(comm), PROP_SPEED_IN_SMOKE.getDisplayName(), PROP_SPEED_IN_SMOKE.getDisplayDesc()),

					new TabLbl(Intl.intl("Advanced Speed")),

					Intl.intl("Level Terrain"), newFunctionProp(panel, labels, PROP_FUNDAMENTAL),
					Intl.intl("Stairs"), newFunctionProp(panel, labels, PROP_STAIR_SPEED_UP), newSlopeFunctionProp(panel, labels, PROP_STAIR_FUNDAMENTAL_UP), newFunctionProp(panel, labels, PROP_STAIR_SPEED_DOWN), newSlopeFunctionProp(panel, labels, PROP_STAIR_FUNDAMENTAL_DOWN),
					Intl.intl("Ramps"), newFunctionProp(panel, labels, PROP_RAMP_SPEED_UP), newSlopeFunctionProp(panel, labels, PROP_RAMP_FUNDAMENTAL_UP), newFunctionProp(panel, labels, PROP_RAMP_SPEED_DOWN), newSlopeFunctionProp(panel, labels, PROP_RAMP_FUNDAMENTAL_DOWN)
					);

			// Sized for the worst case of one pair per list entry.
			d_connections = new ArrayList<>(d_fields.size());

			// Until the first tab marker, rows go straight into the dialog pane's grid; each tab
			// marker then switches to a new tab panel.
			final GridBagHelper dlgGb = new GridBagHelper(getDialogPane());
			final JTabbedPane tabPane = new JTabbedPane();
			guiPanel currTabPnl = getDialogPane();
			GridBagHelper gb = dlgGb;
			// iCount is 0 at the start of a tab and 1 once a separator has indented the rows, so
			// the next separator first unindents; in the door choice tab, "Cost Factors:" indents
			// four fields and "Advanced" unindents and indents again rather than nesting.
			for(int m = 0, iCount = 0; m < d_fields.size(); m++)
			{
				final Object prop = d_fields.get(m);
				// The assistance field is null unless MerlinApp.isFP() holds, and is skipped here.
				if(prop == null)
					continue;
				if(prop instanceof TabLbl)
				{
					// Finalize current tab's contents
					if((gb != null) && (gb != dlgGb))
						gb.finalizeRows();

					// New tab
					currTabPnl = new guiPanel();
					// Each tab panel gets a 12-pixel empty border on every side.
					currTabPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
					gb = new GridBagHelper(currTabPnl);
					tabPane.addTab(((TabLbl)prop).lbl, currTabPnl);
					// A new tab starts with no separator indentation open.
					iCount = 0;
				}
				else if(prop instanceof String)
				{
					// This is a separator
					if(iCount > 0)
						gb.unindent();
					gb.addFilledRow(new TitleSeparator((String)prop));
					gb.indent();
					iCount = 1;
				}
				else if(prop instanceof Component)
				{
					gb.addRow(prop, new double[]{0.0, 2.0});
				}
				else
				{
					// Connections are built non-live and kept only in d_connections, so edits
					// reach the model only through apply.
					final PropField pf = (PropField)prop;
					final IPropConnection conn = (pf.newConn.create(pf, false));
					final BoolPropConnection lconn = (BoolPropConnection)pf.newIsLocalConn(false);
					d_connections.add(new Pair<>(lconn, conn));
					gb.addRow(pf.localCB, pf.comp, 1.0, 0);
				}
			}

			// Finalize last tab's contents
			gb.finalizeRows();
			// The tab pane fills the dialog in both directions.
			dlgGb.addRow(tabPane, new double[]{1.0, 1.0}, new int[]{0, 0});
		}

		/**
		 * Marker in the field list that starts a new tab with this label.
		 */
		private static class TabLbl
		{
			public final String lbl;

			public TabLbl(String lbl)
			{
				this.lbl = lbl;
			}
		}

		/**
		 * Binds the override connection before the value connection of each pair, then clears the
		 * modified flag so the loaded values do not count as edits.
		 */
		public void load(Collection<ICompElement> objs)
		{
			d_currObjs = objs;
			for(Pair<BoolPropConnection, IPropConnection> pc : d_connections)
			{
				pc.v1.bind(objs); // local bool conn
				pc.v2.bind(objs); // prop
			}
			setModified(false);
		}

		/**
		 * Rebinds the remembered elements, discarding any unsaved edits.
		 */
		public void reset()
		{
			load(d_currObjs);
		}

		/**
		 * Apply and OK both commit; the close that follows OK is left to the dialog base class.
		 */
		public void applyPressed()
		{
			apply();
		}

		public void okPressed()
		{
			apply();
		}

		/**
		 * Nothing to undo on cancel, since the non-live connections have not written anything yet.
		 */
		public void cancelPressed()
		{
		}

		public void closePressed()
		{
		}

		public void helpPressed()
		{
		}

		public void resetPressed()
		{
		}

		/**
		 * Runs as one commit operation with model updates paused and a single undo step. For each
		 * pair the override state is committed first, and the value is committed only when its
		 * checkbox is selected, so an unchecked row just removes the local value without writing
		 * the editor's contents.
		 */
		public void apply()
		{
			runCommitOp(getClass(), "editAdvanced", true, null, (app, md) -> {
				md.pauseUpdates();
				Undo.begin(Intl.intl("Edit Advanced Occ Params"));
				for(Pair<BoolPropConnection, IPropConnection> pc : d_connections)
				{
					pc.v1.commit();
					if(pc.v1.getControl().isSelected())
						pc.v2.commit();
				}

				setModified(false);
				Undo.end(md);
				md.resumeUpdates();
			});
		}
	}

   /**
    * Connects the attractor restrictions editor; writing uses the editor's current filter and
    * reading shows a null filter, displayed as mixed, for anything that is not an ObjsFilter.
    */
   private static class AttrRestrictionConn extends ASinglePropConnection<AttrRestrictionsEditor>
   {
		public AttrRestrictionConn(MerlinData md, IObjectProp<ICompElement, ObjsFilter<Attractor>> prop, AttrRestrictionsEditor control)
        {
            super(prop, control);
        }

        @Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, AttrRestrictionsEditor comp)
        {
			setPropRecursive(Intl.intl("Set Trigger Restrictions"), (IObjectProp<ICompElement, ObjsFilter<Attractor>>)prop, objs, comp.commit());
        }

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AttrRestrictionsEditor comp)
        {
			final Object restr = ((IObjectProp<ICompElement, ObjsFilter<Attractor>>)prop).get(MerlinApp.getApp().getData(), objs);
			comp.init((restr instanceof ObjsFilter) ? (ObjsFilter<Attractor>)restr : null);
			comp.setModified(false);
        }
    }

	/**
	 * Button that shows the current attractor filter as text; clicking opens AttrRestrDlg seeded
	 * with that filter and keeps the result only when the dialog returns 1 and the filter changed.
	 */
	private static class AttrRestrictionsEditor extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private final HTMLBtn editor;
		private ObjsFilter<Attractor> restrictions;
		protected boolean d_modified = false;

		public AttrRestrictionsEditor(MerlinData md)
		{
			editor = new HTMLBtn("");
			editor.setWrapEnabled(false);
			editor.setPreferredWidth(150);
			editor.addActionListener(e ->
			{
				// Clicks are ignored while the button is disabled.
				if(!editor.isEnabled())
					return;
				final Window owner = SwingUtilities.getWindowAncestor(AttrRestrictionsEditor.this);

				final AttrRestrDlg dlg = new AttrRestrDlg(owner, md);
				dlg.restrPanel.setValue(restrictions);
				if(dlg.doModal() != 1)
					return;

				final ObjsFilter<Attractor> newVal = dlg.restrPanel.getValue();
				// An unchanged filter leaves the modified flag and the text as they are.
				if(Objects.equals(newVal, restrictions))
					return;
				restrictions = newVal;
				setModified(true);
				updateDesc();
			});

			final GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(editor, new double[]{1.0, 1.0});
		}

		/**
		 * Returns the held filter without clearing the modified flag.
		 */
		public ObjsFilter<Attractor> commit()
		{
			return restrictions;
		}

		/**
		 * A null filter is shown as "<mixed>" written with HTML entities, since the button renders
		 * HTML; only a real filter sets a tooltip.
		 */
		private void updateDesc()
		{
			if(restrictions != null)
			{
				final String str = restrictions.toString();
				editor.setText(str);
				editor.setToolTipText(str);
			}
			else
			{
				editor.setText(Intl.intl("&lt;mixed&gt;"));
				editor.setToolTipText(null);
			}
		}

		public void init(ObjsFilter<Attractor> restrictions)
		{
			this.restrictions = restrictions;
			updateDesc();
		}

		/**
		 * Keeps the local flag in step with the panel's own modified state.
		 */
		@Override
		public void setModified(boolean modified)
		{
			d_modified = modified;
			super.setModified(modified);
		}

		public boolean isModified()
		{
			return d_modified;
		}
	}

	/**
	 * Dialog hosting the attractor filter editor; restrPanel is public so the restrictions editor
	 * can load and read the filter directly.
	 */
	private static class AttrRestrDlg extends guiDialog
	{
		private static final long serialVersionUID = 1L;

		public final AttractorsFilterEditorComponents restrPanel;

		public AttrRestrDlg(Window parent, MerlinData md)
		{
			super(parent, Intl.intl("Trigger Restrictions"), 9);
			// The filter editor is built on the application's data object rather than the md
			// argument.
			this.restrPanel = new AttractorsFilterEditorComponents(MerlinApp.getApp().getData(), true);

			final GridBagHelper gb = new GridBagHelper(getDialogPane());
			restrPanel.addToLayout(gb);
			gb.finalizeRows();

		}

		/**
		 * Returns false as soon as either check fails; the filter panel is validated only after
		 * the base dialog validation passes.
		 */
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if(!super.validateData(showWarn, allowModify))
				return false;
			return restrPanel.validateData(this, showWarn, allowModify);
		}
	}
}
