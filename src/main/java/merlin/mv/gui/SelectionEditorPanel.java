package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.gui.SetChooser;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IDistributedVal;

public class SelectionEditorPanel  extends APropEditPanel<MerlinProps>
    implements IEventObserver
{
    private static final long serialVersionUID = 9219945208404511010L;

    public static final IPropertySet.Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL =
        new IPropertySet.Prop<>("BEHAVIOR_TOOL", false);

    private MerlinData d_md;
    private List<EditorPanel> d_activePanels;
    private OccEditorPanel d_occSect;
    private EditorPanel d_floorSect;
    private EditorPanel d_occCountSect;
    private EditorPanel d_occTargetCountSect;
    private EditorPanel d_roomInfoSect;
    private EditorPanel d_roomPropSect;
    private EditorPanel d_doorSect1;
    private EditorPanel d_doorSect2;
    private EditorPanel d_corrSect;
    private EditorPanel d_stairSect;
    private EditorPanel d_rampSect;
    private EditorPanel d_extraCorrInfoSect1;
    private EditorPanel d_extraCorrInfoSect2;
    private EditorPanel d_behaviorSect;
    private EditorPanel d_behaviorPropSect;
    private EditorPanel d_behaviorActSect;
    private EditorPanel d_gotoWaypointSect;
    private EditorPanel d_gotoElevatorsSect;
    private EditorPanel d_gotoRoomsSect;
    private EditorPanel d_gotoOccTargetsSect;
    private EditorPanel d_gotoOccSect1;
    private EditorPanel d_gotoOccSect2;
    private EditorPanel d_gotoCurrentAttractorSect;
    private EditorPanel d_gotoExitsSect;
    private EditorPanel d_abandonOccTargetsSect;
    private EditorPanel d_gotoQueueSect;
    private EditorPanel d_waitForAssistSect;
    private EditorPanel d_assistSect;
    private EditorPanel d_joinOccGroupSect;
    private EditorPanel d_changeTagsSect;
    private EditorPanel d_lookAtSect;
    private EditorPanel d_elevatorPropSect;
    private EditorPanel d_elevatorLevelSect;
    private EditorPanel d_elevatorExtraSect;
    private EditorPanel d_elevatorTypeSect;
    private EditorPanel d_waitSect;
    private EditorPanel d_waitUntilSect;
    private EditorPanel d_basicWaitSect;
    private EditorPanel d_attractorGenSect;
    private EditorPanel d_attractorBehaviorSect;
    private EditorPanel d_attractorWaitAtAttrSect;
    private EditorPanel d_attractorAwarenessSect;
    private EditorPanel d_attractorInfluenceSect;
    private EditorPanel d_occTargetsSect;
    private BoundsSect d_boundsSect;
    private RegionInfoSect d_regionInfoSect;
    private EditorPanel d_blockageSect;
    private EditorPanel d_blockageVisSect;
    private EditorPanel d_cameraControlSect;
    private EditorPanel d_cameraOrientSect;
    private EditorPanel d_cameraLimitsSect;
    private EditorPanel d_sceneGeomSect;
    private OccGroupPnl d_occGroupSect;
    private ChangeBehaviorSect d_changeBehaviorSect;
    private ChangeProfileSect d_changeProfileSect;
    private ChangeProfilePropSect d_changeProfilePropSect;
    private RevertProfilePropSect d_revertProfilePropSect;
    private CreateAttractorSect d_createAttractorSect;
    private DestroyAttractorSect d_destroyAttractorSect;
    private final NewCompGroupPnl d_newCompGroupPnl;
    private final FloorSortPnl d_floorSortPnl;
    private final EditorPanel d_generateModelFromBIM;
    private final EditorPanel d_generateModelFromBIMSel;

    private OccSourcePanel d_occSourcePanel;
    private QueueObjectPanel d_queuePanel;

    private final SetChooser<OccProfile> d_profileChooser;

    public SelectionEditorPanel(MerlinData md, guiAction[] newBehaviorActionActions,
        guiAction[] newQueueElemActions)
    {
        d_md = md;
        // Starts empty and immutable so commit() is a no-op until updatePanels() installs a real
        // list.
        d_activePanels = Collections.emptyList();

        // Registers before the sections exist; the sections below are built in the same
        // constructor, before the constructor returns.
        d_md.getEvents().addObserver(this);

        d_newCompGroupPnl = new NewCompGroupPnl(md);
        d_floorSortPnl = new FloorSortPnl(md);
        d_generateModelFromBIM = new GenerateModelSect(true);
        d_generateModelFromBIMSel = new GenerateModelSect(false);
        // Offers every profile in md.profiles; the 0 and the "none" label are passed through to
        // the chooser as given.
        d_profileChooser = new SetChooser<>(md,  Intl.intl("Accepted Profiles"), //$NON-NLS-1$
            Intl.intl("none"), 0, //$NON-NLS-1$
            md.profiles, OccProfile.class, Predicates.alwaysTrue());

        d_floorSect = new FloorSect();
        d_occCountSect = new OccCountSect(md);
        d_occTargetCountSect = new CountSect<>(md,
            Intl.intl("Occ. Target Count:"), OccTarget.class); //$NON-NLS-1$
        d_roomInfoSect = new RoomInfoSect();
        d_roomPropSect = new RoomPropSect();
        d_occSect = new OccEditorPanel(md);
        d_doorSect1 = new DoorSect1();
        d_doorSect2 = new DoorSect2();
        d_corrSect = new CorridorSect();
        d_extraCorrInfoSect1 = new CorridorExtraPnl1();
        d_extraCorrInfoSect2 = new CorridorExtraPnl2();
        d_stairSect = new StairSect();
        d_rampSect = new RampSect();
        d_boundsSect = new BoundsSect();
        d_regionInfoSect = new RegionInfoSect();
        d_blockageSect = new BlockageSect();
        d_blockageVisSect = new BlockageVisSect();
        d_cameraControlSect = new CameraControlSect();
        d_cameraOrientSect = new CameraOrientSect();
        d_cameraLimitsSect = new CameraLimitsSect();
        d_sceneGeomSect = new SceneGeomPnl();
        d_behaviorSect = new BehaviorSect(md.scenarios);
        d_behaviorPropSect = new BehaviorPropSect();
        d_behaviorActSect = new BehaviorActionSect(newBehaviorActionActions);
        d_waitSect = new WaitSect();
        d_waitUntilSect = new WaitUntilSect();
        d_basicWaitSect = new BasicWaitSect();
        d_attractorAwarenessSect = new AttractorAwarenessSect(md);
        d_attractorInfluenceSect = new AttractorInfluenceSect(md);
        d_attractorGenSect = new AttractorGenSect(md);
        d_attractorBehaviorSect = new AttractorBehaviorSect(md);
        d_attractorWaitAtAttrSect = new AttractorWaitAtAttractorSect(md);
        d_occTargetsSect = new OccTargetsSect(md);
        d_gotoWaypointSect = new GotoWaypointSect();
        d_gotoElevatorsSect = new GotoElevatorsSect();
        d_gotoExitsSect = new GotoExitsSect();
        d_gotoRoomsSect = new GotoRoomsSect();
        d_gotoOccTargetsSect = new GotoOccTargetsSect();
        d_gotoOccSect1 = new GotoOccSect1();
        d_gotoOccSect2 = new GotoOccSect2();
        d_gotoCurrentAttractorSect = new GotoCurrentAttractorSect();
        d_abandonOccTargetsSect = new AbandonOccTargetsSect();
        d_gotoQueueSect = new GotoQueueSect();
        d_waitForAssistSect = new WaitForAssistanceSect();
        d_assistSect = new AssistSect(md);
        d_joinOccGroupSect = new JoinOccGroupSect();
        d_changeTagsSect = new ChangeTagsSect(md);
        d_lookAtSect = new LookAtSect();
        d_elevatorPropSect = new ElevatorDataPnl();
        d_elevatorLevelSect = new ElevatorLevelPnl();
        d_elevatorExtraSect = new ElevatorExtraPnl();
        d_elevatorTypeSect = new ElevatorTypePnl();
        d_occSourcePanel = new OccSourcePanel(md);
        d_occGroupSect = new OccGroupPnl(md);
        d_queuePanel = new QueueObjectPanel(md, newQueueElemActions);
        d_changeBehaviorSect = new ChangeBehaviorSect(md);
        d_changeProfileSect = new ChangeProfileSect(md);
        d_changeProfilePropSect = new ChangeProfilePropSect(md);
        d_revertProfilePropSect = new RevertProfilePropSect();
        d_createAttractorSect = new CreateAttractorSect(md);
        d_destroyAttractorSect = new DestroyAttractorSect(md);

        // Panels are chosen before layout, since updateLayout() arranges whatever updatePanels()
        // selected.
        updatePanels();
        updateLayout();
    }

    /**
     * Commits only the sections currently shown; sections not in d_activePanels keep their edits
     * uncommitted.
     */
    @Override
    public void commit()
    {
        for(EditorPanel panel : d_activePanels)
        {
            panel.commit();
        }
    }

    // Helper for building group property editing panes.  This is essentially
    // equivalent to a GridBagHelper except that the contained panels have
    // a maximum height on screen.
    private static class PropBuilder
    {
        /**
         * The caller's list, filled in place; the builder never clears it, so panels accumulate in
         * the order they were closed.
         */
        private final List<EditorPanel> activePanels;
        private GridBagHelper propgb;

        public PropBuilder(List<EditorPanel> activePanels)
        {
            this.activePanels = activePanels;
            propgb = newHelper(new EditorPanel());
        }

        public EditorPanel getPanel()
        {
            return (EditorPanel)(propgb.getPanel());
        }

        public void addConnection(IPropConnection conn)
        {
            getPanel().addConnection(conn);
        }

        /**
         * Returns the helper to add the next rows to, which may be a new one; callers must use the
         * returned helper rather than keep an earlier reference.
         */
        public GridBagHelper prepareNewRowGroup(int rowsToAdd)
        {
            // A panel holds at most three rows: when the next group of rowsToAdd rows would push
            // the current row past 3, the current panel is closed into activePanels and a fresh
            // one started, so a group is never split across panels. With 2 rows filled, adding a
            // group of 2 gives 4 > 3 and starts a new panel; adding 1 gives 3 and stays.
            if(propgb.getCurrentRow() + rowsToAdd > 3)
            {
                activePanels.add((EditorPanel)(propgb.getPanel()));
                propgb = newHelper(new EditorPanel());
            }
            return propgb;
        }

        public GridBagHelper commitForNextRowGroup()
        {
            // Closes the current panel so the next group starts on its own panel, but only if it
            // has rows; an empty panel is reused rather than added, so no blank section appears.
            if(propgb.getCurrentRow() > 0)
            {
                activePanels.add((EditorPanel)(propgb.getPanel()));
                propgb = newHelper(new EditorPanel());
            }
            return propgb;
        }

        public void finalizePropPnl()
        {
            // Must be called once after the last group, otherwise the rows added since the last
            // split never reach activePanels. An empty trailing panel is dropped.
            if(propgb.getCurrentRow() > 0)
            {
                activePanels.add((EditorPanel)(propgb.getPanel()));
            }
        }
    }

    private static class DoorSect2 extends EditorPanel
    {
        private static final long serialVersionUID = -4387473523708437562L;

        public DoorSect2()
        {
            // The 1 is passed through unchanged to the compact editor alongside its label.
            IValEditor<IDistributedVal<UnitDouble>> delayPnl =
                new CompactDistributedValPnl(Intl.intl("Wait Time"), 1);

            // The connection binds the wait-time property to the same editor placed in the row
            // below, so edits made there reach EgressDoor.WAIT_TIME.
            addConnection(
                new CurveConn<>(
                    EgressDoor.WAIT_TIME,
                    delayPnl));

            guiPanel p = new guiPanel();
            GridBagHelper gb = new GridBagHelper(p);
            gb.rowSpace = 2;

            gb.addRow(
                lblOverride(this, EgressDoor.WAIT_TIME),
                delayPnl);

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);
        }
    }

    private static class ChangeBehaviorSect extends EditorPanel
    {
        private static final long serialVersionUID = 6525339523451997905L;

        public ChangeBehaviorSect(MerlinData md)
        {
            DistributionEditor<Behavior> behaviorDistEd =
                new DistributionEditor<>(md,
                    Intl.intl("Behaviors"), md.behaviors, Behavior.class, null);

            // Adds the "no change" behavior as a choice beside the model's behaviors, so a
            // distribution can leave some occupants' behavior unchanged.
            behaviorDistEd.setExtraObjs((MerlinData data) ->
                    Collections.singleton(data.behaviors.NO_CHANGE));

            addConnection(new DistributionConn<>(
                new CompElementActions.DefProp<>(ChangeBehavior.PROP_BEHAVIOR_DIST),
                behaviorDistEd, Intl.intl("Set Behavior Distribution"))); //$NON-NLS-1$

            GridBagHelper gb = new GridBagHelper(this);

            gb.addRow(lblOverride(this, ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd);
        }
    }

    private static class ChangeProfileSect extends EditorPanel
    {
        private static final long serialVersionUID = 2981898247839210467L;

        public ChangeProfileSect(MerlinData md)
        {
            DistributionEditor<OccProfile> profileDistEd =
                new DistributionEditor<>(md,
                    Intl.intl("Profiles"), md.profiles, OccProfile.class, null);

            // Same idea for profiles: the "no change" profile is offered as an extra choice so
            // part of the distribution can keep the current profile.
            profileDistEd.setExtraObjs((MerlinData data) ->
                Collections.singleton(data.profiles.NO_CHANGE));

            addConnection(new DistributionConn<>(
                new CompElementActions.DefProp<>(ChangeProfile.PROP_PROFILE_DIST),
                profileDistEd, Intl.intl("Set Profile Distribution"))); //$NON-NLS-1$

            GridBagHelper gb = new GridBagHelper(this);

            gb.addRow(lblOverride(this, ChangeProfile.PROP_PROFILE_DIST), profileDistEd);
        }
    }

    private static class RevertProfilePropSect extends EditorPanel
    {
        private static final long serialVersionUID = 1L;

        public RevertProfilePropSect()
        {
            // The true argument is passed straight to the shared factory used by the new-revert
            // panel, so both panels build their combo the same way.
            guiComboBox<Object> combo =
                NewRevertProfilePropPnl.createPropCombo(true);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;

            // The trailing 1.0 lets the combo take the spare horizontal space in its row.
            gb.addRow(
                lblOverride(this, RevertProfileProp.PROFILE_PROP),
                combo, 1.0d);

            addConnection(new ComboPropConn<>(
                new CompElementActions.DefProp(RevertProfileProp.PROFILE_PROP), combo));
        }
    }

    private static class DestroyAttractorSect extends EditorPanel
    {
        private static final long serialVersionUID = 1L;

        public DestroyAttractorSect(MerlinData md)
        {
            WrappedComp<guiLabel> attractorsLbl =
                lblOverride(this, DestroyAttractor.PROP_ATTRACTORS);

            // Only attractor templates pass the filter, so the chooser lists templates from
            // md.attractorTemplates and nothing else. The empty string is the label shown when
            // nothing is chosen.
            SetChooser<Attractor> attractorChooser = new SetChooser<>(
                md, Intl.intl("Triggers"), "", 0, md.attractorTemplates, //$NON-NLS-1$ //$NON-NLS-2$
                Attractor.class, Attractor::isTemplate);

            addConnection(new SetPropConnection<>(
                DestroyAttractor.PROP_ATTRACTORS, attractorChooser));

            GridBagHelper gb = new GridBagHelper(this);

            gb.addRow(attractorsLbl, attractorChooser);
        }
    }

    private static class RegionInfoSect extends EditorPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Shows the area of the measurement region to four digits; it is set read-only below
         * because the area is derived from the region, not entered.
         */
        private MerlinUDF d_regionArea = new MerlinUDF(4);

        public RegionInfoSect()
        {
            d_regionArea.setEditable(false);
            addConnection(new UDPropConnection(new MsrRegionAreaProp(), d_regionArea));

            guiPanel p = new guiPanel(new GridBagLayout());

            // The label sits in column 0 with a left inset of 6 and the value in column 1 with a
            // left inset of 12, both anchored west and without extra weight, so the pair stays
            // compact at the left.
            GridBagUtil.add(p, new guiLabel(MeasurementRegionObj.MSR_AREA.getNameWithColon()),
                0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_regionArea,
                1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);
        }

    }

    /**
     * Links one editor control to a property of the selected elements. bind attaches it to a
     * selection, commit writes the control's value back, and release detaches it when the
     * selection or shown panels change.
     */
    public interface IPropConnection extends IEventObserver
    {
        void bind(Collection<ICompElement> elems);
        void release();
        void commit();
    }
}
