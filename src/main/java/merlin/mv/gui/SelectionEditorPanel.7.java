package merlin.mv.gui;

import common.data.ClientAwareness;
import common.data.WaitMode;
import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;
import javax.swing.JComponent;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.tag.Tag;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;
import merlin.gui.ExitChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.StrTagsField;
import merlin.gui.TagsEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Property-editor panel for the current selection, built from per-action sections whose controls
 * are linked to selection properties through prop connections.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps>
implements IEventObserver
{
	public static interface IPropConnection extends IEventObserver
	{
		public void bind(Collection<ICompElement> objs);
		public void release();
		public void commit();
	}

	public static abstract class ASinglePropConnection<T extends JComponent> extends APropConnection<T>
	{
		public ASinglePropConnection(Object prop, T control)
		{
			this(prop,control,true);
		}

		public ASinglePropConnection(Object prop, T control, boolean commitOnEnter)
		{
			super(control,commitOnEnter);
			d_prop=prop;
		}

		/**
		 * Property updates are paused around the write so that setting the value on many selected
		 * objects does not trigger a refresh per object. The control is marked unmodified only
		 * after the write has run.
		 */
		@Override
		protected void forceCommit()
		{
			MerlinData md=MerlinApp.getApp().getData();
			md.pauseUpdates();
			setProp(d_prop, d_data, d_control);
			md.resumeUpdates();
			setModified(d_control, false);
		}

		@Override
		protected void initFromProp()
		{
			// The control is filled from the property while the connection is locked, so that the
			// resulting change events are not taken as edits to commit.
			runWhileLocked(()->initFromProp(d_prop,d_data,d_control));
		}

		public abstract void setProp(Object prop, Collection<? extends ICompElement> objs,
				T comp);
		protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				T comp);

		private Object d_prop;
	}

	public static class UDPropConnection
	extends NumberPropConn<UnitDouble>
	{
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement,UnitDouble> prop, guiUnitDoubleField control)
		{
			super(prop, control, UnitDouble.class);
		}
	}
	public static class DoublePropConn
	extends NumberPropConn<Double>
	{
		public DoublePropConn(CompElementActions.IObjectProp<ICompElement,Double> prop, guiDoubleField control)
		{
			super(prop, control,Double.class);
		}
	}

	private static class AbandonOccTargetsSect extends EditorPanel
	{
		private static final long serialVersionUID=1L;

		public AbandonOccTargetsSect()
		{
			guiComboBox<AbandonOccTargets.Which> whichCB=guiUtil.newCombo(
					which->guiUtil.encodeToHtmlLabels(which.shortDesc,which.longDesc),
					AbandonOccTargets.Which.values());
			addConnection(new ComboPropConn<>(new CompElementActions.DefProp(AbandonOccTargets.WHICH),whichCB));

			GridBagHelper gb=new GridBagHelper(this);
			gb.addRow(lblOverride(this,AbandonOccTargets.WHICH),whichCB);
		}
	}

	private static class GotoExitsSect extends EditorPanel
	{
		private static final long serialVersionUID = -3751225364472811879L;

		public GotoExitsSect()
		{
			ExitChooser chooser = new ExitChooser(MerlinApp.getApp().getData());
			addConnection(new SetPropConnection<>(GotoExits.PROP_EXITS,chooser));

			GridBagHelper gb=new GridBagHelper(this);
			gb.addRow(lblOverride(this,GotoExits.PROP_EXITS),chooser);
		}
	}

	/**
	 * Shared mode row for all wait sections. It is added first, so the mode shows above any
	 * section-specific field.
	 */
	private static void addWaitActionMode(EditorPanel pnl, GridBagHelper gb)
	{
		// A null entry stands for a selection whose members disagree, and is shown as "<mixed>"
		// with no description.
		guiComboBox<WaitMode> modeCombo = guiUtil.newCombo((m)->
		{
			return m==null?new Pair<>(Intl.intl("<mixed>"),null):
				guiUtil.encodeToHtmlLabels(m.name,m.desc);
		}, WaitMode.values());
		pnl.addConnection(new ComboPropConn<>(new CompElementActions.DefProp(IWaitAction.MODE), modeCombo));

		gb.addRow(lblOverride(pnl, IWaitAction.MODE), modeCombo,0);
	}

	private static class WaitSect extends EditorPanel
	{
		private static final long serialVersionUID = 905883487856915979L;

		public WaitSect()
		{
			// The raw cast is needed because the distributed-value panel is not typed for
			// UnitDouble distributions.
			@SuppressWarnings("unchecked")
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = (IValEditor)new CompactDistributedValPnl(
					Intl.intl("Wait Time:"),
					1);
			addConnection(new CurveConn<>(Wait.TIME,delayPnl));

			GridBagHelper gb=new GridBagHelper(this);
			addWaitActionMode(this, gb);
			gb.addRow(lblOverride(this,Wait.TIME),delayPnl,1.,0);
		}
	}

	private static class WaitUntilSect extends EditorPanel
	{
		private static final long serialVersionUID = -9111400939967609919L;

		public WaitUntilSect()
		{
			IValEditor<IWaitUntilSrc> waitPnl = new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));
			addConnection(new WaitConn<>(WaitUntil.TIME_SOURCE, waitPnl));

			GridBagHelper gb=new GridBagHelper(this);
			addWaitActionMode(this, gb);
			gb.addRow(lblOverride(this,WaitUntil.TIME_SOURCE),waitPnl);
		}
	}

	private static class BasicWaitSect extends EditorPanel
	{
		private static final long serialVersionUID=1L;

		public BasicWaitSect()
		{
			GridBagHelper gb=new GridBagHelper(this);
			addWaitActionMode(this, gb);
		}
	}

	private static class WaitForAssistanceSect extends EditorPanel
	{
		private static final long serialVersionUID = -8230874143773137125L;

		public WaitForAssistanceSect()
		{
			AETeamsChooser chooser = new AETeamsChooser(MerlinApp.getApp().getData());
			addConnection(new SetPropConnection<>(WaitForAssistance.TEAMS, chooser));

			GridBagHelper gb=new GridBagHelper(this);
			addWaitActionMode(this, gb);
			WrappedComp<guiLabel> lbl=lblOverride(this, WaitForAssistance.TEAMS);
			gb.addRow(lbl, chooser,1.,0);
		}
	}

	private static class AssistSect extends EditorPanel
	{
		private static final long serialVersionUID=-1495855788866897224L;

		public AssistSect(MerlinData md)
		{
			guiComboBox<AssistedEvacTeam> teamChooser =
					new MerlinComboBox<>(MerlinApp.getApp().getData(),AssistedEvacTeam.class,new AssistedEvacTeam[0]);

			addConnection(new ComboPropConn<>(new CompElementActions.DefProp(AssistOccupants.TEAM), teamChooser));

			guiComboBox<ClientAwareness> awarenessCB=
					guiUtil.newCombo(
							(awareness)->awareness==null?
								new Pair<>(Intl.intl("<mixed>"),null):
								new Pair<>(guiUtil.encodeToHtmlLabel(awareness.name),guiUtil.encodeToHtmlLabel(awareness.desc)),
							ClientAwareness.values());

			// The awareness property goes through newRestoreProp rather than DefProp, unlike the
			// other combos here.
			addConnection(new ComboPropConn<>(newRestoreProp(AssistOccupants.CLIENT_AWARENESS),awarenessCB));

			WrappedComp<guiLabel> roomsLbl=lblOverride(this, AssistOccupants.ROOMS);
			RoomChooser roomsChooser=new RoomChooser(md);
			addConnection(new SetPropConnection<>(AssistOccupants.ROOMS, roomsChooser));

			WrappedComp<guiLabel> radiusLbl=lblOverride(this, AssistOccupants.AWARENESS_RADIUS);
			// The field accepts only values strictly above zero metres. The special value maps the
			// disabled string to positive infinity, so disabling the awareness radius never
			// conflicts with the range check.
			MerlinUDF radiusFld=new MerlinUDF(0,UnitDoubleVR.above(0,SI.METER,false));
			radiusFld.addSpecialValue(AssistOccupants.AWARENESS_RADIUS_DISABLED_STR,
					new UnitDouble(Double.POSITIVE_INFINITY,SI.METER));

			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(AssistOccupants.AWARENESS_RADIUS),radiusFld));

			// shows only the fields that belong to the selected awareness mode
			addConnection(new ASinglePropConnection<guiComboBox<ClientAwareness>>(
					new CompElementActions.DefProp<Object>(AssistOccupants.CLIENT_AWARENESS),awarenessCB)
			{
				@Override
				public void setProp(Object prop, Collection<? extends ICompElement> objs,
						guiComboBox<ClientAwareness> comp) {}

				@Override
				public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
						guiComboBox<ClientAwareness> comp)
				{
					@SuppressWarnings("unchecked")
					Object val=((CompElementActions.IObjectProp<ICompElement,Object>)prop).get(
							MerlinApp.getApp().getData(),objs);

					// Identity comparison is enough because the values are enum constants; a mixed
					// or null value matches neither constant and hides both the room row and the
					// radius row.
					boolean roomVisible=(val==ClientAwareness.ROOMS);
					roomsLbl.setVisible(roomVisible);
					roomsChooser.setVisible(roomVisible);

					boolean radiusVisible=(val==ClientAwareness.LINE_OF_SIGHT);
					radiusLbl.setVisible(radiusVisible);
					radiusFld.setVisible(radiusVisible);
				}
			});

			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(lblOverride(this, AssistOccupants.TEAM), teamChooser,1.,0);
			gb.addRow(lblOverride(this, AssistOccupants.CLIENT_AWARENESS), awarenessCB,1.);
			gb.addRow(roomsLbl, roomsChooser,1.);
			gb.addRow(radiusLbl, radiusFld,1.);
		}
	}

	private static class JoinOccGroupSect extends EditorPanel
	{
		private static final long serialVersionUID = 7643305048030384490L;

		public JoinOccGroupSect()
		{
			guiComboBox<OccGroupObj> groupChooser =
					new MerlinComboBox<>(MerlinApp.getApp().getData(),OccGroupObj.class,new OccGroupObj[0]);

			addConnection(new ComboPropConn<>(new CompElementActions.DefProp(JoinOccGroup.PROP_GROUP), groupChooser));

			GridBagHelper gb = new GridBagHelper(this);
			WrappedComp<guiLabel> lbl = lblOverride(this, Intl.intl("Group:"),
					Intl.intl("The group that the occupant will join."),JoinOccGroup.PROP_GROUP);
			gb.addRow(lbl,groupChooser,1.,0);
		}
	}

	private static class ChangeTagsSect extends EditorPanel
	{
		private static final long serialVersionUID=1L;

		public ChangeTagsSect(MerlinData md)
		{
			guiComboBox<ChangeTags.Operation> opCombo=guiUtil.newCombo(
						(op)->
						{
							return op==null ? new Pair<>(Intl.intl("<mixed>"),null):
								guiUtil.encodeToHtmlLabel(op.name,op.description);
						},
						ChangeTags.Operation.values());
			addConnection(new ComboPropConn<>(new CompElementActions.DefProp(ChangeTags.OPERATION),opCombo));

			StrTagsField tagsEd=new StrTagsField();
			// Validation failures do not grab focus. Null is permitted, which leaves the tags
			// unset or mixed across the selection.
			tagsEd.setRequestFocusOnFailedValidate(false);
			tagsEd.setEmptyAllowed(false);
			tagsEd.setNullAllowed(true);
			addConnection(new TagsPropConnection(ChangeTags.TAGS,tagsEd));

			// The tags may be empty only when every locally defined operation in the selection
			// allows empty tags. If no object defines the operation locally, allMatch over an
			// empty stream is true, so empty tags are allowed.
			Runnable updateTagsFld=()->
			{
				boolean emptyAllowed=CompElementActions
						.flattenToLocallyDefined(ChangeTags.OPERATION,getObjects()).stream()
						.map(c->c.getProperty(ChangeTags.OPERATION))
						.filter(o->o instanceof ChangeTags.Operation)
						.map(o->(ChangeTags.Operation)o)
						.allMatch(op->op.tagsCanBeEmpty);

				tagsEd.setEmptyAllowed(emptyAllowed);
			};
			// Run once now so the field starts in a consistent state before any binding happens.
			updateTagsFld.run();

			// A connection with no commit that only re-evaluates whether empty tags are allowed,
			// both on bind and on every event, since the operation can change under a different
			// connection.
			addConnection(new IPropConnection()
			{
				@Override public void bind(Collection<ICompElement> objs) { updateTagsFld.run(); }
				@Override public void release() {}
				@Override public void commit() {}
				@Override public void update(Events events) { updateTagsFld.run(); }
			});

			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(lblOverride(this, ChangeTags.OPERATION), opCombo,1.);
			gb.addRow(lblOverride(this, ChangeTags.TAGS), tagsEd,1.);
		}
	}

	private static class LookAtSect extends EditorPanel
	{
		private static final long serialVersionUID=1L;

		public LookAtSect()
		{
			guiComboBox<LookAt.TagLogic> tagLogicCombo=guiUtil.newCombo(
					o->o!=null?guiUtil.encodeToHtmlLabel(o.name,o.desc):
						new Pair<>(Intl.intl("<mixed>"),null),
					LookAt.TagLogic.values());

			StrTagsField tagsFld=new StrTagsField();
			tagsFld.setRequestFocusOnFailedValidate(false);
			tagsFld.setNullAllowed(true);
			addConnection(new TagsPropConnection(LookAt.PROP_TAGS,tagsFld));
			// The narrow field leaves room for the tag-logic combo on the same row.
			tagsFld.setColumns(10);

			guiComboBox<LookAt.DistancePref> distPrefCombo=guiUtil.newEnumCombo(LookAt.DistancePref.class);

			guiPanel tagsComponents=new guiPanel();
			GridBagHelper gb=new GridBagHelper(tagsComponents);
			gb.addRow(tagLogicCombo,tagsFld,1.);

			gb=newHelper(this);
			gb.addRow(lblOverride(this,LookAt.PROP_TAGS),tagsComponents, 1.);
			gb.addRow(lblOverride(this,LookAt.PROP_DIST_PREF),distPrefCombo,1.);

			// These connections are added after the layout is built; the other sections add them
			// before.
			addConnection(new ComboPropConn<>(new CompElementActions.DefProp(LookAt.PROP_TAG_LOGIC),tagLogicCombo));
			addConnection(new ComboPropConn<>(new CompElementActions.DefProp(LookAt.PROP_DIST_PREF),distPrefCombo));
		}
	}

	private static class OccTargetsSect extends EditorPanel
	{
		private static final long serialVersionUID=1L;

		public OccTargetsSect(MerlinData md)
		{
			WrappedComp<guiLabel> orientLbl=lblOverride(this, OccTarget.ORIENT);
			// Orientation is limited to -360 through 360 degrees, with both ends included.
			MerlinUDF orientFld=new MerlinUDF(7,
									UnitDoubleVR.between(-360,360,NonSI.DEGREE_ANGLE,true,true));
			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(OccTarget.ORIENT), orientFld));

			WrappedComp<guiLabel> priorityLbl=lblOverride(this, OccTarget.PRIORITY);
			guiDoubleField priorityFld=new guiDoubleField(0.);
			addConnection(new DoublePropConn(
					new CompElementActions.DefProp<>(OccTarget.PRIORITY), priorityFld));

			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.addRow(orientLbl,orientFld,1.);
			gb.addRow(priorityLbl,priorityFld,1.);
		}

		/**
		 * This section applies only when the selection carries all three target properties. Radius
		 * is tested here even though this section has no field for it.
		 */
		public static boolean testProps(Set<Object> props)
		{
			return(props.contains(OccTarget.RADIUS)&&
					props.contains(OccTarget.ORIENT)&&
					props.contains(OccTarget.PRIORITY));
		}
	}

	private static class AttractorGenSect extends EditorPanel
	{
		private static final long serialVersionUID=1L;

		public AttractorGenSect(MerlinData md)
		{
			// A supplier is used so the popup builds a fresh filter editor each time it opens.
			Supplier<IValEditor<ObjsFilter<Tag>>> getEditor=
					()->new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(null, Tag.class,new TagsEditor(true)));
			IValEditor<ObjsFilter<Tag>> allowedOccTagsEd=new PopupValEditor<>(
						PopupValEditor.Mode.HTML,
						ObjsFilter.class,
						Intl.intl("Allow Occupants with Tags"),
						getEditor,
						(v)->v.format(30));
			addConnection(new ValEditorConn<>(
					new CompElementActions.DefProp(Attractor.OCC_TAG_FILTER),allowedOccTagsEd));

			IValEditor<IAttractorTime> usageTime=IAttractorTime.newEditor(md,true);
			addConnection(new ValEditorConn<>(new CompElementActions.DefProp(
					Attractor.OCC_REACT_TIME),usageTime));

			WrappedComp<guiMultiStateCheckBox> rememberOutsideCb=
					checkBoxOverride(this, Attractor.REMEMBER_OUTSIDE_AWARENESS, false);
			addConnection(new BoolPropConnection(
					new CompElementActions.DefProp(Attractor.REMEMBER_OUTSIDE_AWARENESS),
					rememberOutsideCb.comp));

			GridBagHelper gb=new GridBagHelper(this);
			gb.rowSpace=1;
			gb.add(lblOverride(this, Attractor.OCC_TAG_FILTER));
			// Editors with more than one component add themselves to the grid helper, so the row
			// is closed explicitly afterwards.
			allowedOccTagsEd.add(gb);
			gb.nextRow();

			gb.add(lblOverride(this,Attractor.OCC_REACT_TIME));
			usageTime.add(gb);
			gb.nextRow();

			gb.addRow(rememberOutsideCb,0);
		}

		/**
		 * This section applies only when both the reaction-time and remember-outside properties
		 * are present. The tag filter is not checked.
		 */
		public static boolean testProps(Set<Object> props)
		{
			return(props.contains(Attractor.OCC_REACT_TIME)&&
					props.contains(Attractor.REMEMBER_OUTSIDE_AWARENESS));
		}
	}
}
