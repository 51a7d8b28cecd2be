/*
 * Edits one occupant profile (OccProfile) in a Swing form: a header row of description, tags,
 * avatar model and color sits above seven tabbed sub-panels, and each sub-panel owns one group of
 * profile properties. init reads the profile under the data read lock and pushes its values into
 * the header and into every sub-panel. commit runs an undoable operation under the write lock that
 * writes each editor back through setIfNotDefault. getChanges reuses the same write-back path on a
 * clone, without touching the data model, to work out which properties differ. Speed is edited
 * through a multi-mode editor that switches between simple curve entries and a popup holding the
 * advanced level, stair and ramp properties.
 */
package merlin.gui;

import common.data.EscalatorPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.property.Function1dProp;
import merlin.data.property.IDisplayProp;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.IFunction1d;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsPanel;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * preview hands back its argument unchanged, so this editor offers no live preview. Every real
 * change reaches the profile only through commit.
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile>
{

	private static final long serialVersionUID = 1;

	/**
	 * The name is shown read-only, and commitProfile never writes PROP_NAME, so this panel cannot
	 * rename a profile.
	 */
	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final StrTagsField d_tags;
	private final AvatarEditor d_model;
	private final ColorButton d_colorBtn;

	// panels for a tab view
	private final CharPanel d_propsPnl;
	private final MovementPanel d_behaviorPnl;
	private final RestrictionsPanel d_restrictionsPnl;
	private final DoorChoicePanel d_doorChoicePnl;
	private final AnimationPanel d_animPnl;
	private final OutputPanel d_outputPnl;
	private final AdvancedPanel d_advancedPnl;

	public ProfilesPanel(Window owner, ILabelGenerator labels)
	{
		setLayout(new GridBagLayout());

		MerlinData md = MerlinApp.getApp().getData();

		d_name = new guiTextField();
		d_name.setEditable(false);
		d_desc = new guiTextField();
		// Description edits are routed to the inherited d_comm listener rather than to a local
		// handler.
		d_desc.getDocument().addDocumentListener(d_comm);
		d_tags = new StrTagsField();

		d_colorBtn = new ColorButton(1);

		d_model = new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT);
		// Any change to the avatar model marks the whole panel modified, so the owner knows there
		// is something to commit.
		d_model.addValueListener(e ->
		{
			setModified(true);
		});

		// A single 12-pixel empty border instance is shared by all seven tabs. This gives every
		// tab the same inset.
		final Border border = BorderFactory.createEmptyBorder(12, 12, 12, 12);

		d_propsPnl = new CharPanel(md, labels);
		d_propsPnl.setBorder(border);
		d_behaviorPnl = new MovementPanel(md, labels);
		d_behaviorPnl.setBorder(border);
		d_restrictionsPnl = new RestrictionsPanel(md, labels);
		d_restrictionsPnl.setBorder(border);
		d_advancedPnl = new AdvancedPanel(md, labels);
		d_advancedPnl.setBorder(border);
		d_doorChoicePnl = new DoorChoicePanel(md, labels);
		d_doorChoicePnl.setBorder(border);
		d_animPnl = new AnimationPanel(md, labels);
		d_animPnl.setBorder(border);
		d_outputPnl = new OutputPanel(md, labels);
		d_outputPnl.setBorder(border);

		// The tab order here only sets what the user sees. init and commitProfile visit the panels
		// in their own fixed order.
		final JTabbedPane tb = new JTabbedPane();
		tb.addTab(CharPanel.TITLE, d_propsPnl);
		tb.addTab(MovementPanel.TITLE, d_behaviorPnl);
		tb.addTab(RestrictionsPanel.TITLE, d_restrictionsPnl);
		tb.addTab(DoorChoicePanel.TITLE, d_doorChoicePnl);
		tb.addTab(AnimationPanel.TITLE, d_animPnl);
		tb.addTab(OutputPanel.TITLE, d_outputPnl);
		tb.addTab(AdvancedPanel.TITLE, d_advancedPnl);

		// This MigLayout replaces the GridBagLayout set at the top of the constructor, before any
		// child is added. "wrap 2" puts each label and its field on one row, and the tab pane then
		// spans both columns and takes the spare height.
		setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[fill][fill]"));

		add(labels.lbl(OccProfile.PROP_NAME));
		add(d_name);
		add(labels.lbl(OccProfile.PROP_DESC));
		add(d_desc);
		add(labels.lbl(OccProfile.PROP_TAGS));
		add(d_tags);
		add(labels.lbl(OccProfile.PROP_OCCMODEL));
		// Gives the avatar editor a minimum height of 25 pixels.
		add(d_model, "height 25::");
		add(labels.lbl(OccProfile.PROP_COLOR));
		// "grow 0" keeps the color button at its preferred size instead of stretching it to fill
		// the column.
		add(d_colorBtn, "grow 0");
		add(tb, "span, pushy, grow");
	}

	@Override
	public OccProfile preview(OccProfile previewObj)
	{
		return previewObj;
	}

	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}

	@Override
	public void init(OccProfile dataObj)
	{
		// A null profile skips loading, but the panel is still disabled and its modified flag is
		// still cleared below. This way a stale selection never looks editable.
		if (dataObj != null)
		{
			MerlinData md = MerlinApp.getApp().getData();
			// The read lock is held while every property is read, so the profile cannot change
			// halfway through a load. try-with-resources releases the lock even if a sub-panel
			// throws.
			try (MerlinData.ReadLock lock = md.lockRead())
			{

				d_name.setText(dataObj.getProperty(OccProfile.PROP_NAME));
				d_desc.setText(dataObj.getProperty(OccProfile.PROP_DESC));
				d_tags.setTypedValue(TagsUtil.tagsAsStrings(dataObj.getProperty(OccProfile.PROP_TAGS)));

				Point3f c3f = dataObj.getProperty(OccProfile.PROP_COLOR);
				// The profile stores color as a Point3f with each component from 0 to 1, which
				// maps directly onto the float Color constructor. Alpha is forced to 1, so stored
				// colors are always opaque.
				d_colorBtn.setColor(new Color(c3f.x, c3f.y, c3f.z, 1));

				d_model.setValue(Property.of(dataObj.getProperty(OccProfile.PROP_OCCMODEL)));
				d_propsPnl.init(dataObj);
				d_behaviorPnl.init(dataObj);
				d_restrictionsPnl.init(dataObj);
				d_advancedPnl.init(dataObj);
				d_outputPnl.init(dataObj);
				d_doorChoicePnl.init(dataObj);
				d_animPnl.init(dataObj);
			}
		}
		// Enabling follows whether a profile was given. The modified flag is reset after loading,
		// because the setValue calls above may have fired change listeners.
		setEnabled(dataObj != null);
		setModified(false);
		repaint();
	}

	@Override
	public OccProfile commit(final OccProfile dataObj)
	{
		if (dataObj != null)
		{
			// The write happens inside an AMerlinOp handed to UIHook.run rather than inline. The
			// profile is changed only when that operation runs.
			AMerlinOp op = new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData md)
				{
					try (MerlinData.WriteLock lock = md.lockWrite())
					{
						// Undo.begin and Undo.end bracket the whole write, so the restore entry
						// and every property change form one undo step labelled "Edit Profile".
						Undo.begin(Intl.intl("Edit Profile"));
						commitProfile(md, dataObj, true);
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			UIHook.run(this, "ProfilesPanel.commit", op, 0);
		}
		// The flag is cleared even when dataObj is null or the operation has not yet run. The same
		// object is returned to the caller.
		setModified(false);
		return dataObj;
	}

	/**
	 * Copies the editor state into profile. With commitToDataModel true, it first records an undo
	 * restore entry, resolves tag strings into Tag objects, commits the social-distance filter
	 * against md, and clears each sub-panel's modified flag. With false, as getChanges uses it
	 * with md null, it skips each of those steps and so never touches md.
	 */
	private void commitProfile(MerlinData md, OccProfile profile, boolean commitToDataModel)
	{
		if (profile == null) return;

		// The restore entry is inserted before any setter runs, so it captures the profile as it
		// was before this edit.
		if (commitToDataModel) Undo.insertUndoEntry_restore(md, profile);

		profile.setIfNotDefault(OccProfile.PROP_DESC, d_desc.getText());
		Color c = d_colorBtn.getColor();
		// Converts the 0–255 integer channels back to 0–1 floats, and alpha is dropped. For
		// example, RGB (255, 128, 0) becomes (1.0, about 0.502, 0.0).
		Point3f c3f = new Point3f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
		profile.setIfNotDefault(OccProfile.PROP_COLOR, c3f);

		// d_model holds its value wrapped in a Property, which init builds with Property.of, so
		// get() unwraps the avatar before storing it.
		profile.setIfNotDefault(OccProfile.PROP_OCCMODEL, d_model.getValue().get());
		if (commitToDataModel)
		{
			assert (md != null);
			// Tags are resolved only for a real commit, because getOrCreateTags works against md.
			// For a preview, getChanges compares the tag strings directly instead.
			profile.setIfNotDefault(OccProfile.PROP_TAGS, TagsUtil.getOrCreateTags(d_tags.getValue(), md));
		}

		// AdvancedPanel is the only sub-panel that also receives md, because its social-distance
		// filter commit needs the data model.
		d_propsPnl.commit(profile, commitToDataModel);
		d_behaviorPnl.commit(profile, commitToDataModel);
		d_restrictionsPnl.commit(profile, commitToDataModel);
		d_advancedPnl.commit(md, profile, commitToDataModel);
		d_outputPnl.commit(profile, commitToDataModel);
		d_doorChoicePnl.commit(profile, commitToDataModel);
		d_animPnl.commit(profile, commitToDataModel);

	}

	/**
	 * Creates a temp profile based upon the current editor state, then
	 * returns all props whose values differ from the original profile
	 */
	public Collection<IDisplayProp> getChanges(OccProfile origProf)
	{
		// create a temp profile based upon current editors
		OccProfile tempProf = origProf.clone();
		// The clone keeps origProf untouched. Passing null for md works because commitToDataModel
		// false skips every use of md in commitProfile.
		commitProfile(null, tempProf, false);

		// for each prop, return any with different value.
		// (currently scan all props)
		Collection<IDisplayProp> changes = new ArrayList<>();

		// for tags use a special check for prop Tags

		Set<String> strTagsNew = d_tags.getValue();
		// Tags are compared as sets of strings, because the clone's tag property is never
		// rewritten in preview mode. Order does not matter: {"a","b"} and {"b","a"} count as
		// equal. The loop below cannot add PROP_TAGS a second time, since the clone's tags still
		// equal the original's.
		Set<String> strTagsOld = TagsUtil.tagsAsStrings(origProf.getProperty(OccProfile.PROP_TAGS));
		if (!strTagsNew.equals(strTagsOld)) changes.add(OccProfile.PROP_TAGS);

		// Entries that are not IPropertySet.Prop are ignored. Objects.equals makes the comparison
		// safe when either value is null, and it relies on each value type's equals.
		for (Object o : tempProf.getPropTypes(0))
		{
			if (o instanceof IPropertySet.Prop)
			{
				IPropertySet.Prop<?> prop = (IPropertySet.Prop<?>)o;
				if (!Objects.equals(tempProf.getProperty(prop), origProf.getProperty(prop)))
				{
					// Only IDisplayProp properties are returned. A changed property of any other
					// kind trips the assertion when assertions are on, and is silently skipped
					// when they are off.
					assert(prop instanceof IDisplayProp); // presumably all props are display props.
					if (prop instanceof IDisplayProp) changes.add((IDisplayProp)prop);
				}
			}
		}

		return changes;
	}

	/**
	 * Shows a modal Yes/No dialog with the value group name in bold, and returns true only for
	 * Yes. Closing the dialog returns CLOSED_OPTION, which counts as No.
	 */
	public static boolean checkReset(Component comp, String valType)
	{
		int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(comp),
			String.format("<html>" + Intl.intl("Are you sure you want to reset to the default <b>%s</b> values?") + "</html>", valType), Intl.intl("Confirm Reset"),
			JOptionPane.YES_NO_OPTION);
		return (option == JOptionPane.YES_OPTION);
	}

	/**
	 * Characteristics tab, covering priority, speed (simple or advanced) and body shape. The speed
	 * editor works on a separate OccProfile that carries only the advanced speed properties.
	 */
	private static class CharPanel extends guiPanel
	{

		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Characteristics");

		// Combines all the speed properties (Maximum speed + advanced speed props) into a single value
		private final IValEditor<OccProfile> d_speed;
		private final guiIntField d_priorityFld;
		private final JButton d_resetBtn;
		private final ShapeEditor.ShapePnl d_shapePnl;

		public CharPanel(MerlinData md, ILabelGenerator labels)
		{
			WrappedComp<guiLabel> speedLbl = labels.lbl(OccProfile.PROP_MAXVEL);
			d_speed = newSpeedEditor();
			WrappedComp<guiLabel> priorityLbl = labels.lbl(OccProfile.PROP_PRIORITY_LEVEL);
			d_priorityFld = new guiIntField(IntVR.above(0, true));
			d_priorityFld.setColumns(6);
			d_shapePnl = new ShapeEditor.ShapePnl(md, labels, 15);
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			// Reset asks for confirmation, then loads a fresh default OccProfile into the fields.
			// It then marks the panel modified, so the defaults are written on the next commit.
			// The other tabs repeat this pattern.
			d_resetBtn.addActionListener(event ->
			{
				if (!checkReset(this, TITLE)) return;
				init(new OccProfile());
				setModified(true);
			});

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(priorityLbl, d_priorityFld, 1, GridBagHelper.Fill.HORIZONTAL);
			gb.add(speedLbl);
			d_speed.add(gb);
			d_shapePnl.add(md, labels, gb, this);
			// The glue row before the reset button takes up the spare vertical space, leaving the
			// button as the last row.
			gb.addRow(Box.createGlue(), new double[]{0.0, 1.0});
			gb.addRow(d_resetBtn, 0);
		}

		// init
		public void init(OccProfile dataObj)
		{
			assert (dataObj != null);
			// The speed editor is handed a new profile holding copies of only the ten advanced
			// speed properties, so it never holds the real profile.
			d_speed.setValue(getSpeedVal(dataObj));
			// Priority is stored as a value distribution (an urn), and only its dominant value is
			// shown. On commit it is written back as a Urn built from that one value.
			d_priorityFld.setValue(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_PRIORITY_LEVEL)));
			d_shapePnl.load(dataObj.getProperty(OccProfile.PROP_SHAPE));

			setModified(false);
			repaint();
		}

		private static <T> IUrn<T> toUrn(T value)
		{
			return new Urn<>(value);
		}

		// commit
		public void commit(OccProfile dataObj, boolean commitToDataModel)
		{
			assert(dataObj != null);

			// convert UI to OccProfile
			saveSpeed(dataObj, d_speed.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_PRIORITY_LEVEL, toUrn((Integer)d_priorityFld.getValue()));
			dataObj.setIfNotDefault(OccProfile.PROP_SHAPE, d_shapePnl.save());
			
			// Preview commits from getChanges leave the modified flag set. Only a real commit
			// clears it.
			if(commitToDataModel) setModified(false);
		}

		// Extract all the UI speed fields
		private OccProfile getSpeedVal(OccProfile val)
		{
			// Copy over the speed props
			OccProfile adv = new OccProfile();
			copyAdvancedVals(val, adv);
			return adv;
		}

		// Copy the speed into the OccProfile
		private void saveSpeed(OccProfile val, OccProfile speed)
		{
			// Copy over the speed values
			copyAdvancedVals(speed, val);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private static void copyAdvancedVals(OccProfile src, OccProfile target)
		{
			// Copies each property in ADVANCED_SPEED_PROPS from src to target through
			// setIfNotDefault. The raw Prop type lets values of mixed types pass through one loop.
			for (IPropertySet.Prop prop : ADVANCED_SPEED_PROPS)
			{
				target.setIfNotDefault(prop, src.getProperty(prop));
			}
		}
		
		@Override 
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			// The inherited checks run first, and the shape panel is consulted only if they pass.
			if(!super.validateData(showWarn, allowModify)) return false;
			return d_shapePnl.validateData(showWarn, allowModify);
		}
	}

	/**
	 * Adapts one curve editor so it edits an OccProfile that carries only PROP_MAXVEL. This lets
	 * it serve as a simple entry inside the profile-typed multi-value speed editor.
	 */
	private static class ProfileSpeedEditor extends AValEditor<OccProfile>
	{

		private static final long serialVersionUID = 1;

		private final IValEditor<? extends ICurve> d_curveEditor;

		public ProfileSpeedEditor(IValEditor<? extends ICurve> curveEditor)
		{
			super(OccProfile.class);
			d_curveEditor = curveEditor;

			// propagate updates from the curve editor
			d_curveEditor.addValueListener(e ->
			{
				updateValue();
			});

			// also include component
			add(d_curveEditor.getComponent());
		}

		@Override
		public boolean isLive()
		{
			return true;
		}

		@Override
		public String formatNonLiveValue()
		{
			return "";
		}

		@Override
		public void add(GridBagHelper gb)
		{
			gb.add(d_curveEditor.getComponent(), 1.0);
		}

		/**
		 * The cast is unchecked, because the wrapped editor's exact curve type is known only
		 * through the wildcard. newSpeedEditor's entry filter checks the curve type before this
		 * editor is selected.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void loadValue(OccProfile value)
		{
			((IValEditor<ICurve>)d_curveEditor).setValue((ICurve)value.getProperty(OccProfile.PROP_MAXVEL));
		}

		@Override
		protected OccProfile saveValue(Mediator mediator)
		{
			// The result holds only PROP_MAXVEL, set with setProperty and not setIfNotDefault, so
			// a default speed is still carried. saveSpeed then copies the other speed properties
			// from this otherwise default profile.
			OccProfile result = new OccProfile();
			result.setProperty(OccProfile.PROP_MAXVEL, (ICurve)d_curveEditor.getValue());
			return result;
		}
	}

	/**
	 * Builds the speed editor as a MultiValEditor. It has one simple entry for each curve editor
	 * from VerboseCurveEditor.getEntries, each wrapped in a ProfileSpeedEditor, plus a final
	 * "Advanced" entry backed by a popup AdvancedSpeedEditor. A simple entry's filter accepts a
	 * profile only when no advanced property differs from its default and the maximum-speed curve
	 * fits that entry's type and filter. The Advanced filter accepts any non-null profile.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static IValEditor<OccProfile> newSpeedEditor()
	{
		// Check if the profile has any value for the advance speed props
		// Can't get it from the profile editor since it needs to be call instantly
		final Predicate<OccProfile> isAdvanced = prof -> ADVANCED_SPEED_PROPS.stream().anyMatch(
			prop -> prop != OccProfile.PROP_MAXVEL && !Objects.equals(prof.getProperty(prop), prop.defVal));

		// Base speed edit
		Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> curveEntries = VerboseCurveEditor.getEntries(5, 15,
			false, UnitDoubleVR.above(0., SIUS.unit(5), true));
		List<MultiValEditor.Entry<OccProfile, ? extends OccProfile>> speedEntries = new ArrayList<>();
		for (MultiValEditor.Entry<ICurve, ? extends ICurve> entry : curveEntries)
		{
			MultiValEditor.Entry<OccProfile, ? extends OccProfile> newEntry = new MultiValEditor.Entry<>(entry.key, entry.tooltip, new ProfileSpeedEditor(entry.editor), prof ->
			{
				if (prof == null || isAdvanced.test(prof)) return false;
				ICurve curve = prof.getProperty(OccProfile.PROP_MAXVEL);
				// The isInstance check comes first, so the raw Predicate cast only ever receives a
				// curve of the type the entry's filter expects.
				boolean result = entry.editor.getType().isInstance(curve) && ((Predicate)entry.filter).test(curve);
				return result;
			}, entry.init, prof ->
			{
				OccProfile result = new OccProfile();

				// The converter keeps only the maximum-speed curve, converted by the original
				// entry. Any advanced values are dropped when the user switches to a simple entry.
				ICurve t = entry.converter.apply(prof.getProperty(OccProfile.PROP_MAXVEL));
				result.setProperty(OccProfile.PROP_MAXVEL, t);
				return result;
			});
			speedEntries.add(newEntry);
		}

		// Advanced speed edit
		PopupValEditor<OccProfile> advSpeedEditor = new PopupValEditor<>(PopupValEditor.Mode.BUTTON, OccProfile.class, Intl.intl("Advanced Speed Properties"),
			AdvancedSpeedEditor::new, AdvancedSpeedEditor::format);
		speedEntries.add(new MultiValEditor.Entry<>(Intl.intl("Advanced"),
			"<html>" + Intl.intl("Enter advanced speed properties, such as the speed-density profile<br>and ramp and stair speeds."), advSpeedEditor,
			o -> o != null, advSpeedEditor::editValue, o -> o));

		return new MultiValEditor<>(OccProfile.class, speedEntries, false);
	}

	/**
	 * Lists the ten speed properties moved as one group between a profile and the speed editor.
	 * PROP_MAXVEL is included so it is copied with the rest, but isAdvanced skips it when deciding
	 * whether a profile needs the advanced entry.
	 */
	private static List<IPropertySet.Prop<?>> ADVANCED_SPEED_PROPS = Arrays.asList((IPropertySet.Prop<?>)OccProfile.PROP_MAXVEL, OccProfile.PROP_FUNDAMENTAL,
		OccProfile.PROP_STAIR_SPEED_UP, OccProfile.PROP_STAIR_FUNDAMENTAL_UP, OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN,
		OccProfile.PROP_RAMP_SPEED_UP, OccProfile.PROP_RAMP_FUNDAMENTAL_UP, OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);

	private static guiLabel newLabel(Function1dProp prop)
	{
		// The label text is the property description followed by a colon. The long description,
		// when present, becomes the tooltip.
		guiLabel lbl = new guiLabel(prop.desc + ":");
		if (prop.longDesc != null) lbl.setToolTipText(prop.longDesc);
		return lbl;
	}

	/**
	 * Popup editor for the full set of speed properties, arranged in Level Terrain, Stairs and
	 * Ramps tabs. Its value is a fresh OccProfile that holds only these properties.
	 */
	private static class AdvancedSpeedEditor extends AValEditor<OccProfile>
	{

		private static final long serialVersionUID = 1L;

		private final VerboseCurveEditor d_levelSpeed;
		private final IValEditor<IFunction1d> d_levelFundamental;
		private final SlopedSpeedEditor d_stairEditor;
		private final SlopedSpeedEditor d_rampEditor;

		public AdvancedSpeedEditor()
		{
			super(OccProfile.class);

			d_levelSpeed = registerEd(
				new VerboseCurveEditor(5, false));
			d_levelFundamental = registerEd(Function1dEditorFactory.nonNullable(OccProfile.PROP_FUNDAMENTAL.fprop,
																				false,
																				() -> null,
																				Function1dEditorFactory.GENERAL_TYPES));

			guiPanel levelPnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(levelPnl, true);
			gb.add(Intl.intl("Speed:"));
			d_levelSpeed.add(gb);
			gb.nextRow();
			gb.add(ProfilesPanel.newLabel(OccProfile.PROP_FUNDAMENTAL.fprop));
			d_levelFundamental.add(gb);
			gb.nextRow();
			gb.finalizeRows();

			// The stair and ramp editors receive a Supplier rather than a value, so their sloped
			// fundamental editors read the level speed-density function as it currently stands in
			// the editor.
			d_stairEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Stair"), () -> d_levelFundamental.getValue(),
				OccProfile.PROP_STAIR_SPEED_UP, OccProfile.PROP_STAIR_FUNDAMENTAL_UP, OccProfile.PROP_STAIR_SPEED_DOWN,
				OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.SFPE_STAIR_FUNCTION));
			d_rampEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Ramp"), () -> d_levelFundamental.getValue(), OccProfile.PROP_RAMP_SPEED_UP,
				OccProfile.PROP_RAMP_FUNDAMENTAL_UP, OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, OccProfile.SFPE_RAMP_FUNCTION));

			guiPanel stairsPnl = new guiPanel();
			gb = new GridBagHelper(stairsPnl, true);
			gb.addFilledRow(d_stairEditor);
			gb.finalizeRows();

			guiPanel rampsPnl = new guiPanel();
			gb = new GridBagHelper(rampsPnl, true);
			gb.addFilledRow(d_rampEditor);
			gb.finalizeRows();

			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(Intl.intl("Level Terrain"), levelPnl);
			tabs.addTab(Intl.intl("Stairs"), stairsPnl);
			tabs.addTab(Intl.intl("Ramps"), rampsPnl);

			JButton resetButton = new JButton(Intl.intl("Reset to Defaults..."));
			resetButton.setToolTipText(Intl.intl("Resets the advanced speed properties."));
			resetButton.addActionListener(e ->
			{
				if (!checkReset(this, Intl.intl("Speed"))) return;
				// Setting a fresh default profile reloads every field through loadValue, so all
				// speed properties return to their defaults.
				setValue(new OccProfile());
			});

			gb = new GridBagHelper(this);
			gb.addFilledRow(tabs);
			gb.addFilledRow("<html>" + Intl.intl(
				"NOTE: When simulating in SFPE mode, all advanced speed properties are ignored except for <i>Speed</i>."));
			gb.addRow(resetButton, 0);
			gb.finalizeRows();
		}

		@Override
		public boolean isLive()
		{
			return true;
		}

		@Override
		public String formatNonLiveValue()
		{
			return "";
		}

		@Override
		protected void updateValue()
		{
			super.updateValue();
		}

		@Override
		public void add(GridBagHelper gb)
		{
			// The whole editor, tabs included, is placed into the caller's grid with weight 1.0.
			gb.add(this, 1.0);
		}

		@Override
		protected void loadValue(OccProfile value)
		{
			// The stair and ramp editors each read their own four properties from the same
			// profile.
			d_levelSpeed.setValue(value.getProperty(OccProfile.PROP_MAXVEL));
			d_levelFundamental.setValue(value.getProperty(OccProfile.PROP_FUNDAMENTAL));
			d_stairEditor.load(value);
			d_rampEditor.load(value);
		}

		@Override
		protected OccProfile saveValue(Mediator mediator)
		{
			// The result starts from defaults, and each editor value is written with
			// setIfNotDefault. The stair and ramp editors then add their four properties each.
			OccProfile adv = new OccProfile();
			adv.setIfNotDefault(OccProfile.PROP_MAXVEL, d_levelSpeed.getValue());
			adv.setIfNotDefault(OccProfile.PROP_FUNDAMENTAL, d_levelFundamental.getValue());

			d_stairEditor.save(adv);
			d_rampEditor.save(adv);

			return adv;
		}

		/**
		 * Builds a one-line summary, for example "Speed=<curve>; Custom stair speed". The speed is
		 * always shown, and each other group is noted only when one of its properties differs from
		 * its default.
		 */
		public static String format(OccProfile adv)
		{
			StringBuilder str = new StringBuilder();
			str.append(String.format(Intl.intl("Speed=%s"), guiCurveUtil.format(adv.getProperty(OccProfile.PROP_MAXVEL))));
			if (isCustom(adv, OccProfile.PROP_FUNDAMENTAL))
			{
				str.append("; ");
				str.append(Intl.intl("Custom speed-density profile"));
			}
			if (isCustom(adv, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_UP, OccProfile.PROP_STAIR_SPEED_DOWN,
				OccProfile.PROP_STAIR_SPEED_UP)) str.append("; ").append(Intl.intl("Custom stair speed"));
			if (isCustom(adv, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_UP, OccProfile.PROP_RAMP_SPEED_DOWN,
				OccProfile.PROP_RAMP_SPEED_UP)) str.append("; ").append(Intl.intl("Custom ramp speed"));

			return str.toString();
		}

		/**
		 * Returns true as soon as any given property differs from its declared default.
		 * Objects.equals handles null values, and an empty list returns false.
		 */
		private static boolean isCustom(OccProfile profile, IPropertySet.Prop<?>... props)
		{
			for (IPropertySet.Prop<?> prop : props)
				if (!Objects.equals(profile.getProperty(prop), prop.defVal)) return true;
			return false;
		}
	}

	/**
	 * Edits the up and down speed factors and the up and down speed-density functions for one
	 * sloped surface, stair or ramp. The four property keys are chosen by the caller, so one class
	 * serves both surfaces.
	 */
	private static class SlopedSpeedEditor extends guiPanel
	{
		private static final long serialVersionUID = 1;
		private final ProfileProps.ProfileFunction1dProp d_upSpeedProp;
		private final ProfileProps.ProfileFunctionProp d_upFundProp;
		private final ProfileProps.ProfileFunction1dProp d_downSpeedProp;
		private final ProfileProps.ProfileFunctionProp d_downFundProp;
		private final IValEditor<IFunction1d> d_upEditor;
		private final IValEditor<OccProfile.IProfileFunction> d_upFundEditor;
		private final IValEditor<IFunction1d> d_downEditor;
		private final IValEditor<OccProfile.IProfileFunction> d_downFundEditor;

		public SlopedSpeedEditor(String compDesc, Supplier<IFunction1d> levelFund, ProfileProps.ProfileFunction1dProp upSpeedProp,
			ProfileProps.ProfileFunctionProp upFundProp, ProfileProps.ProfileFunction1dProp downSpeedProp, ProfileProps.ProfileFunctionProp downFundProp,
			IFunction1d sfpeFunc)
		{
			this.d_upSpeedProp = upSpeedProp;
			this.d_upFundProp = upFundProp;
			this.d_downSpeedProp = downSpeedProp;
			this.d_downFundProp = downFundProp;
			this.d_upEditor = registerEd(Function1dEditorFactory.nonNullable(upSpeedProp.fprop, false, () -> null,
				Function1dEditorFactory.GENERAL_TYPES));
			// The sloped speed-density editors receive the level-terrain function supplier, which
			// they can read at any time.
			this.d_upFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_upFundProp, levelFund));
			this.d_downEditor = registerEd(Function1dEditorFactory.nonNullable(downSpeedProp.fprop, false, () -> null,
				Function1dEditorFactory.GENERAL_TYPES));
			this.d_downFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_downFundProp, levelFund));

			guiLabel fracUp = newLabel(upSpeedProp.fprop);
			guiLabel densUp = newLabel(upFundProp.fprop);
			guiLabel fracDown = newLabel(downSpeedProp.fprop);
			guiLabel densDown = newLabel(downFundProp.fprop);

			GridBagHelper gb = new GridBagHelper(this);
			gb.add(fracUp);
			d_upEditor.add(gb);
			gb.nextRow();
			gb.add(densUp);
			d_upFundEditor.add(gb);
			gb.nextRow();
			gb.add(fracDown);
			d_downEditor.add(gb);
			gb.nextRow();
			gb.add(densDown);
			d_downFundEditor.add(gb);
			gb.nextRow();
			gb.finalizeRows();
		}

		/**
		 * Re-fires each child editor's change as a "value" property change on this panel, which
		 * lets the enclosing editor notice edits made here.
		 */
		private <T extends IValEditor<?>> T registerEd(T editor)
		{
			editor.addValueListener(e -> firePropertyChange("value", e.getOldValue(), e.getNewValue()));
			return editor;
		}

		public void load(OccProfile profile)
		{
			// load and save handle exactly the four properties passed to the constructor, so stair
			// and ramp values never mix.
			d_upEditor.setValue(profile.getProperty(d_upSpeedProp));
			d_upFundEditor.setValue(profile.getProperty(d_upFundProp));

			d_downEditor.setValue(profile.getProperty(d_downSpeedProp));
			d_downFundEditor.setValue(profile.getProperty(d_downFundProp));
		}

		public void save(OccProfile profile)
		{
			profile.setIfNotDefault(d_upSpeedProp, d_upEditor.getValue());
			profile.setIfNotDefault(d_upFundProp, d_upFundEditor.getValue());

			profile.setIfNotDefault(d_downSpeedProp, d_downEditor.getValue());
			profile.setIfNotDefault(d_downFundProp, d_downFundEditor.getValue());
		}
	}

	/**
	 * Restrictions tab, which passes its work on to CompRestrictionsPanel for the profile's
	 * restricted components.
	 */
	public static class RestrictionsPanel extends guiPanel
	{

		private static final long serialVersionUID = 1L;

		public static final String TITLE = Intl.intl("Restrictions");

		private final JButton d_resetBtn;
		private final CompRestrictionsPanel d_restrictionsPnl;

		public RestrictionsPanel(MerlinData md, ILabelGenerator labels)
		{
			d_restrictionsPnl = new CompRestrictionsPanel(md, labels);
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(event ->
			{
				if (!checkReset(this, TITLE)) return;
				init(new OccProfile());
				setModified(true);
			});

			// Layout
			setLayout(new MigLayout("insets 0, gap 6"));
			d_restrictionsPnl.addToLayout(this);
			add(d_resetBtn, "newline push, span");
		}

		// init
		public void init(OccProfile dataObj)
		{
			d_restrictionsPnl.init(dataObj);
			repaint();
		}

		public void commit(OccProfile dataObj, boolean commitToDataModel)
		{
			assert(dataObj != null);

			// The restrictions panel builds the value to store, and it is written only if it is
			// not the default.
			dataObj.setIfNotDefault(OccProfile.PROP_RESTRICTED_COMPONENTS, d_restrictionsPnl.commit());
			if(commitToDataModel) setModified(false);
		}

	}

	/**
	 * Movement tab, covering assistance flags, one-way door handling, escalator preference,
	 * initial orientation, attractor susceptibilities and attractor trigger filters.
	 */
	private static class MovementPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Movement");

		private final JButton d_resetBtn;

		private final WrappedComp<guiMultiStateCheckBox> d_assisted;
		private final WrappedComp<guiMultiStateCheckBox> d_requiresAssistance;
		private final WrappedComp<guiMultiStateCheckBox> d_ignoreOnewayDoors;
		private final guiComboBox<EscalatorPreference> d_escalatorPreference;

		private final IValEditor<ICurve> d_orient;
		private final IValEditor<ICurve> d_attractorSuscSeek;
		private final IValEditor<ICurve> d_attractorSuscWait;
		private final AttractorsFilterEditorComponents d_attrRestrictions;

		public MovementPanel(MerlinData md, ILabelGenerator labels)
		{
			WrappedComp<guiLabel> orientLbl = labels.lbl(OccProfile.PROP_INIT_ORIENT);
			d_orient = OccProfile.PROP_INIT_ORIENT.newValueEditor(md, false).get();

			d_assisted = labels.checkbox(OccProfile.PROP_ASSIST);
			d_requiresAssistance = labels.checkbox(OccProfile.PROP_REQUIRES_ASSISTANCE);
			// The checkbox means "ignore" while the property means "obey", so init and commit
			// invert the value. For example, a profile that obeys one-way doors shows the box
			// unchecked.
			d_ignoreOnewayDoors = labels.checkbox(OccProfile.PROP_OBEY_ONEWAY_DOORS);

			WrappedComp<guiLabel> escalatorPrefLabel = labels.lbl(OccProfile.PROP_ESCALATOR_PREF);
			// Each escalator preference is shown by its name field, with no tooltip.
			d_escalatorPreference = guiUtil.newCombo(val -> new Pair<>(val.name, null), EscalatorPreference.values());
			escalatorPrefLabel.setToolTipText(OccProfile.PROP_ESCALATOR_PREF.getDisplayDesc());

			d_attractorSuscSeek = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.newValueEditor(md, false).get();
			d_attractorSuscWait = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.newValueEditor(md, false).get();

			d_attrRestrictions = new AttractorsFilterEditorComponents(md, Intl.intl("Triggers"),
				labelStr -> labels.lbl(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, labelStr, ""));

			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt ->
			{
				if (!checkReset(this, TITLE)) return;
				init(new OccProfile());
				setModified(true);
			});

			// Layout
			GridBagHelper gb = new GridBagHelper(this);
			// The assisted checkbox is laid out only when MerlinApp.isFP() is true. init and
			// commit still always read and write it, so a hidden value round-trips unchanged.
			if (MerlinApp.isFP()) gb.addRow(d_assisted, 1.0, 0);
			gb.addRow(orientLbl, d_orient, 1.0, 0);
			gb.addRow(d_requiresAssistance, 0);
			gb.addRow(d_ignoreOnewayDoors, 0);
			gb.addRow(escalatorPrefLabel, d_escalatorPreference, 0);
			gb.addRow(labels.lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK), d_attractorSuscSeek, 0);
			gb.addRow(labels.lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE), d_attractorSuscWait, 0);
			d_attrRestrictions.addToLayout(gb);

			gb.addRow(Box.createGlue(), new double[]{0.0, 1.0});
			gb.addRow(d_resetBtn, 0);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify)) return false;
			// The attractor filter is validated only after the inherited checks pass. The first
			// failure stops validation.
			if (!d_attrRestrictions.validateData(this, showWarn, allowModify)) return false;
			return true;
		}

		// init
		public void init(OccProfile dataObj)
		{
			assert(dataObj != null);
			d_orient.setValue(dataObj.getProperty(OccProfile.PROP_INIT_ORIENT));
			// Boolean flags are stored as urns, and the checkboxes show their dominant value.
			// commit writes back a single-value urn.
			d_assisted.comp.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_ASSIST)));
			d_requiresAssistance.comp.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)));
			d_ignoreOnewayDoors.comp.setSelected(!UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS)));
			d_escalatorPreference.setSelectedItem(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_ESCALATOR_PREF)));

			d_attractorSuscSeek.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK));
			d_attractorSuscWait.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE));

			d_attrRestrictions.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS));

			setModified(false);
			repaint();
		}

		public void commit(OccProfile dataObj, boolean commitToDataModel)
		{
			assert(dataObj != null);
			dataObj.setIfNotDefault(OccProfile.PROP_ASSIST, toUrn(d_assisted.comp.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_REQUIRES_ASSISTANCE, toUrn(d_requiresAssistance.comp.isSelected()));

			dataObj.setIfNotDefault(OccProfile.PROP_OBEY_ONEWAY_DOORS, toUrn(!d_ignoreOnewayDoors.comp.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_ESCALATOR_PREF, toUrn((EscalatorPreference)d_escalatorPreference.getSelectedItem()));

			dataObj.setIfNotDefault(OccProfile.PROP_INIT_ORIENT, d_orient.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, d_attractorSuscSeek.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, d_attractorSuscWait.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, d_attrRestrictions.getValue());
			if(commitToDataModel) setModified(false);
		}
	}

	/**
	 * Wraps one value in a Urn. It is shared by the Movement and Output tabs, whose flags and
	 * choices are stored as distributions.
	 */
	private static <T> IUrn<T> toUrn(T value)
	{
		return new Urn<>(value);
	}

	/**
	 * Output tab, with one checkbox that turns on extra per-occupant output.
	 */
	private static class OutputPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Output");

		private final WrappedComp<guiMultiStateCheckBox> d_extraOutput;

		public OutputPanel(MerlinData md, ILabelGenerator labels)
		{
			d_extraOutput = labels.checkbox(OccProfile.PROP_PRINT_EXTRA_OUTPUT);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_extraOutput, 0);
			gb.finalizeRows();
		}

		// init
		public void init(OccProfile dataObj)
		{
			assert(dataObj != null);
			d_extraOutput.comp.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT)));

			setModified(false);
			repaint();
		}

		public OccProfile commit(OccProfile dataObj, boolean commitToDataModel)
		{
			assert(dataObj != null);
			dataObj.setIfNotDefault(OccProfile.PROP_PRINT_EXTRA_OUTPUT, toUrn(d_extraOutput.comp.isSelected()));
			if(commitToDataModel) setModified(false);
			return dataObj;
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify)) return false;

			// The warning appears only when the checkbox was changed, is now selected, and
			// warnings are allowed. Answering No, or closing the dialog, fails validation, and the
			// commit is then expected not to proceed.
			if (d_extraOutput.isModified() && d_extraOutput.comp.isSelected() && showWarn)
			{
				String msg = Intl.intl(
					"WARNING: Enabling detailed output for many occupants may use significant computing\n" +
					"resources and/or disk space during simulation. Are you sure you want to enable\n" +
					"this feature?");

				int opt = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), msg, Intl.intl("Detailed Output"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (opt != JOptionPane.YES_OPTION) return false;
			}
			return true;
		}
	}

	/**
	 * Door Choice tab, covering cost factors for local travel, queue, tail and elevator waiting
	 * time, plus the current-door preference and the current-room distance penalty.
	 */
	private static class DoorChoicePanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Door Choice");

		private final IValEditor<ICurve> d_localTime;
		private final IValEditor<ICurve> d_queueTime;
		private final IValEditor<ICurve> d_tailTime;
		private final IValEditor<ICurve> d_elevatorWaitTime;
		private final IValEditor<ICurve> d_currDoorPref;
		private final IValEditor<ICurve> d_doubleDist;
		private final JButton d_resetBtn;

		public DoorChoicePanel(MerlinData md, ILabelGenerator labels)
		{
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(event ->
			{
				if (!checkReset(this, TITLE)) return;
				init(new OccProfile());
				setModified(true);
			});

			// fields
			WrappedComp<guiLabel> localTimeLbl = labels.lbl(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR);
			d_localTime = OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR.newValueEditor(md, false).get();
			WrappedComp<guiLabel> queueLbl = labels.lbl(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR);
			d_queueTime = OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR.newValueEditor(md, false).get();
			WrappedComp<guiLabel> tailLbl = labels.lbl(OccProfile.PROP_TAIL_TIME_FACTOR);
			d_tailTime = OccProfile.PROP_TAIL_TIME_FACTOR.newValueEditor(md, false).get();
			WrappedComp<guiLabel> elevatorWaitTimeLbl = labels.lbl(OccProfile.PROP_ELEVATOR_WAIT_TIME);
			d_elevatorWaitTime = OccProfile.PROP_ELEVATOR_WAIT_TIME.newValueEditor(md, false).get();
			WrappedComp<guiLabel> currDoorPrefLbl = labels.lbl(OccProfile.PROP_CURR_DOOR_PREF);
			d_currDoorPref = OccProfile.PROP_CURR_DOOR_PREF.newValueEditor(md, false).get();
			WrappedComp<guiLabel> doubleLbl = labels.lbl(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY);
			d_doubleDist = OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY.newValueEditor(md, false).get();

			// Layout
			GridBagHelper gb = new GridBagHelper(this);
			// The first four editors sit indented under a "Cost Factors" heading, and the last two
			// under an "Advanced" heading.
			gb.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
			gb.indent();
			gb.addRow(localTimeLbl, d_localTime, 1.0, 0);
			gb.addRow(queueLbl, d_queueTime, 1.0, 0);
			gb.addRow(tailLbl, d_tailTime, 1.0, 0);
			gb.addRow(elevatorWaitTimeLbl, d_elevatorWaitTime, 1.0, 0);
			gb.unindent();

			gb.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
			gb.indent();
			gb.addRow(currDoorPrefLbl, d_currDoorPref, 1.0, 0);
			gb.addRow(doubleLbl, d_doubleDist, 1.0, 0);
			gb.addRow(Box.createGlue(), new double[]{0.0, 1.0});
			gb.unindent();

			gb.addRow(d_resetBtn, 0);
		}

		// init
		public void init(OccProfile dataObj)
		{
			assert(dataObj != null);

			d_localTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
			d_queueTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
			d_tailTime.setValue(dataObj.getProperty(OccProfile.PROP_TAIL_TIME_FACTOR));
			d_elevatorWaitTime.setValue(dataObj.getProperty(OccProfile.PROP_ELEVATOR_WAIT_TIME));
			d_currDoorPref.setValue(dataObj.getProperty(OccProfile.PROP_CURR_DOOR_PREF));
			d_doubleDist.setValue(dataObj.getProperty(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));

			setModified(false);
			repaint();
		}

		public OccProfile commit(OccProfile dataObj, boolean commitToDataModel)
		{
			assert(dataObj != null);
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, d_localTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, d_queueTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_TAIL_TIME_FACTOR, d_tailTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ELEVATOR_WAIT_TIME, d_elevatorWaitTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURR_DOOR_PREF, d_currDoorPref.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, d_doubleDist.getValue());

			if(commitToDataModel) setModified(false);
			return dataObj;
		}
	}

	/**
	 * Animation tab. It keeps its editors in a list of EditorInfo, and init and commit walk that
	 * list in the order the properties were added.
	 */
	private static class AnimationPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Animation");

		private final List<EditorInfo<?>> d_editors;
		private final JButton d_resetBtn;

		public AnimationPanel(MerlinData md, ILabelGenerator overrideCallback)
		{
			d_editors = new ArrayList<>();
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(event ->
			{
				if (!checkReset(this, TITLE)) return;
				init(new OccProfile());
				setModified(true);
			});

			GridBagHelper gb = new GridBagHelper(this);
			// Each addProp call lays out one row and appends its EditorInfo to d_editors through
			// the method reference.
			addProp(md, this, gb, d_editors::add, OccProfile.PROP_ANIMS_IDLE, overrideCallback);
			addProp(md, this, gb, d_editors::add, OccProfile.PROP_ANIMS_MOVING, overrideCallback);
			GridBagUtil.addHorizontalGlue(this);
			gb.addRow(Box.createGlue(), new double[]{0.0, 1.0});

			gb.addRow(d_resetBtn, 0);
		}

		// init
		public void init(OccProfile dataObj)
		{
			assert(dataObj != null);

			d_editors.forEach(ei -> ei.init(dataObj));

			setModified(false);
			repaint();
		}

		public OccProfile commit(OccProfile dataObj, boolean commitToDataModel)
		{
			assert(dataObj != null);
			d_editors.forEach(ed -> ed.commit(dataObj));
			if(commitToDataModel) setModified(false);
			return dataObj;
		}
	}

	/**
	 * Pairs a profile property with an editor of the same value type T, so init and commit move
	 * values between them without casts.
	 */
	private static class EditorInfo<T>
	{
		public final IProfileProp<?, T> prop;
		public final IValEditor<T> editor;

		public EditorInfo(IProfileProp<?, T> prop, IValEditor<T> editor)
		{
			this.prop = prop;
			this.editor = editor;
		}

		public void init(OccProfile dataObj)
		{
			editor.setValue(dataObj.getProperty(prop.asProp()));
		}

		public void commit(OccProfile dataObj)
		{
			dataObj.setIfNotDefault(prop.asProp(), editor.getValue());
		}
	}

	/**
	 * Creates the label and value editor for prop, lays them out as one grid row, and marks panel
	 * modified on any edit. It passes the new EditorInfo to the editors consumer and also returns
	 * it.
	 */
	private static <T> EditorInfo<T> addProp(MerlinData md, guiPanel panel, GridBagHelper gb, Consumer<? super EditorInfo<T>> editors,
		IProfileProp<?, T> prop, ILabelGenerator labels)
	{
		WrappedComp<guiLabel> lbl = labels.lbl(prop);
		IValEditor<T> editor = prop.newValueEditor(md, false).get();
		editor.addValueListener(e -> panel.setModified(true));
		gb.addRow(lbl, editor.getComponent(), 1.0);
		EditorInfo<T> edInfo = new EditorInfo<>(prop, editor);
		editors.accept(edInfo);
		return edInfo;
	}

	/**
	 * Corridor kinds, each carrying a localized display name.
	 */
	public static enum CorridorType
	{
		STAIR(Intl.intl("Stair")), RAMP(Intl.intl("Ramp"));

		public final String desc;

		CorridorType(String desc)
		{
			this.desc = desc;
		}
	}

	/**
	 * Advanced tab, covering acceleration, persistence and collision-response times, slow factor,
	 * boundary layer, personal spacing, social distance with its tag filter, and speed in smoke.
	 */
	private static class AdvancedPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Advanced");

		private final IValEditor<ICurve> d_persist;
		private final IValEditor<ICurve> d_collResponseTime;
		private final IValEditor<ICurve> d_slowFactor;
		private final IValEditor<ICurve> d_accelTime;
		private final IValEditor<ICurve> d_boundaryLayer;
		private final PersonalDistanceEditor d_spacingPnl;
		private final IValEditor<ICurve> d_socialDist;
		private final IValEditor<ObjsFilter<Tag>> d_socialDistFilter;
		private final SpeedInSmokeEditor d_velSmokePnl;
		private final JButton d_resetBtn;

		public AdvancedPanel(MerlinData md, ILabelGenerator labels)
		{
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(event ->
			{
				if (!checkReset(this, TITLE)) return;
				init(new OccProfile());
				setModified(true);
			});

			WrappedComp<guiLabel> accelLbl = labels.lbl(OccProfile.PROP_ACCEL_TIME);
			d_accelTime = OccProfile.PROP_ACCEL_TIME.newValueEditor(md, false).get();
			WrappedComp<guiLabel> persistLbl = labels.lbl(OccProfile.PROP_PERSIST_TIME);
			d_persist = OccProfile.PROP_PERSIST_TIME.newValueEditor(md, false).get();
			WrappedComp<guiLabel> collResponseTimeLbl = labels.lbl(OccProfile.PROP_COLLISION_RESPONSE_TIME);
			d_collResponseTime = OccProfile.PROP_COLLISION_RESPONSE_TIME.newValueEditor(md, false).get();
			WrappedComp<guiLabel> slowFactorLbl = labels.lbl(OccProfile.PROP_SLOW_FACTOR);
			d_slowFactor = OccProfile.PROP_SLOW_FACTOR.newValueEditor(md, false).get();
			WrappedComp<guiLabel> blayerLbl = labels.lbl(OccProfile.PROP_BOUNDARY_LAYER);
			d_boundaryLayer = OccProfile.PROP_BOUNDARY_LAYER.newValueEditor(md, false).get();
			WrappedComp<guiLabel> spacingLbl = labels.lbl(OccProfile.PROP_SPACING);
			// The spacing and speed-in-smoke editors take the panel's getComm() rather than a
			// property-created editor.
			d_spacingPnl = new PersonalDistanceEditor(getComm());
			WrappedComp<guiLabel> socialDistLbl = labels.lbl(OccProfile.PROP_SOCIAL_DIST);
			d_socialDist = OccProfile.PROP_SOCIAL_DIST.newValueEditor(md, false).get();
			WrappedComp<guiLabel> socialDistFilterLbl = labels.lbl(OccProfile.PROP_SOCIAL_DIST_FILTER);
			d_socialDistFilter = OccProfile.PROP_SOCIAL_DIST_FILTER.newValueEditor(md, false).get();
			WrappedComp<guiLabel> speedVisFuncLbl = labels.lbl(OccProfile.PROP_SPEED_IN_SMOKE);
			d_velSmokePnl = new SpeedInSmokeEditor(getComm());

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(accelLbl, d_accelTime, 1.0, 0);
			gb.addRow(persistLbl, d_persist, 1.0, 0);
			gb.addRow(collResponseTimeLbl, d_collResponseTime, 1.0, 0);
			gb.addRow(slowFactorLbl, d_slowFactor, 1.0, 0);
			gb.addRow(blayerLbl, d_boundaryLayer, 1.0, 0);
			gb.addRow(socialDistFilterLbl, d_socialDistFilter, 1.0, 0);
			gb.addRow(socialDistLbl, d_socialDist, 1.0, 0);
			gb.addRow(spacingLbl, d_spacingPnl, 1.0, 0);
			gb.addRow(speedVisFuncLbl, d_velSmokePnl, 1.0, 0);
			gb.addRow(Box.createGlue(), new double[]{0.0, 1.0});
			gb.addRow(d_resetBtn, 0);
		}

		// init
		public void init(OccProfile dataObj)
		{
			assert(dataObj != null);

			d_accelTime.setValue(dataObj.getProperty(OccProfile.PROP_ACCEL_TIME));
			d_collResponseTime.setValue(dataObj.getProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME));
			d_persist.setValue(dataObj.getProperty(OccProfile.PROP_PERSIST_TIME));
			d_slowFactor.setValue(dataObj.getProperty(OccProfile.PROP_SLOW_FACTOR));
			d_boundaryLayer.setValue(dataObj.getProperty(OccProfile.PROP_BOUNDARY_LAYER));
			d_spacingPnl.setValue(dataObj.getProperty(OccProfile.PROP_SPACING));
			d_socialDist.setValue(dataObj.getProperty(OccProfile.PROP_SOCIAL_DIST));
			d_socialDistFilter.setValue(dataObj.getProperty(OccProfile.PROP_SOCIAL_DIST_FILTER));
			d_velSmokePnl.setValue(dataObj.getProperty(OccProfile.PROP_SPEED_IN_SMOKE));

			setModified(false);
			repaint();
		}

		public OccProfile commit(MerlinData md, OccProfile dataObj, boolean commitToDataModel)
		{
			assert(dataObj != null);
			dataObj.setIfNotDefault(OccProfile.PROP_ACCEL_TIME, d_accelTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_COLLISION_RESPONSE_TIME, d_collResponseTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_PERSIST_TIME, d_persist.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SLOW_FACTOR, d_slowFactor.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_BOUNDARY_LAYER, d_boundaryLayer.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SPACING, d_spacingPnl.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST, d_socialDist.getValue());
			
			// The social-distance filter is committed only against the data model, through
			// commit(md). In preview mode the clone keeps its original filter, so getChanges does
			// not report edits to it.
			if(commitToDataModel) dataObj.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST_FILTER, d_socialDistFilter.commit(md));
			dataObj.setIfNotDefault(OccProfile.PROP_SPEED_IN_SMOKE, d_velSmokePnl.getValue());
			
			// As in the other tabs, only a real commit clears the modified flag.
			if(commitToDataModel) setModified(false);
			return dataObj;
		}

	}

}
