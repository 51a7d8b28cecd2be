/*
 * Builds the property editor for the current selection. It observes the data model's events, and
 * when the selection changes, a child is added or removed, or a selected object's supported
 * properties change, getActivePanels picks which of the prebuilt EditorPanel sections apply.
 * updatePanels then releases the old sections and binds the new ones, and updateLayout re-adds
 * their components on the event queue. Each section owns IPropConnection objects: initFromProp
 * loads a property into a control, and onControlChanged, runCommitOp, forceCommit and setProp
 * write edits back inside an undo step, run as a MerlinOp under the write lock. A per-connection
 * semaphore is held while a control is loaded; ComboPropConn skips commits while it is held.
 */
package merlin.mv.gui;

import common.data.ClientAwareness;
import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import common.data.WaitMode;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.CompElementActions;
import merlin.actions.CreateElevator;
import merlin.actions.Delete;
import merlin.actions.EnableAction;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewGroup;
import merlin.actions.RenameAction;
import merlin.actions.SetWorkingGroup;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IOpacity;
import merlin.data.IRestorable;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Opacity;
import merlin.data.PredefTags;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.attractors.Attractor.Awareness;
import merlin.data.egress.scripting.attractors.Attractor.InfluenceFrom;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.material.Material;
import merlin.data.property.DisplayProp;
import merlin.data.property.Function1dProp;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.IFunction1d;
import merlin.data.value.IVariant;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.DiscreteChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.EditOccGroupDlg;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.ExitChooser;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.NewElevatorDlg;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.gui.OccTargetsChooser;
import merlin.gui.OccupancyPanel;
import merlin.gui.PriorityChooser;
import merlin.gui.QueueChooser;
import merlin.gui.RoomChooser;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.SetChooser;
import merlin.gui.StrTagsField;
import merlin.gui.TagsEditor;
import merlin.gui.UnitUpdator;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.labels.DefaultLabelGenerator;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.ScenarioComp;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.PopupValEditor;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.mv.ModelView;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.mv.tools.IPointPickListener;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccAreaListCellRenderer;
import net.miginfocom.swing.MigLayout;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.SemaphoreLock;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theMath;
import thunderheadeng.util.theUtil;

/**
 * The Selection Editing panel.
 */
/** Object type panel for an editor that can display / modify properties of one or more objects. */
/**
 * Panel that edits properties of the currently selected objects.
 *
 */
@SuppressWarnings("unchecked")
public class SelectionEditorPanel  extends APropEditPanel<MerlinProps>
    implements IEventObserver
{

    private static final long serialVersionUID = 9219945208404511010L;

    /**
     * Public property key whose stored key string is BEHAVIOR_TOOL rather than the field's name,
     * with a default of false. Code that reads or writes it has to go through this constant,
     * because the key text does not match the identifier.
     */
    public static final IPropertySet.Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL =
        new IPropertySet.Prop<>("BEHAVIOR_TOOL", false);

	/** The model tree controls are relative to */
    private MerlinData d_md;
    /**
     * Sections currently laid out and bound, in display order. It starts as an empty immutable
     * list so that the first updatePanels call has nothing to release, and every rebuild replaces
     * the whole list with a new one instead of editing it in place.
     */
    private List<EditorPanel> d_activePanels;
	// Panels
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
    /**
     * These sections are final because they never depend on the selection's contents. The first
     * three are the only sections getActivePanels returns when nothing is selected;
     * d_generateModelFromBIMSel is offered next to d_sceneGeomSect when imported geometry is
     * selected.
     */
    private final NewCompGroupPnl d_newCompGroupPnl;
    private final FloorSortPnl d_floorSortPnl;
    private final EditorPanel d_generateModelFromBIM;
    private final EditorPanel d_generateModelFromBIMSel;

    /**
     * The occupant-source and queue panels are containers rather than EditorPanels.
     * getActivePanels adds their sub-panels, through getPanels or the queue getters, depending on
     * the selection.
     */
    private OccSourcePanel d_occSourcePanel;
    private QueueObjectPanel d_queuePanel;

    /**
     * A single chooser instance is reused by every rebuild. addComponentRestrictionsProfileFilter
     * wraps it in a fresh ProfileFilterConn each time; that connection attaches its observer on
     * bind and removes it on release, so only the connection currently bound reacts to changes.
     */
    private final SetChooser<OccProfile> d_profileChooser;

    public SelectionEditorPanel(MerlinData md, guiAction[] newBehaviorActionActions,
        guiAction[] newQueueElemActions)
    {
        d_md = md;
        // An empty list here lets the release loop at the top of updatePanels run safely on the
        // very first call from this constructor.
        d_activePanels = Collections.emptyList();

        // From this point the panel receives every model event batch through update. The sections
        // below are created once and reused for all later selections; getActivePanels only chooses
        // among them, so their connections must tolerate repeated bind and release cycles.
        d_md.getEvents().addObserver(this);

        d_newCompGroupPnl = new NewCompGroupPnl(md);
        d_floorSortPnl = new FloorSortPnl(md);
        // true builds the section around the global BIM hook, offered when nothing is selected;
        // false builds it around the context hook, offered alongside selected imported geometry.
        d_generateModelFromBIM = new GenerateModelSect(true);
        d_generateModelFromBIMSel = new GenerateModelSect(false);
        d_profileChooser = new SetChooser<>(md,  Intl.intl("Accepted Profiles"), //$NON-NLS-1$
            Intl.intl("none"), 0, //$NON-NLS-1$
            md.profiles, OccProfile.class, Predicates.alwaysTrue());

        d_floorSect = new FloorSect();
        d_occCountSect = new OccCountSect(md);
        // Read-only count of OccTarget objects found by flattening the selection; getActivePanels
        // shows it only when every selected object is an OccTargetComp.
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

        // Order matters: updatePanels fills d_activePanels and binds each section, and
        // updateLayout then queues the rebuild of the visible components from that list. Reversing
        // them would lay out an empty list first.
        updatePanels();
        updateLayout();
    }

    @Override
    public void commit()
    {
        // Each EditorPanel forwards commit to its own connections. APropConnection.commit writes
        // only when its control is modified and the update lock can be taken, so calling this with
        // nothing changed writes nothing.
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
         * List shared with the caller. Every finished panel is appended here in order, so the
         * generic property rows appear at the position in the section list where the builder was
         * created.
         */
        private final List<EditorPanel> activePanels;
        /**
         * Helper for the panel currently being filled. It is replaced whenever a group is flushed,
         * so a panel already appended to activePanels is never filled further by
         * prepareNewRowGroup or commitForNextRowGroup.
         */
        private GridBagHelper propgb;

        public PropBuilder(List<EditorPanel> activePanels)
        {
            this.activePanels = activePanels;
            // Starts with an empty panel that reaches activePanels only when a group overflows it,
            // commitForNextRowGroup runs after rows were added, or finalizePropPnl finds rows in
            // it.
            propgb = newHelper(new EditorPanel());
        }

        public EditorPanel getPanel()
        {
            return (EditorPanel)(propgb.getPanel());
        }

        /**
         * The connection joins whichever panel is current at the call. If a later
         * prepareNewRowGroup flushes, the connection stays bound with the earlier panel, together
         * with whatever rows were already placed there.
         */
        public void addConnection(IPropConnection conn)
        {
            getPanel().addConnection(conn);
        }

        public GridBagHelper prepareNewRowGroup(int rowsToAdd)
        {
            // Keeps a group of rows together on one panel when the total stays at three or fewer.
            // Example: current row 2 with rowsToAdd 2 gives 4 > 3, so the current panel is
            // appended and a fresh one started; current row 1 with rowsToAdd 2 gives 3, so the
            // group stays. With rowsToAdd 0 nothing is flushed unless the panel already passed
            // three rows.
            if(propgb.getCurrentRow() + rowsToAdd > 3)
            {
                activePanels.add((EditorPanel)(propgb.getPanel()));
                propgb = newHelper(new EditorPanel());
            }
            return propgb;
        }

        public GridBagHelper commitForNextRowGroup()
        {
            // Unlike prepareNewRowGroup this flushes regardless of size, forcing the next rows
            // onto a new panel. A panel with no rows is kept rather than appended, so no empty
            // section appears between groups.
            if(propgb.getCurrentRow() > 0)
            {
                activePanels.add((EditorPanel)(propgb.getPanel()));
                propgb = newHelper(new EditorPanel());
            }
            return propgb;
        }

        public void finalizePropPnl()
        {
            // Appends the last panel only if it received rows. The helper is not replaced here, so
            // rows added after this call would go into a panel that is already in the list.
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
            // Compact editor for a distributed wait-time value. The CurveConn below commits its
            // value only while the editor's component validates.
            IValEditor<IDistributedVal<UnitDouble>> delayPnl =
                new CompactDistributedValPnl(Intl.intl("Wait Time"), 1);

            // Binds EgressDoor.WAIT_TIME through a DefProp made from the typed property; when the
            // selected doors hold different values, the loaded value is not of the editor's type
            // and the editor is cleared.
            addConnection(
                new CurveConn<>(
                    EgressDoor.WAIT_TIME,
                    delayPnl));

            guiPanel p = new guiPanel();
            GridBagHelper gb = new GridBagHelper(p);
            gb.rowSpace = 2;

            // The label comes from the selection-wide LabelGenerator, which follows the scenario
            // override state of WAIT_TIME across the selected objects.
            gb.addRow(
                lblOverride(this, EgressDoor.WAIT_TIME),
                delayPnl);

            // The rows live in an inner panel placed in the centre of a BorderLayout, so this
            // section stretches to the width the parent gives it.
            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);
        }
    }

    private static class ChangeBehaviorSect extends EditorPanel
    {
        private static final long serialVersionUID = 6525339523451997905L;

        public ChangeBehaviorSect(MerlinData md)
        {
            // Editor for a distribution over the behaviors held in md.behaviors, titled Behaviors;
            // the final null argument is passed to the editor as given.
            DistributionEditor<Behavior> behaviorDistEd =
                new DistributionEditor<>(md,
                    Intl.intl("Behaviors"), md.behaviors, Behavior.class, null);

            // Adds the behaviors root's NO_CHANGE entry as a further choice, so a distribution may
            // include it next to the real behaviors.
            behaviorDistEd.setExtraObjs((MerlinData data) ->
                    Collections.singleton(data.behaviors.NO_CHANGE));

            // Writes the edited distribution to PROP_BEHAVIOR_DIST of the bound actions through
            // setPropRecursive, as one undo step labelled Set Behavior Distribution.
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

            // Same arrangement as ChangeBehaviorSect: the profiles root's NO_CHANGE entry is
            // offered as an extra choice in the distribution.
            profileDistEd.setExtraObjs((MerlinData data) ->
                Collections.singleton(data.profiles.NO_CHANGE));

            // Writes the edited distribution to PROP_PROFILE_DIST in one undo step labelled Set
            // Profile Distribution.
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
            // Combo of revertible profile properties, built by the same factory the new-action
            // panel for this action type uses, with true passed as given.
            guiComboBox<Object> combo =
                NewRevertProfilePropPnl.createPropCombo(true);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;

            gb.addRow(
                lblOverride(this, RevertProfileProp.PROFILE_PROP),
                combo, 1.0d);

            // Raw DefProp over RevertProfileProp.PROFILE_PROP; choosing an entry writes it through
            // setPropRecursive, and mixed or unsupported values show no selection.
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

            // Offers only attractors from md.attractorTemplates that pass Attractor::isTemplate,
            // titled Triggers, with an empty string as the text for no choice.
            SetChooser<Attractor> attractorChooser = new SetChooser<>(
                md, Intl.intl("Triggers"), "", 0, md.attractorTemplates, //$NON-NLS-1$ //$NON-NLS-2$
                Attractor.class, Attractor::isTemplate);

            // SetPropConnection records a prop-restore undo entry and then writes the chosen set
            // of attractors to the bound actions.
            addConnection(new SetPropConnection<>(
                DestroyAttractor.PROP_ATTRACTORS, attractorChooser));

            GridBagHelper gb = new GridBagHelper(this);

            gb.addRow(attractorsLbl, attractorChooser);
        }
    }

    @SuppressWarnings("unused")
    private static class RegionInfoSect extends EditorPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Read-only display of the summed region area; MsrRegionAreaProp ignores writes, so the
         * field can never change the model.
         */
        private MerlinUDF d_regionArea = new MerlinUDF(4);

        public RegionInfoSect()
        {
            d_regionArea.setEditable(false);
            // UDPropConnection reloads this field on every model event while bound, so the total
            // follows edits to the regions.
            addConnection(new UDPropConnection(new MsrRegionAreaProp(), d_regionArea));

            guiPanel p = new guiPanel(new GridBagLayout());

            // Label in column 0 and field in column 1 of row 0, both anchored west with zero
            // weights, so the pair keeps its preferred width.
            GridBagUtil.add(p, new guiLabel(MeasurementRegionObj.MSR_AREA.getNameWithColon()),
                0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_regionArea,
                1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);
        }

    }

    /**
     * An observer that binds to the current selection and issues connections to its user
     * panel.
     */
    public interface IPropConnection extends IEventObserver {
        /**
         * Bind to the given set of objects
         * 
         * @param objs set of objects to bind to
         */
        public void bind(Collection<ICompElement> objs);

        /**
         * Drop all bindings to UI controls and unhook listeners; must be called before
         * control used to display the field is disposed.
         */
        public void release();

        /**
         * Commit the value of this controller to the data (no-op if the value has not
         * changed).
         */
        public void commit();
    }

    /**
     * Connection between a NameProp of a MerlinObj and a text input field.
     * 
     */
    public static class NamePropConnection extends TextPropConnection {
        /**
         * Create a new connection to the given name property of the CompElements in the
         * current selection.
         * 
         * @param control the control field to edit the property.
         * @param namePropKey the name property to be read/written by this connection.
         */
        public NamePropConnection(guiTextField control, Object namePropKey) {
            // Edits the given name key, letting occupant groups reuse the rename path with
            // OccGroupObj.PROP_NAME.
            super(namePropKey, control);
        }

        /**
         * Create a new connection to the name of the CompElements in the current
         * selection.
         * 
         * @param control the control field to edit the property.
         */
        public NamePropConnection(guiTextField control) {
            super(NamedMerlinObj.NAME, control);
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                Object newText) {
            // RenameAction.rename reports whether every object took the new name; the edit goes
            // through it instead of a direct property write.
            boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs,
                    (String) newText);
            // If some objects kept their old names, the field is reloaded from the objects, so it
            // shows the names they actually have instead of the rejected text.
            if (!updatedAll)
                initFromProp(prop, objs, getControl());
        }
    }

	/**
	 * Returns the collection of panels that are relevant to the current objects.
	 */
	private List<EditorPanel> getActivePanels(Set<ICompElement> objs) {
		// Sections are collected in display order and returned to updatePanels, which binds every
		// entry to the same objs set.
		List<EditorPanel> activePanels = new ArrayList<>();
		MerlinSelectionModel sel = d_md.selection;
		// With nothing selected only the floor sorting, new group and global BIM sections are
		// offered, and none of the property tests below run.
		if (objs.isEmpty()) {
			activePanels.add(d_floorSortPnl);
			activePanels.add(d_newCompGroupPnl);
			activePanels.add(d_generateModelFromBIM);
			return activePanels;
		}

		boolean hasSpecialNamePanel = false;
		// Queue selections get their own info panel first; the flag then suppresses the generic
		// name row so the name is not shown twice.
		if (sel.isExclusive(QueueObject.class, IQueueElement.class)) {
			activePanels.add(d_queuePanel.getQueueInfoPnl());
			hasSpecialNamePanel = true;
		}

		// if only Behavior elements are selected, switch to create mode
		if (sel.isExclusive(Behavior.class, IBehaviorAction.class)) {
			// Behavior and action selections return here, so none of the generic rows (name, tags,
			// visibility, material) nor any typed section below applies to them.
			addBehaviorPanels(sel, activePanels);

			return activePanels;
		}

		// this is the list of features that can be enabled/disabled/activated/shared
		// (want to collect the state of these so we know what to display)
		Set<Object> propTypes = Composite.getPropTypes(2, objs);
		// propTypes and unshared come from getPropTypes at two different levels. Most tests below
		// use propTypes, while the tags, material, room info and elevator tests consult unshared.
		Set<Object> unshared = Composite.getPropTypes(0, objs);

		// Collects the generic rows (name, tags, scenario, movement group, visibility, enabled,
		// material, colour, opacity) into panels of at most three rows when groups fit, each
		// appended to activePanels as it fills.
		PropBuilder propgb = new PropBuilder(activePanels);

		// NamedMerlinObj.NAME is preferred; OccGroupObj.PROP_NAME is used only when NAME is
		// absent. The field is editable only when the entry point of every selected object permits
		// renaming.
		if (!hasSpecialNamePanel) {
			if (propTypes.contains(NamedMerlinObj.NAME)) {
				addNameProp(
						NamedMerlinObj.NAME,
						propTypes,
						propgb,
						objs.stream().allMatch(obj -> EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
			} else if (propTypes.contains(OccGroupObj.PROP_NAME)) {
				addNameProp(
						OccGroupObj.PROP_NAME,
						propTypes,
						propgb,
						objs.stream().allMatch(obj -> EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
			}
		}
		addTagsProp(propTypes, unshared, propgb, sel, objs);
		addScenarioProp(propTypes, propgb, sel, objs, d_md.scenarios);
		addMovementGroupProp(propTypes, propgb, sel, objs);

		// start a new row group in GridBagHelper
		// calculate row count for widget group
		// finish off with nextRow() in GridBagHelper to force height
		propgb.commitForNextRowGroup();

		// The visibility and enabled rows are counted before either is added, so
		// prepareNewRowGroup can decide once whether both fit on the current panel.
		int visibilityCount = 0;
		if (testVisibilityProp(propTypes))
			visibilityCount++;
		if (testEnabledProp(propTypes))
			visibilityCount++;

		// Reserves room for the whole group; the two add methods also call prepareNewRowGroup(1),
		// which by then finds space on the same panel.
		propgb.prepareNewRowGroup(visibilityCount);

		addVisibilityProp(propTypes, propgb);
		addEnabledProp(propTypes, propgb);

		int colorCount = 0;
		// Material can be counted even without a shared MATERIAL: when COLOR is shared and
		// MATERIAL appears in unshared, testMaterialProp still returns true.
		if (testMaterialProp(propTypes, unshared))
			colorCount++;
		if (testColorProp(propTypes))
			colorCount++;
		if (testOpacityProp(propTypes))
			colorCount++;

		// Up to three rows (material, colour, opacity). Example: if two visibility rows already
		// sit on the current panel and all three colour rows are present, 2 + 3 = 5 > 3, so the
		// colour rows start a new panel.
		propgb.prepareNewRowGroup(colorCount);

		addMaterialProp(propTypes, unshared, propgb);
		addColorProp(propTypes, propgb, sel);
		addOpacityProp(propTypes, propgb);

		// Flushes whatever generic rows remain; the typed sections are appended after them.
		propgb.finalizePropPnl();

		// add relevant Panels
		if (objs.stream().anyMatch(ice -> ice instanceof IMerlinGeomSrc && EntryPointFactory.get(ice).getShowBounds(d_md, ice))) {
			// Shown when at least one selected object is a geometry source whose entry point asks
			// for bounds; the corridor test below removes it again.
			activePanels.add(d_boundsSect);
		}

		// add Region Info section
		if (propTypes.contains(MeasurementRegionObj.MSR_AREA)) {
			// Region area is a read-only total over the measurement regions found in the
			// selection.
			activePanels.add(d_regionInfoSect);
		}

		// add Level Info section
		if (propTypes.contains(Floor.WORKING_Z) &&
				propTypes.contains(Floor.ZMIN_FILTER) &&
				propTypes.contains(Floor.ZMAX_FILTER)) {
			// All three floor properties must be shared, so a mixed selection missing any of them
			// shows no floor section.
			activePanels.add(d_floorSect);
		}

		// Occupant Counts
		if (sel.isExclusive(EgressAgentComp.class) ||
				propTypes.contains(OccSourceObj.PROP_FLOW_RATE)) {
			// The count section serves selections made only of agent components, and any selection
			// whose objects all share a flow-rate property.
			activePanels.add(d_occCountSect);
		}
		if (sel.isExclusive(OccTargetComp.class)) {
			// Only when every selected object is an OccTargetComp.
			activePanels.add(d_occTargetCountSect);
		}

		// Occupants
		if (propTypes.contains(EgressAgent.PARENT_PROFILE) &&
				propTypes.contains(EgressAgent.BEHAVIOR)) {
			// The occupant editor supplies several sections; all are added in the order it returns
			// them.
			activePanels.addAll(d_occSect.getPanels());
		}

		if (sel.isExclusive(OccSourceObj.class)) {
			// Occupant-source sub-panels appear only when every selected object is an
			// OccSourceObj.
			activePanels.addAll(d_occSourcePanel.getPanels());
		}

		// Doors
		if (propTypes.contains(EgressDoor.WIDTH)) {
			// Both door sections appear together whenever door width is a shared property.
			activePanels.add(d_doorSect1);
			activePanels.add(d_doorSect2);
		}

		// Set by the stair and ramp tests to request the room info section; the corridor test
		// clears it again.
		boolean includeRoom = false;

		// Stair Info and Room Info, ramp section
		if (propTypes.contains(EgressStair.TREAD_RISE) &&
				propTypes.contains(EgressStair.TREAD_RUN)) {
			// Stairs need both rise and run, and also request room info.
			activePanels.add(d_stairSect);
			includeRoom = true;
		}
		if (propTypes.contains(EgressCorridor.SLOPE) &&
				!propTypes.contains(EgressStair.TREAD_RISE)) { // exclude if stairs
			// A shared slope without tread rise marks a ramp; stairs carry slope too, hence the
			// exclusion.
			activePanels.add(d_rampSect);
			includeRoom = true;
		}
		// Corridors
		if (propTypes.contains(EgressCorridor.BOTTOM_DOOR) &&
				propTypes.contains(EgressCorridor.TOP_DOOR) &&
				propTypes.contains(EgressCorridor.LENGTH) &&
				propTypes.contains(EgressCorridor.WIDTH)) {
			// Bounds make way for the corridor sections, and includeRoom is reset, so room info
			// then appears for corridors only through the unshared area and count test.
			activePanels.remove(d_boundsSect); // don't want bounds section for corridors
			activePanels.add(d_corrSect);
			activePanels.add(d_extraCorrInfoSect1);
			activePanels.add(d_extraCorrInfoSect2);
			includeRoom = false;
		}

		// Blockages
		if (propTypes.contains(EgressBlockage.DISPLAY_TYPE)) {
			// The display settings section is placed before the speed modifier and placement
			// section for blockages.
			activePanels.add(d_blockageVisSect);
			activePanels.add(d_blockageSect);
		}

		// Room Info
		if (includeRoom ||
				unshared.contains(IEgressOccupiable.AREA) &&
						unshared.contains(IEgressOccupiable.OCC_COUNT)) {
			// By operator precedence the test reads includeRoom || (AREA && OCC_COUNT), with both
			// properties looked up in unshared. Example: a ramp sets includeRoom, so room info
			// shows even when unshared lacks AREA.
			activePanels.add(d_roomInfoSect);
		}
		if (propTypes.contains(IEgressOccupiable.SPEED_MODIFIER) &&
				!sel.isDeepEmpty(EgressRoom.class)) {
			// Room properties need a shared speed modifier, and isDeepEmpty must report EgressRoom
			// content in the selection, nested members included.
			activePanels.add(d_roomPropSect);
		}

		// Elevators
		if (unshared.contains(Elevator.PROP_TYPE))
			activePanels.add(d_elevatorTypeSect);
		// The elevator tests use unshared rather than propTypes. The type section is added by the
		// test just above; data, level and extra sections follow in that order.
		if (unshared.contains(Elevator.PROP_OPEN_DELAY))
			activePanels.add(d_elevatorPropSect);
		if (unshared.contains(Elevator.PROP_DISCHARGE_FLOOR)) {
			// A discharge floor brings both the level panel and the extra panel.
			activePanels.add(d_elevatorLevelSect);
			activePanels.add(d_elevatorExtraSect);
		}

		// Cameras
		if (MerlinApp.isFP() && propTypes.contains(Camera.PROP_SECURITY)) {
			// Camera sections appear only when MerlinApp.isFP() holds and PROP_SECURITY is shared,
			// and always as a group of three.
			activePanels.add(d_cameraControlSect);
			activePanels.add(d_cameraOrientSect);
			activePanels.add(d_cameraLimitsSect);
		}

		// Occupant Groups
		if (propTypes.contains(OccGroupObj.PROP_NAME) &&
				!sel.contains(OccGroupTypeObj.class)) {
			// Group sections are skipped when the selection contains any OccGroupTypeObj, even if
			// PROP_NAME is shared.
			activePanels.addAll(d_occGroupSect.getPanels());
		}

		// Imported Geom
		if (propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE) &&
				propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE)) {
			// Imported geometry also gets the context BIM section right after its scene settings.
			activePanels.add(d_sceneGeomSect);
			activePanels.add(d_generateModelFromBIMSel);
		}
		if (sel.isExclusive(QueueObject.class, IQueueElement.class)) {
			if (sel.isExclusive(QueueService.class)) {
				// Service, path and queue-object editors each require the selection to consist
				// only of that class, so a mixed queue selection gets none of them; the
				// add-element panel after them is added for any queue selection.
				activePanels.add(d_queuePanel.getQueueServiceEditPnl());
			}
			if (sel.isExclusive(QueuePath.class)) {
				activePanels.add(d_queuePanel.getQueuePathEditPnl());
			}
			if (sel.isExclusive(QueueObject.class)) {
				activePanels.add(d_queuePanel.getQueuePropPnl());
			}
			activePanels.add(d_queuePanel.getAddQueueElemPnl());

		}

		if (AttractorBehaviorSect.testProps(propTypes)) {
			// Each attractor section declares the properties it needs through its static
			// testProps, and every listed property must be shared for the section to appear.
			activePanels.add(d_attractorBehaviorSect);
		}

		if (AttractorWaitAtAttractorSect.testProps(propTypes)) {
			activePanels.add(d_attractorWaitAtAttrSect);
		}

		if (AttractorGenSect.testProps(propTypes)) {
			activePanels.add(d_attractorGenSect);
		}

		if (AttractorAwarenessSect.testProps(propTypes)) {
			activePanels.add(d_attractorAwarenessSect);
		}

		if (AttractorInfluenceSect.testProps(propTypes)) {
			activePanels.add(d_attractorInfluenceSect);
		}

		if (OccTargetsSect.testProps(propTypes)) {
			activePanels.add(d_occTargetsSect);
		}

		// A second builder appends another block of generic rows (custom occupant tags, accepted
		// profiles) after all the typed sections, on panels of its own.
		propgb = new PropBuilder(activePanels);

		addCustomOccTagProps(propTypes, propgb);
		// The accepted-profiles row is added only when every selected object's type can carry
		// component restrictions.
		addComponentRestrictionsProfileFilter(d_md, sel, propgb, propTypes);

		propgb.finalizePropPnl();
		// finalizePropPnl above flushed the trailing generic rows, so the list is complete when
		// returned.
		return activePanels;
	}

	private static GridBagHelper newHelper(EditorPanel pnl) {
		// Helper with a one-unit row gap, shared by PropBuilder and by sections that want the same
		// compact spacing.
		GridBagHelper propgb = new GridBagHelper(pnl);
		propgb.rowSpace = 1;
		return propgb;
	}

	/**
	 * The behavior section comes first for any behavior selection. The else-if chain then adds at
	 * most one type-specific section, the first whose class the whole selection belongs to; a mix
	 * of action types gets none.
	 */
	private void addBehaviorPanels(MerlinSelectionModel sel, List<EditorPanel> activePanels) {
		activePanels.add(d_behaviorSect);

		if (sel.isExclusive(Behavior.class)) {
			activePanels.add(d_behaviorPropSect);
		} else if (sel.isExclusive(GotoWaypoint.class)) {
			activePanels.add(d_gotoWaypointSect);
		} else if (sel.isExclusive(GotoExits.class)) {
			activePanels.add(d_gotoExitsSect);
		} else if (sel.isExclusive(GotoElevators.class)) {
			activePanels.add(d_gotoElevatorsSect);
		} else if (sel.isExclusive(GotoRooms.class)) {
			activePanels.add(d_gotoRoomsSect);
		} else if (sel.isExclusive(GotoOccTarget.class)) {
			activePanels.add(d_gotoOccTargetsSect);
		} else if (sel.isExclusive(GotoOcc.class)) {
			activePanels.add(d_gotoOccSect1);
			activePanels.add(d_gotoOccSect2);
		} else if (sel.isExclusive(GotoCurrentAttractor.class)) {
			activePanels.add(d_gotoCurrentAttractorSect);
		} else if (sel.isExclusive(AbandonOccTargets.class)) {
			activePanels.add(d_abandonOccTargetsSect);
		} else if (sel.isExclusive(GotoQueue.class)) {
			activePanels.add(d_gotoQueueSect);
		} else if (sel.isExclusive(Wait.class)) {
			activePanels.add(d_waitSect);
		} else if (sel.isExclusive(WaitUntil.class)) {
			activePanels.add(d_waitUntilSect);
		} else if (sel.isExclusive(WaitForAssistance.class)) {
			activePanels.add(d_waitForAssistSect);
		} else if (sel.isExclusive(IWaitAction.class)) {
			// Reached only for wait actions not matched by Wait, WaitUntil or WaitForAssistance,
			// since those classes are tested earlier in the chain.
			activePanels.add(d_basicWaitSect);
		} else if (sel.isExclusive(AssistOccupants.class)) {
			activePanels.add(d_assistSect);
		} else if (sel.isExclusive(JoinOccGroup.class)) {
			activePanels.add(d_joinOccGroupSect);
		} else if (sel.isExclusive(ChangeTags.class)) {
			activePanels.add(d_changeTagsSect);
		} else if (sel.isExclusive(LookAt.class)) {
			activePanels.add(d_lookAtSect);
		} else if (sel.isExclusive(ChangeBehavior.class)) {
			activePanels.add(d_changeBehaviorSect);
		} else if (sel.isExclusive(ChangeProfile.class)) {
			activePanels.add(d_changeProfileSect);
		} else if (sel.isExclusive(ChangeProfileProp.class)) {
			activePanels.add(d_changeProfilePropSect);
		} else if (sel.isExclusive(RevertProfileProp.class)) {
			activePanels.add(d_revertProfilePropSect);
		} else if (sel.isExclusive(CreateAttractor.class)) {
			activePanels.add(d_createAttractorSect);
		} else if (sel.isExclusive(DestroyAttractor.class)) {
			activePanels.add(d_destroyAttractorSect);
		}

		// the action panel is only offered when no selected action has to be the last one
		IFilteredCollection<IBehaviorAction> terminalActions = sel.get(IBehaviorAction.class, ba -> ba.mustBeLast());
		// terminalActions holds the selected actions whose mustBeLast is true. Example: selecting
		// a terminal action together with an ordinary one still hides the add-action section.
		if (terminalActions.isEmpty()) {
			activePanels.add(d_behaviorActSect);
		}
	}

	/**
	 * Adds the name property to the current panel.
	 *
	 * @param editable
	 *            whether or not to allow editing. If false, then the value is text
	 *            selectable.
	 */
	private static void addNameProp(Object namePropKey, Set<Object> propTypes, PropBuilder builder, boolean editable) {
		// Repeats the caller's contains check, so the method is safe with any key. One row is
		// reserved before the connection is added, so the connection lands on the panel that
		// receives the field.
		if (propTypes.contains(namePropKey)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			guiTextField fldName = new guiTextField();
			Dimension d = fldName.getPreferredSize();
			// Widens the field by half its default preferred width, e.g. 120 pixels becomes 180,
			// while the height stays the same.
			fldName.setPreferredSize(new Dimension((int) (1.5 * d.width), d.height));
			fldName.setEditable(editable);

			// The connection renames through RenameAction rather than writing the name property
			// directly.
			builder.addConnection(new NamePropConnection(fldName, namePropKey));
			// The label uses NAME's display name even when the key is OccGroupObj.PROP_NAME.
			propgb.addRow(new Object[] { newCommonLabel(NamedMerlinObj.NAME.getNameWithColon(), null), fldName, 0, 1.0 });
		}
	}

	/**
	 * Adds the movement group that belongs to the specified occupants.
	 */
	private static void addMovementGroupProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel, Set<ICompElement> objs) {
		// Skipped when the selection consists only of movement groups, since the group itself is
		// then being edited.
		if (!propTypes.contains(EgressAgent.MOVEMENT_GROUP) ||
				sel.isExclusive(OccGroupObj.class)) {
			return;
		}

		// only allow if value is not null and is of OccGroupObj type
		Object val = Composite.getProperty(EgressAgent.MOVEMENT_GROUP, objs);
		// A mixed or absent value yields no row; only a single shared OccGroupObj gets one.
		if (!(val instanceof OccGroupObj)) {
			return;
		}

		// Two rows are reserved: one for the label and one for the button beneath it.
		GridBagHelper propgb = builder.prepareNewRowGroup(2);
		final HTMLBtn grpBtn = new HTMLBtn("");
		// The button shows the group's name and, when clicked, selects the group.
		builder.addConnection(new SelectNamedPropConnection(EgressAgent.MOVEMENT_GROUP, grpBtn));

		propgb.addRow(new Object[] { guiUtil.lbl(Intl.intl("Movement Group:"),
				Intl.intl("The movement group to which this occupant belongs.")), 0 });
		propgb.addRow(new Object[] { grpBtn, 0, 1.0 });
	}

	/**
	 * Bundles the tag text field with its add and remove buttons, so callers can lay them out and
	 * link their enabled state as one unit.
	 */
	private record TagControls(StrTagsField field, JButton add, JButton remove) {
	}

	// TODO move to PropBuilder - is this specific to SelEditPnl?
	private static void addTagsProp(Set<Object> sharedProps, Set<Object> unionProps, PropBuilder builder,
			MerlinSelectionModel sel, Set<ICompElement> objs) {

		// Wraps MerlinData.TAGS as an agent occupant property; the union may contain either this
		// form or the plain TAGS key.
		final EgressAgent.AgentOccProp<Set<Tag>, Set<Tag>, ProfileProps.UnaryProp<Set<Tag>>> agentTags = EgressAgent.asAgentOccProp(MerlinData.TAGS);
		final var tagProps = Set.<TypedProp<? extends Object>>of(MerlinData.TAGS, agentTags);

		// Returns without a row unless unionProps holds at least one of the two tag forms.
		if (tagProps.stream().noneMatch(unionProps::contains)) {
			return;
		}

		final GridBagHelper propgb = builder.prepareNewRowGroup(1);
		// The supplier returns the objs set captured now; the add and remove buttons act on that
		// set when clicked.
		final TagControls ctrls = getTagControls(c -> builder.addConnection(c), () -> objs);

		// Agent tags - show an override checkbox that enables the tag controls
		if (unionProps.contains(agentTags)) {
			// For agent tags a multi-state checkbox acts as the label, bound through
			// OccEditorPanel.IsLocalProp for OccProfile.PROP_TAGS; guiUtil.link then ties the
			// field and both buttons to it.
			final WrappedComp<guiMultiStateCheckBox> overrideCb = checkBoxOverride(builder.getPanel(), OccProfile.PROP_TAGS, false);
			builder.addConnection(new BoolPropConnection(new OccEditorPanel.IsLocalProp(OccProfile.PROP_TAGS), overrideCb.comp));
			overrideCb.setToolTipText(OccProfile.PROP_TAGS.getDisplayDesc());
			guiUtil.link(overrideCb.comp, new Component[] { ctrls.field, ctrls.add, ctrls.remove });
			propgb.add(overrideCb);
		} else {
			// Otherwise a plain label
			propgb.add(lblOverride(builder.getPanel(), MerlinData.TAGS));
		}

		// The field takes the spare width with weight 1.0. colSpace is set to 2 just before the
		// add button and back to 1 before the remove button, widening only the gap before add.
		propgb.add(ctrls.field, 1.0);
		propgb.colSpace = 2;
		propgb.add(ctrls.add);
		propgb.colSpace = 1;
		propgb.add(ctrls.remove);

		// Ends the row so later rows start on a new line.
		propgb.nextRow();
	}

    /**
     * Specialization of APropConnection for use with a CompElement property.
     */
    public static abstract class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
        /**
         * Property key or IObjectProp passed to setProp and initFromProp; subclasses cast it to
         * the form they expect.
         */
        private Object d_prop;

        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public ASinglePropConnection(Object prop, T control) {
            // Commits on Enter by default; callers that pass false, such as ValueFieldPropConn,
            // get no Enter binding.
            this(prop, control, true);
        }

        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public ASinglePropConnection(Object prop, T control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_prop = prop;
        }

        /**
         * Apply the current value of this control to the bound property
         * 
         * @param prop the property to apply the current value of the control to
         * @param objs the objects to bind to
         * @param control the control to read the value from
         */
        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T control);

        /**
         * Initialize this control with the current value of the property
         */
        protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T control);

        /**
         * Model updates are paused while setProp writes, then resumed. The control is marked
         * unmodified afterwards, so a following commit call finds nothing to write.
         */
        @Override protected void forceCommit() {
            MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
        }

        /**
         * Loading runs only if the update lock can be taken at once; otherwise the load is skipped
         * rather than queued.
         */
        @Override protected void initFromProp() {
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }
    }
    
    
    /** Commits data from a {@link guiUnitDoubleField} to the objects. */
    public static class UDPropConnection extends NumberPropConn<UnitDouble>
    {

        public UDPropConnection(IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control)
        {
            // The raw guiValueField cast lets a guiUnitDoubleField serve as NumberPropConn's field
            // type, with values handled as UnitDouble.
            super(prop, (guiValueField)control, UnitDouble.class);
        }

    }

    /**
     * Connection between the visibility of CompElements and a checkbox. This
     * connection updates the visibility when the checkbox changes state... it does
     * not use focus or keyboard connections.
     * 
     */
    private static class VisPropConnection extends BoolPropConnection {
        /**
         * Create a new connection to the visibility of the CompElements in the current
         * selection.
         * 
         * @param control the control field to edit the visibility.
         */
        public VisPropConnection(guiMultiStateCheckBox control) {
            // The anonymous DefProp replaces the plain property write with
            // Visibility.setVisibility, so checking shows and unchecking hides every bound object.
            super(new DefProp<Boolean>(MerlinData.VISIBILITY) {
                @Override public void set(MerlinData md, Collection<? extends ICompElement> objs,
                        Boolean newVal) {
                    // Only one of the two lists gets the objects; the other stays the immutable
                    // empty list.
                    Collection<?> toShow = Collections.EMPTY_LIST;
                    Collection<?> toHide = Collections.EMPTY_LIST;
                    if (newVal.booleanValue())
                        toShow = objs;
                    else
                        toHide = objs;

                    Visibility.setVisibility(MerlinApp.getApp().getData(), toShow, toHide, true);
                }
            }, control);
        }
    }

    /**
     * Builds the tag field and its add and remove buttons. The field's connection goes to the
     * connections consumer, while the buttons carry their own undo operations and read their
     * target objects from getObjs when clicked.
     */
    private static TagControls getTagControls(Consumer<? super IPropConnection> connections, Supplier<? extends Collection<? extends ICompElement>> getObjs) {
        // "addTagsProp" in UIHook keys
        StrTagsField tagEditor = new StrTagsField();
        // A failed validation does not request focus back into the field.
        tagEditor.setRequestFocusOnFailedValidate(false);
        tagEditor.setColumns(10);

        // This connection replaces the whole tag set with the typed text; the buttons below only
        // add or remove tags.
        connections.accept(new TagsPropConnection(MerlinData.TAGS, tagEditor));

        // add tag button
        JButton addTagBtn = newModifyTagsBtn(getObjs, "+", Intl.intl("Add Tags"), Intl.intl("Adds tags to the selected objects. Tags are specified in a separate window."),
                (md, strTags) -> TagsUtil.getOrCreateTags(strTags, md),
                (oldTags, modTags) -> {
                    // Returns oldTags itself when nothing changes, which lets the caller skip the
                    // object by identity. Example: old {a,b} plus {b} returns old; plus {c} yields
                    // a new {a,b,c}; an empty old set returns modTags as is.
                    if(oldTags.isEmpty()) return modTags;
                    if(oldTags.containsAll(modTags)) return oldTags;

                    LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
                    result.addAll(modTags);
                    return result;
                });

        // remove tag button
        JButton remTagBtn = newModifyTagsBtn(getObjs, "-", Intl.intl("Remove Tags"), Intl.intl("Removes tags from the selected objects. Tags are specified in a separate window."),
                (md, strTags) -> TagsUtil.getExistingTags(strTags, md, s-> {}),
                (oldTags, modTags) -> {
                    // Unchanged when nothing matches; a result that ends up empty becomes the
                    // immutable empty set. Example: old {a,b} minus {c} returns old; minus {a,b}
                    // returns Collections.emptySet().
                    if(oldTags.isEmpty() || modTags.stream().noneMatch(oldTags::contains)) return oldTags;

                    LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
                    result.removeAll(modTags);
                    return result.isEmpty() ? Collections.emptySet() : result;
                });

        // force common size for add/remove tag buttons
        Dimension btnSize = new Dimension(
                Math.max(addTagBtn.getPreferredSize().width, remTagBtn.getPreferredSize().width),
                Math.max(addTagBtn.getPreferredSize().height, remTagBtn.getPreferredSize().height));

        // Both buttons get the larger preferred width and the larger preferred height, e.g. 20x18
        // and 22x17 both become 22x18.
        addTagBtn.setPreferredSize(btnSize);
        remTagBtn.setPreferredSize(btnSize);

        return new TagControls(tagEditor, addTagBtn, remTagBtn);
    }

    /**
     * Creates a button that asks for tag names in a dialog and then, as one undoable operation
     * under the write lock, applies modifyTags to the tags of every affected object.
     */
    private static JButton newModifyTagsBtn(Supplier<? extends Collection<? extends ICompElement>> getObjs, String name, String title, String tooltip,
            BiFunction<MerlinData, Set<String>, Set<Tag>> convertModTags, BiFunction<Set<Tag>, Set<Tag>, Set<Tag>> modifyTags) {
        JButton btn = new JButton(name);
        btn.setToolTipText(tooltip);
        // Zero margins keep the + and - buttons as small as their text allows.
        btn.setMargin(new Insets(0,0,0,0));

        btn.addActionListener(e -> {
            MerlinApp app = MerlinApp.getApp();
            ModifyTagsDlg dlg = new ModifyTagsDlg(app.getActiveFrame(), title);
            // Nothing happens unless doModal returns 1.
            if(dlg.doModal() != 1) return;
            Set<String> strTags = dlg.tags.getValue();
            MerlinOp op = new MerlinOpImpl((a, _md) -> {
                try(MerlinData.WriteLock lock = _md.lockWrite()) {
                    // Maps each distinct new tag set to one shared instance by equality. Example:
                    // three objects holding {a} that each gain b produce equal {a,b} sets; the
                    // first is cached and the other two reuse it.
                    Map<Set<Tag>, Set<Tag>> tagsCache = new HashMap<>();
                    // The undo step opens inside the write lock and closes before the lock is
                    // released, so all changes form one step even when nothing ends up modified.
                    Undo.begin(title);
                    // convert to object tags
                    Set<Tag> modTags = convertModTags.apply(_md, strTags);
                    // A removal whose names match no existing tags can leave modTags empty, in
                    // which case no object is touched.
                    if(!modTags.isEmpty()) {
                        // use flattenToLocallyDefined to include all objects that point at this inherited prop - even if dict objects are selected
                        Collection<? extends ICompElement> objs = getObjs.get();
                        List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, objs);
                        List<Pair<ICompElement, Set<Tag>>> modifications = new ArrayList<>(modObjs.size());
                        for(ICompElement obj : modObjs) {
                            // add/remove tags
                            Set<Tag> oldTags = obj.getProp(MerlinData.TAGS).orElse(Collections.emptySet());
                            Set<Tag> newTags = modifyTags.apply(oldTags, modTags);
                            // The identity test relies on modifyTags returning oldTags itself when
                            // there is nothing to change.
                            if(oldTags == newTags)
                                continue; // no change

                            // duplicate tags collections, but when same duplicate is added to multiple objects, use the same instance
                            Set<Tag> replTags = tagsCache.computeIfAbsent(newTags, t -> t); // if new tags, will be put into cache for reuse in following objects
                            modifications.add(new Pair<>(obj, replTags));
                        }
                        if(!modifications.isEmpty()) {
                            // The restore entry covers only the objects that change, and is
                            // recorded before any of them is written.
                            Undo.insertUndoEntry_propRestore(_md, modifications.stream().map(p -> p.v1).toList(), MerlinData.TAGS);
                            for (var entry : modifications)
                                entry.v1.setProp(MerlinData.TAGS, entry.v2);
                        }
                    }

                    Undo.end(_md);
                }
            });

            // The hook name includes the button text, so the add and remove actions run under
            // distinct keys.
            UIHook.run(MerlinApp.getApp().getActiveFrame(), "SelectionEditorPanel.addTagsProp.newAddRemBtn:" + name, op, 0);
        });

        return btn;
    }

    private static class ModifyTagsDlg extends guiDialog {
        private static final long serialVersionUID = 1L;
        /**
         * Read by the button's listener after the dialog closes with result 1.
         */
        private final StrTagsField tags = new StrTagsField();

        public ModifyTagsDlg(Window owner, String title) {
            super(owner, title, 9);

            // setup components
            tags.setEmptyAllowed(false);
            // Neither an empty nor a null tag set passes the field's validation, so the field
            // requires at least one tag.
            tags.setNullAllowed(false);

            // build dialog
            GridBagHelper gb = new GridBagHelper(getDialogPane());
            // The field gets the horizontal weight, so it stretches when the resizable dialog is
            // widened.
            gb.addRow(Intl.intl("Tags:"), tags, 1.0, 0);
            gb.finalizeRows();

            setResizable(true);
        }
    }

    private static boolean testVisibilityProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.VISIBILITY);
    }

    private static void addVisibilityProp(Set<Object> propTypes,PropBuilder builder) {
        // Uses the same test as the counting step in getActivePanels, so the rows reserved there
        // and the rows added here agree.
        if(!testVisibilityProp(propTypes)) return;

        // visibility prop
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        WrappedComp<guiMultiStateCheckBox> ckVisible = checkBoxOverride(builder.getPanel(), MerlinData.VISIBILITY, false);
        // VisPropConnection shows or hides objects through Visibility instead of writing
        // VISIBILITY directly.
        builder.addConnection(new VisPropConnection(ckVisible.comp));
        propgb.addRow(ckVisible, 0);
    }

    private static boolean testEnabledProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.ENABLED);
    }

    private static void addEnabledProp(Set<Object> propTypes, PropBuilder builder) {
        if(!testEnabledProp(propTypes)) return;

        // enabled prop
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        WrappedComp<guiMultiStateCheckBox> ckEnabled = checkBoxOverride(builder.getPanel(), MerlinData.ENABLED, false);
        // EnabledPropConnection runs the enable or disable UI hook rather than setting ENABLED
        // directly.
        builder.addConnection(new EnabledPropConnection(ckEnabled.comp));
        propgb.addRow(ckEnabled, 0);
    }

    /**
     * Hand-written connection: a click runs EnableAction's UI hook and the checkbox is then
     * reloaded from the resulting ENABLED values. commit does nothing, because each click already
     * applies its change.
     */
    private static class EnabledPropConnection implements IPropConnection {
        private final guiMultiStateCheckBox d_control;
        /**
         * Bound objects; the empty list before bind and after release makes initFromProp return at
         * once.
         */
        private Collection<ICompElement> d_objs = Collections.emptyList();
        /**
         * Reads ENABLED across all bound objects; the result is a Boolean only when they agree.
         */
        private final CompElementActions.DefProp<Boolean> d_prop = new CompElementActions.DefProp<Boolean>(MerlinData.ENABLED);

        public EnabledPropConnection(guiMultiStateCheckBox control) {
            d_control = control;

            // run action for enabling/disabling & then display true/false based on resulting enabled props
            control.addActionListener(e -> SwingUtilities.invokeLater(() -> {
                // The hook runs one event-queue turn after the click and the reload one turn later
                // still, so the reload sees the state the hook left behind.
                if(control.isSelected())
                    EnableAction.UI_ENABLE_HOOK.run(control);
                else
                    EnableAction.UI_DISABLE_HOOK.run(control);
                SwingUtilities.invokeLater(this::initFromProp);
            }));
        }

        @Override
        public void update(Events events) {
            initFromProp();
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            d_objs = objs;
        }

        @Override
        public void release() {
            d_objs = Collections.emptyList();
        }

        private void initFromProp() {
            if(d_objs.isEmpty())
                return;

            Object val = d_prop.get(MerlinApp.getAppData(), d_objs);
            // A non-Boolean result, such as a mixed value, puts the checkbox in state 2, its mixed
            // state.
            if(val instanceof Boolean b)
                d_control.setSelected(b);
            else
                d_control.setState(2);
        }

        @Override
        public void commit() { }

    }

    /**
     * Tests whether a scenario override prop should be displayed. Scenario prop overrides are shown when all selected objects support scenario overrides.
     */
    private static boolean testScenarioProp(Set<Object> propTypes, MerlinSelectionModel sel, Set<ICompElement> objs) {
        // propTypes and sel are not consulted. allMatch returns true for an empty objs, so an
        // empty collection would always pass.
        return objs.stream().allMatch(ScenarioUtil::getScenariosSupported); // objs will not be empty, as long as propTypes is not empty
    }

    private static void addScenarioProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel, Set<ICompElement> objs, ScenarioRoot wrappedComp) {
        if(!testScenarioProp(propTypes, sel, objs)) return;

        // scenario prop
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        Component label = newScenarioSetupLabel();
        // The editor calls this supplier when it needs the list of scenario properties supported
        // by objs, so the list is computed on demand.
        ScenarioSetupEditor chooser = new ScenarioSetupEditor(() -> ScenarioUtil.getSupportedScenarioProps(objs, PropertyDefs.ScenarioProps.DISPLAY));
        chooser.setBorder(new EmptyBorder(0, 6, 0, 6));
        // The connection applies the chosen override state to the active scenario, and writes
        // nothing while the default scenario is active.
        builder.addConnection(new ScenarioOverridePropConn(wrappedComp, chooser));
        propgb.addRow(label, chooser, 0, 1.0);
    }

    private static boolean testMaterialProp(Set<Object> propTypes, Set<Object> propTypesUnion) {
        // Example: a wall and a door that share COLOR, where only the wall has MATERIAL in the
        // union, still get a material row.
        return propTypes.contains(MerlinData.MATERIAL)
                || (testColorProp(propTypes) && propTypesUnion.contains(MerlinData.MATERIAL));
    }

    private static void addMaterialProp(Set<Object> propTypes, Set<Object> propTypesUnion, PropBuilder builder) {
        if(!testMaterialProp(propTypes, propTypesUnion)) return;

        // material prop
        MaterialBtn btn = new MaterialBtn(true);
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        // MaterialConn goes through MaterialProp, which flattens composites and also records
        // geometry for undo when texture coordinates may change.
        builder.addConnection(new MaterialConn(btn));
        propgb.addRow(lblOverride(builder.getPanel(), MerlinData.MATERIAL), btn, 1.0, 0);
    }

    private static boolean testColorProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.COLOR);
    }

    private static void addColorProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel) {
        if(!testColorProp(propTypes)) return;

        // color prop
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        ColorButton cb = newColorButton();
        builder.addConnection(new ColorConn(cb));

        JComponent lblComp;
        if(sel.isDeepEmpty(ImportedGeom.class)) { // if no imported instance is selected, give option of using default color or instance specified color
            // The checkbox toggles whether objects carry their own colour through ColorDefProp,
            // and LinkStatus ties the colour button to it.
            WrappedComp<guiMultiStateCheckBox> colorCB = checkBoxOverride(builder.getPanel(), MerlinData.COLOR, false);
            LinkStatus.link(colorCB.comp, cb);
            builder.addConnection(new BoolPropConnection(new ColorDefProp(), colorCB.comp));
            lblComp = colorCB;
        } else {
            // With imported geometry in the selection only a plain label is shown, so there is no
            // control to turn the colour off.
            lblComp = lblOverride(builder.getPanel(), MerlinData.COLOR);
        }

        propgb.addRow(lblComp, cb, 1.0, 0);
    }

    /**
     * Combines an optional checkbox and a colour button as one Modifiable that counts as modified
     * when either part is.
     */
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
            // Reads as (checkBox != null && checkBox.isModified()) || btn.isModified().
            return checkBox != null && checkBox.isModified() || btn.isModified();
        }

        @Override
        public void setModified(boolean modified) {
            if(checkBox!=null)
                checkBox.setModified(modified);
            btn.setModified(modified);
        }
    }

    private static class ColorConn extends ASinglePropConnection<ColorButton> implements Observer {
        public ColorConn(ColorButton cb) {
            this(cb, MerlinData.COLOR);
        }

        /**
         * prop is wrapped in a raw DefProp, so OccGroupPnl can reuse this class for
         * OccGroupObj.PROP_COLOR.
         */
        public ColorConn(ColorButton cb, Object prop) {
            super(new CompElementActions.DefProp(prop), cb);
            // Every observer notification from the button commits through onControlChanged.
            cb.addObserver(this);
        }

        /**
         * Handles color button changes
         */
        @Override
        public void update(Observable o, Object arg) {
            onControlChanged();
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            // null means no own colour and shows as white; a non-Color value, such as a mixed
            // marker, clears the button's colour.
            Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
            if(val == null) {
                comp.setColor(Color.WHITE);
            } else if(val instanceof Color) {
                comp.setColor((Color) val);
            } else {
                comp.setColor(null);
            }

            comp.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            Color color = comp.getColor();
            // A null colour is not written, so objects with differing colours keep them.
            if(color != null) {
                setPropRecursive(Intl.intl("Set Color"), (CompElementActions.IObjectProp<? super ICompElement, Color>) prop, objs, color);
            }
        }
    }

    /**
     * Presents COLOR as a Boolean meaning the object has its own colour. Example: red reads true,
     * null reads false, and any other stored value passes through unchanged.
     */
    private static class ColorDefProp extends CompElementActions.DefProp<Boolean> {
        public ColorDefProp() {
            super((Object) MerlinData.COLOR);
        }

        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            Object val = obj.getProperty(prop);
            if(val == null)
                return false;
            else if(val instanceof Color)
                return true;
            else
                return val; // assume inherited val
        }

        @Override
        protected void set(MerlinData md, Object prop, ICompElement obj, final Boolean newVal) {
            // Checking stores white, replacing any colour already stored; unchecking stores null.
            Color newColor = getNewColor(md, prop, obj, newVal);
            obj.setProperty(prop, newColor);
        }

        private Color getNewColor(MerlinData md, Object prop, ICompElement obj, final Boolean newVal) {
            if(!newVal) {
                return null; // always store false as null
            } else {
                return Color.WHITE;
            }
        }
    }

    private static class MaterialConn extends ASinglePropConnection<MaterialBtn> implements IObserver {

        public MaterialConn(MaterialBtn btn) {
            super(new MaterialProp(), btn);
            // The button is observed with true passed as given, and every notification commits.
            btn.addObserver(this, true);
        }

        @Override
        public void update(IObservable source, Object arg) {
            onControlChanged();
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
            // The chosen IMaterial is cast to Material before being written recursively in one
            // undo step.
            Material mat = (Material) comp.getMaterial();
            setPropRecursive(Intl.intl("Set Material"), ((CompElementActions.IObjectProp<? super ICompElement, Material>)prop), objs, mat);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
            Object val = ((CompElementActions.IObjectProp) prop).get(MerlinApp.getApp().getData(), objs);
            // A single material or null loads directly; anything else, such as NON_UNIFORM, puts
            // the button in its multiple state.
            if(val instanceof Material || val == null)
                comp.setMaterial((Material) val);
            else
                comp.setMultiple();

            comp.setModified(false);
        }
    }

    private static boolean testOpacityProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.OPACITY);
    }

    private static void addOpacityProp(Set<Object> propTypes, PropBuilder builder) {
        if(!testOpacityProp(propTypes)) return;

        // opacity prop
        MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        builder.addConnection(new OpacityConn(opacityFld));
        // Opacity is shown in percent; OpacityUDProp converts to and from the stored fraction.
        propgb.addRow(lblOverride(builder.getPanel(), MerlinData.OPACITY), opacityFld, 1.0);
    }

    private static class OpacityConn extends UDPropConnection {

        public OpacityConn(guiUnitDoubleField fld) {
            super(new OpacityUDProp(), fld);

            // Empty input is allowed so mixed selections can show blank, and entries must lie
            // between 0 and 100 percent, both ends included.
            fld.setEmptyAllowed(true);
            fld.setValueRange(UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true));
            fld.setColumns(5);
        }

        private static class OpacityUDProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {
            /**
             * Adapter from IOpacity values to percent UnitDoubles, delegating reads, writes and
             * filtering to a plain DefProp on MerlinData.OPACITY.
             */
            private final CompElementActions.IObjectProp<ICompElement, IOpacity> d_opacity = new CompElementActions.DefProp<IOpacity>(MerlinData.OPACITY);

            @Override
            public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
                return d_opacity.filterObjs(objs);
            }

            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
                Object val = d_opacity.get(md, objs);
                // Non-opacity results, such as a mixed marker, pass through, so the field shows
                // empty.
                if(!(val instanceof IOpacity))
                    return val; // multiple

                // Example: opacity 0.456 gives 45.6, which Math.round turns into 46 percent.
                Double cval = ((IOpacity) val).getValue() * 100.0;
                return new UnitDouble(Math.round(cval), NonSI.PERCENT);
            }

            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal) {
                UnitDouble udval = newVal;
                // Example: 46 percent becomes the float 0.46.
                IOpacity opacityVal = new Opacity((float) (udval.getValue(NonSI.PERCENT) * 0.01));

                d_opacity.set(md, objs, opacityVal);
            }

        }
    }

    private static ColorButton newColorButton() {
        ColorButton cb = new ColorButton(1);
        cb.setText(Intl.intl("<multiple>")); // startup color for when selection contains non-colored parts
        Insets margin = cb.getMargin();
        cb.setMargin(new Insets(margin.top, 3, margin.bottom, 3)); // add a little extra gap between button text and button bounds
        return cb;
    }
    /**
     * Updates the list of editor panels to match the current selection.
     */
    public void updatePanels() {
        MerlinSelectionModel sel = d_md.selection;
        // Old connections drop their object references before the new list is built; a load queued
        // by an earlier bind that runs afterwards finds no data and returns.
        for(var panel : d_activePanels) {
            panel.release(); // release loose selection refs
        }

        // The same set is bound to every section; sections that need a subset, such as cameras or
        // elevators, filter it in their own bind.
        Set<ICompElement> objs = sel.getSelected(ICompElement.class);
        d_activePanels = getActivePanels(objs);

        for(var pp : d_activePanels) {
            // Binding queues each connection's first load on the event queue, so controls fill in
            // after the current event finishes.
            pp.bind(objs);
        }
    }

    /**
     * Component rebuilding is deferred to the event queue. The task reads d_activePanels when it
     * runs, so it lays out whatever list is current at that moment.
     */
    private void updateLayout() {
        EventQueue.invokeLater(() -> {
            removeAll();
            for(var panel : d_activePanels) {
                // Each section is preceded by a separator; EditorPanel.setVisible later shows or
                // hides that separator together with its section.
                addSeparator();
                addSection(panel);
            }
            // Refreshes the look-and-feel state of all newly added components.
            SwingUtilities.updateComponentTreeUI(this);
        });
    }

    /**
     * Rebuilds sections when the selection changes, a child is added or removed, or a selected
     * object's supported properties change; the loop stops at the first channel that calls for it.
     * The events are then passed to every active section, including newly built ones.
     */
    @Override
    public void update(Events events) {
        // update layout if required
        for(EventChannel<?> channel : events.getChannels()) {
            if(((EventChannel) channel).containsChange(MerlinData.SELECTION_CHANGED)
                    || ((EventChannel) channel).containsChange(MerlinData.CHILD_ADDED) || ((EventChannel) channel).containsChange(MerlinData.CHILD_REMOVED)
                    || ((EventChannel) channel).getChangedObjs(MerlinData.SUPPORTED_PROPS_CHANGED).stream().anyMatch(o -> d_md.selection.isSelected(o))) {
                updatePanels();
                updateLayout();
                break;
            }
        }

        // update controls
        for(EditorPanel panel : d_activePanels)
            panel.update(events);
    }
	
	private static class DoorSect1 extends EditorPanel {
		public DoorSect1() {
			// ---- Width ----
			guiUnitDoubleField fldWid = new MerlinUDF(6);
			// DoorWidthProp records full restore entries for the flattened objects instead of a
			// single-property entry.
			IPropConnection connWid = new UDPropConnection(new DoorWidthProp(EgressDoor.WIDTH), fldWid);
			addConnection(connWid);
			
			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			
			gb.rowSpace = 2;
			// Label text and description are given explicitly, while override tracking still
			// follows EgressDoor.WIDTH.
			gb.addRow(lblOverride(this, Intl.intl("Width:"), EgressDoor.WIDTH.desc, EgressDoor.WIDTH), fldWid, 0, 1.0);
			
			// ---- Flowrate ----
			addFlowrate(DoorSect1.this, gb);

			// Door state offers every direction from EgressDoorDir.getMap with no restriction.
			addConnectorState(this, gb);
			
			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
		
		private static final long serialVersionUID = -7130843676944061083L;
	}
	
	/**
	 * Same write as DefProp; only the undo recording differs.
	 */
	private static class DoorWidthProp extends CompElementActions.DefProp<UnitDouble> {
		public DoorWidthProp(Object prop) {
			super(prop);
		}
		
		
		@Override
		protected void saveState(MerlinData md, Object prop,
				Collection<? extends ICompElement> objs, UnitDouble newVal) {
			
			// Undo covers the locally defined objects behind the property, restored whole; objects
			// that are not IRestorable get no entry.
			List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
		}
	}

	
	private static class FloorSect extends EditorPanel {

		public FloorSect() {
			// Working height and the z range filter of a floor; the range fields accept special
			// values shown as text.
			MerlinUDF workingZFld = new MerlinUDF(0);
			MerlinUDF zminFld = new MerlinUDF(0);
			// zmin shows CURR_FLOOR's value as the translated alias text, with the empty string as
			// a second alias; zmax does the same for NEXT_FLOOR.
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
			// global chooses between the global and context UI hooks; the chosen hook is the
			// button's action.
			if (global) btn = new JButton(GenerateModelFromBIM.UI_HOOK_GLOBAL);
			else btn = new JButton(GenerateModelFromBIM.UI_HOOK_CONTEXT);
			GridBagHelper gb = new GridBagHelper(this);
			// The button spans the row with horizontal weight 1.0.
			gb.addRow(btn, 1.0, 0);
		}

		private static final long serialVersionUID = -4666497424727293639L;
	}
	
	private static class OccCountSect extends EditorPanel {

		public OccCountSect(MerlinData md) {
			// d_md is set before the connection is made, because numEgressAgents reads it when
			// counting sources.
			d_md = md;
			occCountFld = new guiIntField(0);
			occCountFld.setEditable(false);
			
			// Read-only count: get totals the agents, set does nothing, and filterObjs keeps every
			// object.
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
			// EgressAgent is tested first, then sources, then composites, whose members are
			// counted recursively. Example: a composite with two agents and a source whose flow
			// rate allows 5 occupants gives 7.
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
	
	private static int countOccupants(MerlinData md, OccSourceObj source) {
		// The count is the maximum the source's flow-rate function can produce for its seed within
		// SimParams.RUNTIME_MAX.
		Function1dProp fprop = OccSourceObj.PROP_FLOW_RATE;
		IFunction1d fr = source.get(fprop);
		return fr.getMaxNumOccs(source.getSeed(), md.simParams.get(SimParams.RUNTIME_MAX)); 
	}
	
	private static class CountSect<T> extends EditorPanel {

		public CountSect(MerlinData md, String label, Class<T> type) {
			// Generic read-only count of objects of d_type, shown for target components.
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

		public int getNumObjs(Collection<? extends ICompElement> objs) {
			// Counts the objects MerlinUtil.flatten returns for d_type.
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
			// Writes EgressCorridor.WIDTH with full-object restore undo, like door width.
			IPropConnection connWidth = new UDPropConnection(new CorridorDoorWidthProp(), fldWidth);
			addConnection(connWidth);
			
			// ---- Top Door ----
			CorridorDoorAction topDoorAction = new CorridorDoorAction(this, Intl.intl("Top Door Properties"),
					EgressCorridor.TOP_DOOR);
			// Each door action doubles as a connection, so it receives the bound corridors on bind
			// and drops them on release.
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
	
	/**
	 * Same undo treatment as DoorWidthProp, fixed to EgressCorridor.WIDTH.
	 */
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
	 * Opens a modal editor for one door of the bound corridors and, on OK, saves the edited door
	 * info back in an undoable operation.
	 */
	private static class CorridorDoorAction implements IPropConnection, ActionListener {

		public CorridorDoorAction(Component parent, String dlgTitle, Object doorProp) {
			d_parent = parent;
			d_dlgTitle = dlgTitle;
			d_doorProp = doorProp;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// After release no corridors are bound, so the click does nothing.
			if(d_objs == null) return;
			
			// A new panel per click; it binds to clones, so cancelling leaves the model unchanged.
			CorridorDoorPnl pnl = new CorridorDoorPnl(d_doorProp);
			pnl.bind(d_objs);
			
			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), d_dlgTitle, 9);
			guiPanel mainPanel = dlg.getDialogPane();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(pnl);

			// Result 1 from doModal is treated as acceptance; any other result discards the edits.
			if (dlg.doModal() == 1) {
				AMerlinOp op = new AMerlinOp() {
					
					@Override
					public void run(MerlinApp app, MerlinData md) {
						Undo.begin(Intl.intl("Edit Door"));
						// The undo step encloses the write lock, and save writes the edited door
						// info onto each corridor.
						try (MerlinData.WriteLock lock = md.lockWrite()) {
							pnl.save(md, d_objs);
						}
						Undo.end(md);
					}
				};
				
				// The operation is queued on the event queue after the dialog has closed.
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
			// A null reference marks the action as unbound.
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
	
	private static class CorridorDoorPnl extends EditorPanel {
		public CorridorDoorPnl(Object doorProp) {
			// Edits copies of the door info, not the corridors themselves; save copies the results
			// back.
			d_doorProp = doorProp;
			
			// ---- Top Width ----
			guiUnitDoubleField fldTopWid = new MerlinUDF(6);
			// The field shows the DOOR_STAIR_WIDTH value as the alias text STAIR_WIDTH.
			fldTopWid.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[] { Intl.intl("STAIR_WIDTH") });
			IPropConnection connTopWid = new UDPropConnection(new CompElementActions.DefProp<UnitDouble>(
					EgressCorridor.DoorInfo.WIDTH), fldTopWid);
			addConnection(connTopWid);
			
			GridBagHelper gb = new GridBagHelper(this);
			
			// ==== Top Info ====
			gb.addRow(EgressCorridor.DoorInfo.WIDTH.getNameWithColon(), fldTopWid, 0, 1.0);
			
			// ---- Flowrate ----
			addFlowrate(CorridorDoorPnl.this, gb);

			// Door state here is limited to open (ALL) or closed (NONE).
			addCorridorDoorState(this, gb);
			
			// finalizeRows closes the layout for use inside the dialog.
			gb.finalizeRows();
		}


		@Override
		public void bind(Collection<ICompElement> objs) {
			// Each bound corridor is cloned and its top or bottom DoorInfo taken, so the
			// connections edit detached copies; d_boundDoors keeps them in corridor order for
			// save.
			d_boundDoors = new ArrayList<>();
			for(EgressCorridor corr:theUtil.filter(objs, EgressCorridor.class)) {
				corr = (EgressCorridor)corr.clone();	// Clone here s/t we don't mess with the original
				
				EgressCorridor.DoorInfo di = d_doorProp == EgressCorridor.TOP_DOOR ? corr.getTopDoor() : corr.getBottomDoor();
				d_boundDoors.add(di);
			}
			super.bind(d_boundDoors);	
		}
		
		public void save(MerlinData md, Collection<ICompElement> objs) {
			// Nothing to save once released.
			if (d_boundDoors == null) return;
			
			Collection<EgressCorridor> corridors = theUtil.filter(objs, EgressCorridor.class);
			// A prop-restore entry for the door property is recorded for all corridors before any
			// of them changes.
			Undo.insertUndoEntry_propRestore(md, corridors, d_doorProp);
			
			// Save pairs corridors with door infos by position, relying on filter returning the
			// corridors in the same order as at bind.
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

		/**
		 * Refuge checkbox, speed modifier and capacity rows, built by the same helpers
		 * RoomPropSect uses.
		 */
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
			// The button opens a dialog with bounds and occupancy info; the combo sets the travel
			// direction.
			HTMLBtn extraInfoBtn = new HTMLBtn(Intl.intl("Additional Info"));
			ViewMoreProp vmProp = new ViewMoreProp(extraInfoBtn);
			addConnection(vmProp);
			
			// ---- One Way ----
			OnewayComboBox ocb = new OnewayComboBox();
			// OnewayProp also resets moving-walkway speed modifiers when one-way travel is turned
			// off.
			addConnection(new ComboPropConn<>(new OnewayProp(), ocb));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			
			WrappedComp<guiLabel> oneWayLbl = lblOverride(this, IEgressConnector.TRAVEL_DIR);
			gb.addRow(oneWayLbl, ocb, 0);
			
			gb.addRow(extraInfoBtn, 0);
		}
		
		/**
		 * Keeps the bound objects so the dialog can show their information; it never writes
		 * properties.
		 */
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
				// Fresh section instances are built for each dialog, leaving the main panel's
				// shared sections untouched.
				BoundsSect bounds = new BoundsSect();
				RoomInfoSect roomInfo = new RoomInfoSect();
				
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent),
						Intl.intl("Stair and Ramp Information"), 16);
				guiPanel mainPnl = dlg.getDialogPane();
				GridBagHelper gb = new GridBagHelper(mainPnl);
				
				gb.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
				gb.indent();
				// addToLayout places the same fields into the dialog's helper instead of the
				// section's own layout.
				bounds.addToLayout(gb);
				gb.unindent();
				
				gb.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
				gb.indent();
				roomInfo.addToLayout(gb);
				
				gb.finalizeRows();
				
				// Bound after layout so their updaters fill the dialog's fields.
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
	
	/**
	 * Adds an occupant tags row for components that carry CUSTOM_OCC_TAGS; null input is allowed.
	 */
	private static void addCustomOccTagProps(Set<Object> props, PropBuilder builder) {
		if (!props.contains(IEgressComp.CUSTOM_OCC_TAGS)) return;
		
		StrTagsField tagsEd = new StrTagsField();
		tagsEd.setRequestFocusOnFailedValidate(false);
		tagsEd.setNullAllowed(true);
		tagsEd.setColumns(10);
		// The connection is added before prepareNewRowGroup, so it joins the panel that was
		// current when the method started.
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
	 * Connects a wait-until source editor to a property, committing only while the editor's
	 * component validates.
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
			// Also registers itself with the model's event channel, in addition to the panel that
			// holds it.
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
			// A null value is not written; otherwise the change is recorded with a prop-restore
			// entry inside its own undo step.
			if(val != null) {
				Undo.begin(Intl.intl("Edit Property"));
				Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
				Composite.setProperty(prop, val, objs);
				Undo.end(MerlinApp.getApp().getData());
			}
		}
		
		private final IValEditor<T> d_editor;
	}

    

    /** Commits data from a {@link guiIntField} to the objects. */
    public static class IntPropConn extends NumberPropConn<Integer>
    {
        public IntPropConn(IObjectProp<ICompElement, Integer> prop, guiIntField control)
        {
            // The raw cast lets a guiIntField serve as guiValueField<Integer>.
            super(prop, (guiValueField)control, Integer.class);
        }
    }
    

    /** Commits data from a {@link guiDoubleField} to the objects. */
    public static class DoublePropConn extends NumberPropConn<Double>
    {
        public DoublePropConn(IObjectProp<ICompElement, Double> prop, guiDoubleField control)
        {
            super(prop, (guiValueField)control, Double.class);
        }
    }

	/**
	 * Connects a distributed UnitDouble value editor to a property; the value class decides what
	 * loads, and the editor's type decides what is written.
	 */
	public static class CurveConn<T extends IDistributedVal<UnitDouble>> extends ASinglePropConnection<JComponent> {
		private final Class<T> d_valType;
		private final IValEditor<? super T> d_editor;
		private final CompElementActions.IObjectProp<ICompElement, T> d_prop;

		public CurveConn(TypedProp<T> prop, IValEditor<? super T> editor) {
			// The TypedProp constructor takes its value class from prop.type.
			this(prop.type, new CompElementActions.DefProp(prop), editor); }

		public CurveConn(Class<T> valType, CompElementActions.IObjectProp<ICompElement, T> prop, IValEditor<? super T> editor) {
			super(prop, editor.getComponent());
			d_valType = valType;
			d_prop = prop;
			d_editor = editor;
			PropertyChangeListener listener = e -> {
				if (!(editor.getComponent() instanceof Validateable) ||
					((Validateable) editor.getComponent()).validateData(true, true)) onControlChanged(); };
			editor.addValueListener(listener); // broadcast a control change only if data is valid
			MerlinApp.getApp().getData().getEvents().addObserver(this); }

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
			Object curveObj = d_prop.get(MerlinApp.getAppData(), objs);
			// Values of another type, including mixed markers, load as null.
			T curve = d_valType.isInstance(curveObj) ? d_valType.cast(curveObj) : null;
			d_editor.setValue(curve);
			if (comp instanceof Modifiable) ((Modifiable) comp).setModified(false); }

		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
			// Only non-null values of the editor's type are written, each in its own undo step.
			if (val != null && d_editor.getType().isInstance(val)) {
				Undo.begin(Intl.intl("Edit Property"));
				d_prop.set(MerlinApp.getAppData(), objs, (T) val);
				Undo.end(MerlinApp.getApp().getData()); } }

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
			setProp(prop, objs, d_editor.getValue()); } }

	private static class CameraControlSect extends EditorPanel {
		private static final long serialVersionUID = 735559975360379055L;

		public CameraControlSect() {
			// The checkbox edits Camera.PROP_SECURITY; CameraLimitsSect enables itself from the
			// same property.
			WrappedComp<guiMultiStateCheckBox> controllableCB = checkBoxOverride(this, Camera.PROP_SECURITY, false);
			addConnection(new BoolPropConnection(new CompElementActions.DefProp(Camera.PROP_SECURITY), controllableCB.comp));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(controllableCB); } }

	private static class CameraOrientSect extends EditorPanel {
		private static final long serialVersionUID = 6159519025359868412L;

		public CameraOrientSect() {
			// Three fields edit the x, y and z components of PROP_PTZ_ORIENT through VectorProp
			// indexes 0, 1 and 2.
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
			// All three labels follow overrides of the same vector property and have empty
			// descriptions.
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (X):"), "", Camera.PROP_PTZ_ORIENT), xfld, 0);
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (Y):"), "", Camera.PROP_PTZ_ORIENT), yfld, 0);
			gb.addRow(lblOverride(this, Intl.intl("Pan Axis (Z):"), "", Camera.PROP_PTZ_ORIENT), zfld, 0); } }

	/** Proxy property class that refers to a {@link Vector3d} property and stores/extract a double coordinate of the Vector. */
	private static class VectorProp extends CompElementActions.DefProp<Double> {
		/**
		 * Component index: 0 for x, 1 for y, any other value for z.
		 */
		private final int d_ix;

		public VectorProp(Object prop, int ix) {
			super(prop);
			d_ix = ix; }

		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
			Object val = obj.getProperty(prop);
			// Non-vector values, such as mixed markers, pass through unchanged.
			if (val instanceof Vector3d) { Vector3d vec = ((Vector3d) val);
				switch (d_ix) {
					case 0:
						return vec.x;
					case 1:
						return vec.y;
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
			// Writes only when the component changed. Example: (1,0,0) with index 1 set to 0 is
			// equal and not written; set to 2 stores (1,2,0).
			if (!newVec.equals(vec)) obj.setProperty(prop, newVec); } }

	/** Displays the limits of a camera with speeds
	 */
	private static class CameraLimitsSect extends EditorPanel {
		private static final long serialVersionUID = -8095722618467231604L;
		/**
		 * Cameras bound last, used to decide the enabled state; reset on release.
		 */
		private Collection<? extends ICompElement> d_boundObjs = Collections.EMPTY_LIST;

		public CameraLimitsSect() {
			GridBagHelper gb = new GridBagHelper(this, false);
			gb.rowSpace = 1;
			// Speed units: radians per second for pan and tilt, one over seconds for zoom.
			final Unit RADS_PER_SS = SI.RADIAN.divide(SI.SECOND), ONE_PER_SS = Unit.ONE.divide(SI.SECOND);
			// Pan range is unbounded, tilt is limited to -90 to 90 degrees and zoom to at least 1;
			// every max speed has a lower bound of 0.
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
			// Min, max and max speed each get a field bound to CameraRangeProp indexes 0, 1 and 2,
			// stored in the given units.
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
			// Every field is seven columns wide.
			fld.setColumns(7);
			return fld; }

		/** Gets a guiLabel with the given text in bold font. */
		private static guiLabel getBoldLbl(String text) {
			// HTML bold markup sets the row title apart from the field labels.
			return new guiLabel("<html><b>" + text + "</b></html>"); }

		@Override
		public void bind(Collection<ICompElement> objs) {
			// Only cameras, found by flattening, are bound; CameraRangeProp reports NOT_SUPPORTED
			// for other objects.
			objs = new ArrayList(MerlinUtil.flatten(objs, Camera.class)); // bind only the cameras among the objects
			super.bind(objs);
			d_boundObjs = objs;
			updateEnabled(); }

		@Override
		public void release() {
			super.release();
			d_boundObjs = Collections.EMPTY_LIST; }

		@Override
		public void update(Events events) {
			super.update(events);
			updateEnabled(); }

		private void updateEnabled() {
			Object oval = Composite.getProperty(Camera.PROP_SECURITY, d_boundObjs);
			// Enabled when every camera is security-controllable or when the flag is mixed; false
			// or any other value disables it.
			setEnabled((oval instanceof Boolean && (Boolean) oval) || oval == ICompElement.NON_UNIFORM); } }

	/** Proxy property that edits one value (min, max or max speed) of a {@link Camera.PTZSpec} property. */
	private static class CameraRangeProp extends CompElementActions.DefProp<UnitDouble> {
		/**
		 * Index into the array built by asList: 0 = rangeMin, 1 = rangeMax, 2 = maxSpeed.
		 */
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
			// Non-camera objects report NOT_SUPPORTED.
			if (!(obj instanceof Camera cam)) return ICompElement.NOT_SUPPORTED;
			IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop) prop;
			Camera.PTZSpec spec = cam.get(rprop);
			// Example: spec (0, 3.14, 0.5) with index 2 gives UnitDouble(0.5, storeUnit).
			return new UnitDouble(asList(spec)[d_ix], d_storeUnit); }

		@Override
		protected void set(MerlinData md, Object prop, ICompElement obj, UnitDouble newVal) {
			if (!(obj instanceof Camera)) return;
			IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop) prop;
			Camera cam = (Camera) obj;
			Camera.PTZSpec spec = cam.get(rprop);
			double[] newSpecList = asList(spec);
			newSpecList[d_ix] = newVal.getValue(d_storeUnit);
			Camera.PTZSpec newSpec = newSpec(newSpecList);
			// The whole PTZSpec is rebuilt with one entry changed and written only if it differs
			// from the stored one.
			if (spec.equals(newSpec)) return;
			cam.set(rprop, newSpec); } }


	/** Editor section bound to behaviors and their actions. */
	private abstract static class ABehaviorSect extends EditorPanel {
		private static final long serialVersionUID = 7515542689067740366L;

		/** Subset of bound {@link Behavior}s, if any */
		protected Collection<Behavior> d_behaviors;

		/** Subset of bound {@link IBehaviorAction}s, if any */
		protected Collection<IBehaviorAction> d_actions;

		/**
		 * Splits the selection into actions and behaviors; the behavior set also gains the
		 * hierarchy parent of every selected action, deduplicated by identity in first-seen order.
		 * Connections are bound to the behaviors, then updateBinding lets subclasses rebind.
		 */
		@Override
		public void bind(Collection<ICompElement> objs) {
			d_actions = theUtil.filter(objs, IBehaviorAction.class);
			
			Set<Behavior> behaviors = new LinkedIdentityHashSet<>(theUtil.filter(objs, Behavior.class));
			for (IBehaviorAction action : theUtil.filter(objs, IBehaviorAction.class))
				behaviors.add((Behavior) MerlinApp.getApp().getData().hierarchy.getParent(action));
			d_behaviors = behaviors;
			
			// Connections see only the behaviors, not the actions, unless a subclass rebinds them
			// in updateBinding.
			super.bind((Collection) d_behaviors);
			updateBinding(objs); }

		/** Only valid if {@link #d_behaviors} is single valued. */
		protected Behavior getBehavior() { return d_behaviors.isEmpty() ? null : d_behaviors.iterator().next(); }

		/** Only valid if {@link #d_actions} is single valued. */
		protected IBehaviorAction getAction() { return d_actions.isEmpty() ? null : d_actions.iterator().next(); }

		/**
		 * Hook called after the behavior binding; the default does nothing.
		 */
		protected void updateBinding(Collection<ICompElement> objs) {} }

	private static Component newCommonLabel(String text, String tooltip) {
		// Wraps the label in a ScenarioComp driven by a DefaultLabelGenerator, with null as the
		// third argument.
		return new ScenarioComp<>(guiUtil.lbl(text, tooltip), new DefaultLabelGenerator(), null); }

	/** Label that shows whether a non-default scenario is active. */
	private static Component newScenarioSetupLabel() {
		// The generator is not interactive, reports an empty selection, shows an active state
		// whenever the active scenario is not the default, and ignores override requests.
		return new ScenarioComp<>(guiUtil.lbl(Intl.intl("Scenario Setup:"),
				Intl.intl("Specifies the object properties customized for the active scenario.")),
				new IScenarioLabelGenerator() {
			@Override
			public boolean getInteractable() { return false; }

			@Override
			public Collection<? extends ICompElement> getSelection() { return Collections.emptySet(); }

			@Override
			public Boolean getState(Collection<Object> props) {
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
		/**
		 * All objects bound last; the override chooser's supplier reads this field each time it
		 * lists supported properties.
		 */
		private Collection<ICompElement> d_allObjects = List.of();

		public BehaviorSect(ScenarioRoot scenarioRoot) {
			// create property fields, properties, and connections
			d_behaviorFld = new guiTextField();
			// Both name fields are 150 pixels wide at the field's natural height.
			Dimension dim = new Dimension(150, d_behaviorFld.getPreferredSize().height);
			d_behaviorFld.setPreferredSize(dim);
			d_behaviorConn = new NamePropConnection(d_behaviorFld);
			addConnection(d_behaviorConn);
			d_actionFld = new guiTextField();
			d_actionFld.setPreferredSize(dim);
			// Action names are shown read-only here.
			d_actionFld.setEditable(false);
			d_actionConn = new NamePropConnection(d_actionFld);
			addConnection(d_actionConn);
			d_actionLbl = newCommonLabel(Intl.intl("Action:"), null);

			// create left / right arrow buttons to shift actions
			d_leftBtn  = new BasicArrowButton(BasicArrowButton.WEST);
			// Arrow buttons move the selection to the previous or next action of the behavior.
			d_rightBtn = new BasicArrowButton(BasicArrowButton.EAST);
			guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
			btnPnl.add(d_leftBtn);
			btnPnl.add(d_rightBtn);
			d_leftBtn. addActionListener(new ChangeAction(-1));
			d_rightBtn.addActionListener(new ChangeAction(1));

			// behavior-specific Scenario overrides
			d_overridesLbl = newScenarioSetupLabel();
			// Reads d_allObjects at call time, so it follows the latest binding.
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
			/**
			 * -1 steps to the previous action, +1 to the next.
			 */
			private final int direction;

			/** Constructor
			 * @param direction -1 for previous action, +1 for next action */
			public ChangeAction(int direction) { this.direction = direction; }

			@Override
			public void actionPerformed(ActionEvent e) {
				// get next action index
				int currix = getActionIndex();
				// The target index must lie within the behavior's member count.
				int nextix = currix + direction;
				if (nextix < 0 || nextix >= getBehavior().getMembers().size()) return;

				// change selection to the next action
				IBehaviorAction nextAction = getAction(nextix);
				// The selection moves inside an undo step that restores the previous selection.
				if (nextAction != null) {
					MerlinData md = MerlinApp.getApp().getData();
					Undo.begin(Intl.intl("Select Next Action"));
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(nextAction);
					Undo.end(md); } } }

		/**
		 * Runs after the connections were bound to the behaviors, so the bindings here win: action
		 * name to the actions, behavior name to the behaviors, overrides to all objects.
		 */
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
			// The behavior name is editable only while no action is selected; the action field and
			// its label appear only when one is.
			d_actionFld.setVisible(!d_actions.isEmpty());
			d_actionLbl.setVisible(!d_actions.isEmpty());

			// show, hide, and enable buttons based on the selected action in the behavior
			boolean scrollEnabled = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;
			// Arrows show only for one behavior with more than one member and exactly one selected
			// action. Example: action index 0 of 3 disables left and enables right; index 2 does
			// the reverse.
			d_leftBtn.setVisible(scrollEnabled);
			d_rightBtn.setVisible(scrollEnabled);
			if (scrollEnabled) {
				int actionix = getActionIndex();
				if (actionix >= 0) {
					d_leftBtn. setEnabled(actionix > 0);
					d_rightBtn.setEnabled(actionix < getBehavior().getMembers().size() - 1); } } }

		private int getActionIndex() {
			// Position among the behavior's IBehaviorAction members, matched by identity; -1 if
			// the selected action is not found.
			int ix = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
				if (action == getAction()) return ix;
				ix++; }
			return -1; }

		private IBehaviorAction getAction(int ix) {
			// Action at position ix among the IBehaviorAction members, or null when ix is past the
			// end.
			int m = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
				if (m == ix) return action;
				m++; }
			return null; } }

    private static class BehaviorActionSect extends ABehaviorSect {
        private static final long serialVersionUID = 6028576008727991985L;
        private final Collection<guiAction> d_availActions;
        private final DropDownButton d_button;
        private final guiLabel d_addLbl;
        private final Map<guiAction, String> d_shortDescs;

        public BehaviorActionSect(guiAction... actions) {
            // Non-null actions only; the drop-down button itself receives the original array.
            d_availActions = theUtil.filter(Arrays.asList(actions), a -> a != null);
            d_button = new DropDownButton(actions);
            d_shortDescs = new HashMap<>(d_availActions.size());
            // Short descriptions as they were at construction, restored whenever the section is
            // enabled.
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
            // Adding is allowed with exactly one behavior and at most one selected action.
            setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1);
            if(isEnabled())
                d_availActions.stream().forEach(a -> {
                    a.setEnabled(true);
                    a.putValue(javax.swing.Action.SHORT_DESCRIPTION, d_shortDescs.get(a));
                });
            // The tooltip tells whether a new action is appended or inserted after the current
            // one.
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
            // Initial delay uses the same distributed-value connection as door wait time.
            addConnection(new CurveConn<>(Behavior.PROP_INI_DELAY, delayPnl));
            // ColorComp has no checkbox here; only its button is used.
            ColorComp color = new ColorComp(null, new ColorButton());
            addConnection(new ColorConn(color.btn));
            // The tag buttons act on getObjects(), which after ABehaviorSect.bind holds the
            // behaviors, not the actions.
            TagControls tagCtrls = SelectionEditorPanel.getTagControls(this::addConnection, this::getObjects);

            GridBagHelper bg = new GridBagHelper(this);
            bg.rowSpace = 1;
            bg.addRow(new Object[]{lblOverride(this, Behavior.PROP_INI_DELAY), delayPnl, 1., 0});
            bg.addRow(new Object[]{lblOverride(this, MerlinData.COLOR), color.btn, 1., 0});
            // Tag field, add and remove buttons share one row; colSpace 2 widens only the gap
            // before the add button.
            bg.add(new Object[]{lblOverride(this, MerlinData.TAGS), tagCtrls.field, 1.});
            bg.colSpace = 2;
            bg.add(new Object[]{tagCtrls.add});
            bg.colSpace = 1;
            bg.add(new Object[]{tagCtrls.remove});
            bg.nextRow();
        }

        @Override
        protected void updateBinding(Collection<ICompElement> objs) {
            super.updateBinding(objs);
            // Disabled whenever any action is selected, so behavior-level settings are edited only
            // with behaviors alone.
            setEnabled(d_actions.isEmpty());
        }
    }

    private static class DiscretePropConnection<T extends IMerlinObj> extends ASinglePropConnection<DiscreteChooser<T>> {
        public DiscretePropConnection(Object prop, DiscreteChooser<T> control) {
            super(prop, control);
            // Commits whenever the chooser's communicator notifies.
            control.getComm().addObserver((o, arg) -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, DiscreteChooser<T> comp) {
            // No choice means nothing is written.
            T selection = comp.getObj();
            if(selection == null)
                return;
            MerlinData md = MerlinApp.getApp().getData();
            assert md!=null;
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            Composite.setProperty(prop, selection, objs);
            Undo.end(md);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, DiscreteChooser<T> comp) {
            Object choice = Composite.getProperty(prop, objs);
            T shownT = null;
            // Mixed and unsupported values show no choice; anything else is cast to T.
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
            // Not inverted by default.
            this(prop, control, false);
        }

        public SetPropConnection(Object prop, SetChooser<T> control, boolean invert) {
            super(prop, control);
            d_inverted = invert;
            // Every value change of the chooser commits.
            control.addValueListener(e -> onControlChanged());
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp) {
            Object choice = Composite.getProperty(prop, objs);
            // A non-Set value, such as a mixed marker, loads as null.
            Set<T> objSet = choice instanceof Set ? (Set<T>)choice : null;
            if(d_inverted)
                comp.setUnselectedObjs(objSet);
            else
                comp.setValue(objSet);
            comp.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp) {
            // Inverted mode stores the unselected objects. Example: with choices {A,B,C} and A
            // checked, the property receives {B,C}.
            Set<T> objSet = d_inverted ? comp.getUnselectedObjs() : comp.getObjs();
            if(objSet == null)
                return;
            MerlinData md = MerlinApp.getApp().getData();
            assert md!=null;
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            setProp(prop, objs, objSet);
            Undo.end(md);
        }

        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
            // Plain write, called inside the undo step opened by the other setProp.
            Composite.setProperty(prop, val, objs);
        }
    }

    private static class GotoWaypointSect extends EditorPanel {
        private static final long serialVersionUID = -8858082683244902555L;

        public GotoWaypointSect() {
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
            Collection<Elevator> allElevators = md.elevators.flatten(Elevator.class);
            HashSet<Floor> allFloors = new HashSet<>();
            for(Elevator e : allElevators)
                allFloors.addAll(e.getFloorLevelMap().keySet());
            // The floor list is narrowed to the chosen elevators by updateFloorElevators, or to
            // every elevator when none is chosen.
            ElevatorFloorComboBox floor = new ElevatorFloorComboBox(md);
            // With no elevators chosen, the floor list covers every elevator
            Consumer<Collection<Elevator>> updateFloorElevators = elevators -> {
                if(elevators != null && !elevators.isEmpty())
                    floor.setElevators(elevators);
                else
                    floor.setElevators(md.elevators.flatten(Elevator.class));
            };
            // The chooser receives updateFloorElevators itself, and the listeners below call it
            // again on value changes and when the edit property turns true.
            ElevatorChooser elevator = new ElevatorChooser(MerlinApp.getApp().getData(), updateFloorElevators);
            addConnection(new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, elevator));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoElevators.PROP_FLOOR), floor));
            elevator.addValueListener(e -> updateFloorElevators.accept(elevator.getElevators()));
            elevator.addPropertyChangeListener("edit", e -> {
                if((Boolean)e.getNewValue())
                    updateFloorElevators.accept(elevator.getElevators());
            });
            // Centred layout with no insets and a gap of 6 between cells.
            setLayout(new MigLayout("al center center, insets 0, gap 6"));
            add(lblOverride(this, GotoElevators.PROP_ELEVATORS));
            add(elevator);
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
        /**
         * Adds a room filter on top of the plain set connection.
         */
        public GotoRoomsPropConn(RoomChooser chooser) {
            super(GotoRooms.PROP_ROOMS, chooser);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                SetChooser<IEgressOccupiable> comp) {
            super.initFromProp(prop, objs, comp);
            // Only rooms accepted by the filter of every selected behavior can be chosen
            Predicate<IEgressOccupiable> filter = Predicates.alwaysTrue();
            for(GotoRooms room : MerlinUtil.flatten(objs, GotoRooms.class))
                filter = Predicates.and(filter, room.getFilter());
            comp.setFilter(filter);
            // The combined filter is the AND of every selected behavior's filter, so a room must
            // pass all of them to be selectable; setAnyAllowed is derived from that combined
            // filter.
            comp.setAnyAllowed(GotoRooms.getAnyAllowed(filter));
        }
    }

    private static class GotoOccTargetsSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public GotoOccTargetsSect() {
            OccTargetsChooser chooser = new OccTargetsChooser(MerlinApp.getApp().getData());
            // A null entry renders as <mixed>; the others show name and description as an HTML
            // label.
            guiComboBox<GotoOccTarget.DistancePref> choices = guiUtil.newCombo(pref -> pref == null
                    ? new Pair(Intl.intl("<mixed>"), null) : guiUtil.encodeToHtmlLabel(pref.name, pref.desc),
                    GotoOccTarget.DistancePref.values());
            guiComboBox<GotoOccTarget.PriorityPref> prefs = guiUtil.newCombo(pref -> pref == null
                    ? new Pair(Intl.intl("<mixed>"), null) : guiUtil.encodeToHtmlLabel(pref.name, pref.desc),
                    GotoOccTarget.PriorityPref.values());
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOccTarget.PROP_DIST_PREF), choices));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOccTarget.PROP_PRIORITY_PREF), prefs));
            // Targets, priority preference and distance preference are committed separately.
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
            tagsFld.setRequestFocusOnFailedValidate(false);
            tagsFld.setEmptyAllowed(true);
            tagsFld.setNullAllowed(true);
            tagsFld.setColumns(10);
            guiComboBox<GotoOcc.DistancePref> distPrefCombo = guiUtil.newEnumCombo(GotoOcc.DistancePref.class);
            guiComboBox<GotoOcc.Tracking> trackingCombo = guiUtil.newEnumCombo(GotoOcc.Tracking.class);

            guiPanel tagsComponents = new guiPanel();
            GridBagHelper gb = new GridBagHelper(tagsComponents);
            // Tag logic and tags share one sub-panel, so they form a single row beside the label.
            gb.addRow(new Object[]{tagLogicCombo, tagsFld, 1.});

            // newHelper gives the same one-unit row spacing as the generic property panels.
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
            // Arrival radius in meters with a lower bound of 0.
            ValueField<UnitDouble> arrivalRadiusFld = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER,
                    0);
            guiComboBox<GotoOcc.TargetNotFound> noOccs = guiUtil.newEnumCombo(GotoOcc.TargetNotFound.class);
            guiComboBox<GotoOcc.TargetUnreachable> unreachable = guiUtil.newEnumCombo(GotoOcc.TargetUnreachable.class);

            GridBagHelper gb = SelectionEditorPanel.newHelper(this);
            gb.addRow(new Object[]{lblOverride(this, GotoOcc.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, 1.});
            gb.addRow(new Object[]{lblOverride(this, GotoOcc.PROP_NO_OCCUPANTS), noOccs, 1.});
            gb.addRow(new Object[]{lblOverride(this, GotoOcc.PROP_UNREACHABLE), unreachable, 1.});

            // ValueFieldPropConn commits on each value change rather than on Enter.
            addConnection(new ValueFieldPropConn<>(new CompElementActions.DefProp<>(GotoOcc.PROP_ARRIVAL_RADIUS),
                    arrivalRadiusFld, UnitDouble.class));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOcc.PROP_NO_OCCUPANTS), noOccs));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOcc.PROP_UNREACHABLE), unreachable));
        }
    }

    private static class GotoCurrentAttractorSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public GotoCurrentAttractorSect() {
            // Tracking, arrival radius and unreachable-target handling for the current attractor.
            guiComboBox<GotoCurrentAttractor.Tracking> trackingCombo =
                    guiUtil.newEnumCombo(GotoCurrentAttractor.Tracking.class);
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

	private static class AbandonOccTargetsSect extends EditorPanel
	{
		private static final long serialVersionUID=1L;

		public AbandonOccTargetsSect()
		{
			// Items show short and long descriptions through encodeToHtmlLabels.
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

	private static void addWaitActionMode(EditorPanel pnl, GridBagHelper gb)
	{
		// Wait mode combo shared by the wait sections, added as the first row of each; a null item
		// shows <mixed>.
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
			// The raw cast adapts the panel to IValEditor<IDistributedVal<UnitDouble>>.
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
			// WaitConn writes the time source only when the panel validates and has a value.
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
			// Only the wait mode applies to other wait actions.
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

			// Awareness writes record full-object restore undo entries.
			addConnection(new ComboPropConn<>(newRestoreProp(AssistOccupants.CLIENT_AWARENESS),awarenessCB));

			WrappedComp<guiLabel> roomsLbl=lblOverride(this, AssistOccupants.ROOMS);
			RoomChooser roomsChooser=new RoomChooser(md);
			addConnection(new SetPropConnection<>(AssistOccupants.ROOMS, roomsChooser));

			WrappedComp<guiLabel> radiusLbl=lblOverride(this, AssistOccupants.AWARENESS_RADIUS);
			MerlinUDF radiusFld=new MerlinUDF(0,UnitDoubleVR.above(0,SI.METER,false));
			// The disabled text maps to a radius of positive infinity.
			radiusFld.addSpecialValue(AssistOccupants.AWARENESS_RADIUS_DISABLED_STR,
					new UnitDouble(Double.POSITIVE_INFINITY,SI.METER));

			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(AssistOccupants.AWARENESS_RADIUS),radiusFld));

			// shows only the fields that belong to the selected awareness mode
			addConnection(new ASinglePropConnection<guiComboBox<ClientAwareness>>(
					new CompElementActions.DefProp<Object>(AssistOccupants.CLIENT_AWARENESS),awarenessCB)
			{
				// This second connection on the awareness combo writes nothing; its initFromProp
				// only shows the rooms row for ROOMS and the radius row for LINE_OF_SIGHT, and
				// runs on bind and on every model update.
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

					// Mixed awareness hides both the rooms and the radius rows.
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
			// Label text and tooltip are given explicitly for JoinOccGroup.PROP_GROUP.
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
			tagsEd.setRequestFocusOnFailedValidate(false);
			// Starts by disallowing empty tags; updateTagsFld recomputes the rule right away.
			tagsEd.setEmptyAllowed(false);
			tagsEd.setNullAllowed(true);
			addConnection(new TagsPropConnection(ChangeTags.TAGS,tagsEd));

			Runnable updateTagsFld=()->
			{
				// Empty tags are allowed only if every locally defined operation permits them;
				// with no operations allMatch gives true. Example: one operation whose
				// tagsCanBeEmpty is false disallows empty input.
				boolean emptyAllowed=CompElementActions
						.flattenToLocallyDefined(ChangeTags.OPERATION,getObjects()).stream()
						.map(c->c.getProperty(ChangeTags.OPERATION))
						.filter(o->o instanceof ChangeTags.Operation)
						.map(o->(ChangeTags.Operation)o)
						.allMatch(op->op.tagsCanBeEmpty);

				tagsEd.setEmptyAllowed(emptyAllowed);
			};
			// Runs once now, before any binding, while getObjects() is still empty.
			updateTagsFld.run();

			// Helper connection that re-evaluates the rule on bind and on every model update; it
			// commits nothing.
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
			tagsFld.setColumns(10);

			guiComboBox<LookAt.DistancePref> distPrefCombo=guiUtil.newEnumCombo(LookAt.DistancePref.class);

			guiPanel tagsComponents=new guiPanel();
			GridBagHelper gb=new GridBagHelper(tagsComponents);
			gb.addRow(tagLogicCombo,tagsFld,1.);

			// gb is reused for the section itself after the tag sub-panel is filled.
			gb=newHelper(this);
			gb.addRow(lblOverride(this,LookAt.PROP_TAGS),tagsComponents, 1.);
			gb.addRow(lblOverride(this,LookAt.PROP_DIST_PREF),distPrefCombo,1.);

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
			// Orientation limited to -360 to 360 degrees.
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

		public static boolean testProps(Set<Object> props)
		{
			// RADIUS is required for the section to show, although it is not edited here.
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
			Supplier<IValEditor<ObjsFilter<Tag>>> getEditor=
					()->new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(null, Tag.class,new TagsEditor(true)));
			IValEditor<ObjsFilter<Tag>> allowedOccTagsEd=new PopupValEditor<>(
						PopupValEditor.Mode.HTML,
						ObjsFilter.class,
						Intl.intl("Allow Occupants with Tags"),
						getEditor,
						(v)->v.format(30));
			// Occupant tag filter, reaction time and outside-awareness flag are committed
			// separately.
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
			// Value editors add their own cells to the current row through add(gb).
			allowedOccTagsEd.add(gb);
			gb.nextRow();

			gb.add(lblOverride(this,Attractor.OCC_REACT_TIME));
			usageTime.add(gb);
			gb.nextRow();

			gb.addRow(rememberOutsideCb,0);
		}

		public static boolean testProps(Set<Object> props)
		{
			// OCC_TAG_FILTER is not tested; reaction time and the outside-awareness flag decide.
			return(props.contains(Attractor.OCC_REACT_TIME)&&
					props.contains(Attractor.REMEMBER_OUTSIDE_AWARENESS));
		}
	}
    
    private static class AttractorAwarenessSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public AttractorAwarenessSect(MerlinData md) {
            guiComboBox<Awareness> awarenessCB = guiUtil.newCombo(
                awareness -> awareness == null
                        ? new Pair<>(Intl.intl("<mixed>"), null)
                        : new Pair<>(guiUtil.encodeToHtmlLabel(awareness.name),
                                guiUtil.encodeToHtmlLabel(awareness.desc)), Awareness.values());
            // Awareness, influence radius and rooms each write separately.
            addConnection(new ComboPropConn<>(new DefProp(Attractor.AWARENESS), awarenessCB));

            WrappedComp<guiLabel> radiusLbl = lblOverride(this, Attractor.INFLUENCE_RADIUS);
            MerlinUDF radiusFld = new MerlinUDF(0, UnitDoubleVR.above(0.0, SI.METER, false));
            addConnection(new UDPropConnection(new DefProp<>(Attractor.INFLUENCE_RADIUS), radiusFld));

            WrappedComp<guiLabel> roomsLbl = lblOverride(this, Attractor.ROOMS);
            RoomChooser roomsChooser = new RoomChooser(md);
            addConnection(new SetPropConnection<>(Attractor.ROOMS, roomsChooser));

            // shows only the fields that apply to the chosen awareness
            addConnection(new ASinglePropConnection<guiComboBox<Awareness>>(new DefProp(Attractor.AWARENESS), awarenessCB) {
                // Visibility-only connection: setProp does nothing, and initFromProp shows the
                // radius row for LINE_OF_SIGHT and the rooms row for ROOMS.
                @Override
                public void setProp(Object prop, Collection<? extends ICompElement> objs,
                        guiComboBox<Awareness> comp) { }
                
                @Override
                protected void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                        guiComboBox<Awareness> comp) {
                    Object val = ((IObjectProp<ICompElement, Object>)prop).get(MerlinApp.getApp().getData(), objs);
                    boolean radVisible = val instanceof Awareness && val == Awareness.LINE_OF_SIGHT;
                    radiusLbl.setVisible(radVisible);
                    radiusFld.setVisible(radVisible);
                    boolean roomVisible = val instanceof Awareness && val == Awareness.ROOMS;
                    roomsLbl.setVisible(roomVisible);
                    roomsChooser.setVisible(roomVisible);
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, Attractor.AWARENESS), awarenessCB, 1.0);
            gb.addRow(radiusLbl, radiusFld, 1.0);
            gb.addRow(roomsLbl, roomsChooser, 1.0);

            // The awareness criteria editor is added inline, if the property provides one.
            addValueEditor(this, md, gb, Attractor.AWARENESS_CRITERIA, true);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.INFLUENCE_RADIUS) && props.contains(Attractor.AWARENESS)
                && props.contains(Attractor.ROOMS);
        }
    }

    private static <T> void addValueEditor(EditorPanel panel, MerlinData md, GridBagHelper gb, IDisplayProp<T> prop, boolean inline) {
        // The editor comes from the property's own factory; with assertions disabled a missing
        // editor just leaves the row out.
        Optional<IValEditor<T>> editor = prop.newValueEditor(md, inline);
        assert editor.isPresent();
        if (!editor.isPresent())
            return;
        
        panel.addConnection(new ValEditorConn<>(new DefProp(prop), editor.get()));
        gb.add(lblOverride(panel, prop));
        editor.get().add(gb);
        gb.nextRow();
    }

    private static class AttractorInfluenceSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public AttractorInfluenceSect(MerlinData md) {
            guiComboBox<InfluenceFrom> influenceFromCB = guiUtil.newCombo(
                influenceFrom -> influenceFrom == null 
                        ? new Pair<>(Intl.intl("<mixed>"), null)
                        : new Pair<>(guiUtil.encodeToHtmlLabel(influenceFrom.name),
                                guiUtil.encodeToHtmlLabel(influenceFrom.desc)), InfluenceFrom.values());
            addConnection(new ComboPropConn<>(new DefProp(Attractor.ATTR_INFLUENCE_FROM), influenceFromCB));

            // Influence defaults to 100 percent with a lower bound of 0, edited as a variant
            // value.
            VariantButton<UnitDouble> influence = new VariantButton<>(Intl.intl("Influence"),
                    new UDVarEditor(ValueFields.udFld(100.0, DoubleVR.above(0.0, true), NonSI.PERCENT, UnitSystem.getType(10, true))));
            addConnection(new VariantProp<>(new DefProp<>(Attractor.ATTR_INFLUENCE), influence));

            WrappedComp<guiMultiStateCheckBox> ignoreSusc = checkBoxOverride(this, Attractor.IGNORE_OCC_SUSC, false);
            addConnection(new BoolPropConnection(new DefProp(Attractor.IGNORE_OCC_SUSC), ignoreSusc.comp));
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, Attractor.ATTR_INFLUENCE), influence, 1.0);
            gb.addRow(lblOverride(this, Attractor.ATTR_INFLUENCE_FROM), influenceFromCB);
            gb.addRow(ignoreSusc, 0);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.ATTR_INFLUENCE) && props.contains(Attractor.ATTR_INFLUENCE_FROM) && props.contains(Attractor.IGNORE_OCC_SUSC);
        }
    }

    private static class AttractorBehaviorSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public AttractorBehaviorSect(MerlinData md) {
            MerlinComboBox<Behavior> behaviorChooser = new AttractorBehaviorChooser(md);
            addConnection(new ComboPropConn<>(new DefProp(Attractor.BEHAVIOR), behaviorChooser));
            
            guiIntField rankFld = new guiIntField();
            addConnection(new IntPropConn(new DefProp<>(Attractor.RANK), rankFld));

            WrappedComp<guiMultiStateCheckBox> requiresCompletion = checkBoxOverride(this, Attractor.REQUIRES_COMPLETION, false);
            addConnection(new BoolPropConnection(new DefProp(Attractor.REQUIRES_COMPLETION), requiresCompletion.comp));
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, Attractor.RANK), rankFld, 1.0);
            gb.addRow(lblOverride(this, Attractor.BEHAVIOR), behaviorChooser, 1.0);
            gb.addRow(requiresCompletion, 0);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.BEHAVIOR) && props.contains(Attractor.REQUIRES_COMPLETION) && props.contains(Attractor.RANK);
        }
    }

    private static class AttractorWaitAtAttractorSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        private final MerlinData d_md;

        public AttractorWaitAtAttractorSect(MerlinData md) {
            // Kept to read the attractor behavior when deciding visibility.
            d_md = md;

            CompactDistributedValPnl waitTimePnl = new CompactDistributedValPnl(Attractor.WAIT_TIME.getNameWithColon(), 1);
            addConnection(new CurveConn<>(Attractor.WAIT_TIME, waitTimePnl));

            WrappedComp<guiLabel> waitTimeLbl = lblOverride(this, Attractor.WAIT_TIME);

            MerlinUDF radiusFld = new MerlinUDF(0, DoubleVR.above(0.0, false));
            addConnection(new UDPropConnection(new DefProp<>(Attractor.WAIT_RADIUS), radiusFld));
            WrappedComp<guiLabel> radiusLbl = lblOverride(this, Attractor.WAIT_RADIUS);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(radiusLbl, radiusFld, 1.0);
            gb.addRow(waitTimeLbl, waitTimePnl, 1.0);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.WAIT_TIME) && props.contains(Attractor.WAIT_RADIUS);
        }

        private void updateState(Collection<ICompElement> objs) {
            Object val = new DefProp<>(Attractor.BEHAVIOR).get(d_md, objs);
            // Visible only when the shared behavior is the wait-at-attractor behavior, compared by
            // identity; mixed values hide the section, and EditorPanel.setVisible hides its
            // separator too.
            setVisible(val == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            // Visibility is rechecked on bind and after each update.
            super.bind(objs);
            updateState(objs);
        }

        @Override
        public void update(Events events) {
            super.update(events);
            updateState(getObjects());
        }
    }

    private static class ChangeProfilePropSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public ChangeProfilePropSect(MerlinData md) {
            guiComboBox<Object> combo = NewChangeProfilePropPnl.createPropCombo(true);
            // The combo only shows which profile property the action changes; it is disabled, and
            // its connection's property ignores writes.
            combo.setEnabled(false);

            // One-element array so the lambdas and the anonymous connection can replace the
            // editor.
            final IValEditor<?>[] valEditor = new IValEditor<?>[]{ null };
            // Rebuilds the whole layout, since the value editor depends on the chosen property; a
            // null editor shows placeholder text instead.
            Runnable updateComps = () -> {
                removeAll();
                GridBagHelper gb = new GridBagHelper(this);
                gb.rowSpace = 1;
                gb.addRow(lblOverride(this, ChangeProfileProp.PROFILE_PROP), combo, 0, 1.0);
                gb.add(lblOverride(this, ChangeProfileProp.VALUE));
                if (valEditor[0] == null)
                    gb.add(Intl.intl("<mixed property types>"), 0, 1.0);
                else
                    valEditor[0].add(gb);
                gb.nextRow();
                validate();
            };
            // read-only view of the profile property; setting it is a no-op
            IObjectProp<ICompElement, Object> propProp = new IObjectProp<ICompElement, Object>() {
                @Override
                public Object get(MerlinData dataRoot, Collection<? extends ICompElement> objs) {
                    return Composite.getProperty(ChangeProfileProp.PROFILE_PROP, objs);
                }
                @Override
                public void set(MerlinData dataRoot, Collection<? extends ICompElement> objs, Object newVal) {}
                @Override
                public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
                    return objs;
                }
            };

            addConnection(new ComboPropConn<Object>(propProp, combo));
            // The panel itself is the control, so APropConnection's Enter binding is installed on
            // it.
            ASinglePropConnection<guiPanel> valueConn = new ASinglePropConnection<guiPanel>(new DefProp(ChangeProfileProp.VALUE), this) {
                // Commits through runCommitOp whenever the value editor changes, treating any
                // bound data as modified.
                PropertyChangeListener commitListener = e -> SelectionEditorPanel.runCommitOp(getClass(), "propertyChange", !isDataEmpty(), getUpdateLock(), (app, lambdaLocalData) -> forceCommit());

                @Override
                public void bind(Collection<ICompElement> objs) {
                    super.bind(objs);
                    if (valEditor[0] != null) {
                        // Listens on the editor current at bind; initFromProp replaces it and
                        // moves the listener.
                        valEditor[0].addValueListener(commitListener);
                    }
                }

                @Override
                public void release() {
                    if (valEditor[0] != null) {
                        valEditor[0].removeValueListener(commitListener);
                    }
                    
                    super.release();
                }

                @Override
                public void update(Events events) {
                    // super.update is deferred by one event-queue turn.
                    EventQueue.invokeLater(() -> super.update(events));
                }

                @SuppressWarnings("unchecked")
                @Override
                public void setProp(Object prop, Collection<? extends ICompElement> objs, guiPanel comp) {
                    assert valEditor[0] != null;
                    if (valEditor[0] == null)
                        return;
                    
                    Function<MerlinData, Optional<Nullable<Object>>> computeValue = md -> {
                        Object val = ((IValEditor<Object>)valEditor[0]).commit(md);
                        if (val == null)
                            return Optional.empty();
                        else
                            return Optional.of(Nullable.of(val));
                    };

                    // The editor commits inside the undo step; a null value cancels it.
                    setComputedPropRecursive(Intl.intl("Set Value"), new DefProp<>(ChangeProfileProp.VALUE), objs, computeValue);
                    ChangeProfilePropSect.this.setModified(false);
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiPanel comp) {
                    // The listener is removed first, so building a new editor does not trigger a
                    // commit.
                    if (valEditor[0] != null) {
                        valEditor[0].removeValueListener(commitListener);
                    }
                    
                    Object profileProp = Composite.getProperty(ChangeProfileProp.PROFILE_PROP, objs);
                    // Mixed or unsupported properties leave no editor and show the placeholder.
                    if (!(profileProp instanceof IDisplayProp<?>)) {
                        valEditor[0] = null;
                        updateComps.run();
                        return;
                    }
                    
                    IDisplayProp<Object> nprop = (IDisplayProp<Object>)profileProp;
                    valEditor[0] = nprop.newValueEditor(md, false).get();
                    Object propVal = Composite.getProperty(ChangeProfileProp.VALUE, objs);
                    // Mixed or unsupported values load as null.
                    if (propVal == Composite.NOT_SUPPORTED || propVal == Composite.NON_UNIFORM)
                        propVal = null;

                    updateComps.run();
                    ((IValEditor<Object>)valEditor[0]).setValue(propVal);
                    ChangeProfilePropSect.this.setModified(false);

                    // The listener is attached only after setValue, so the loaded value is not
                    // written back.
                    valEditor[0].addValueListener(commitListener);
                }
            };
            addConnection(valueConn);
        }
    }


	private static class CreateAttractorSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		
		public CreateAttractorSect(MerlinData md) {
			WrappedComp<guiLabel> attractorsLbl = lblOverride(this, CreateAttractor.PROP_ATTRACTORS);
			// Same template filter as DestroyAttractorSect.
			SetChooser<Attractor> attractorChooser = new SetChooser<Attractor>(md, Intl.intl("Triggers"), "", 0, md.attractorTemplates, Attractor.class, Attractor::isTemplate);
			addConnection(new SetPropConnection<>(CreateAttractor.PROP_ATTRACTORS, attractorChooser));
			
			WrappedComp<guiLabel> locationLbl = lblOverride(this, CreateAttractor.PROP_LOCATION);
			guiComboBox<CreateAttractor.LocationMode> locationCombo = guiUtil.newCombo(location->(location==null)?
							new Pair<>(Intl.intl("<mixed>"),null):(new Pair<>(location.name,location.desc)), CreateAttractor.LocationMode.values());
			
			// Custom setProp: choosing a location mode also fixes up the fixed-location property
			// in the same undo step.
			addConnection(new ComboPropConn<CreateAttractor.LocationMode>(new CompElementActions.DefProp<CreateAttractor.LocationMode>(CreateAttractor.PROP_LOCATION),locationCombo) {
				private final CompElementActions.IObjectProp<ICompElement, Point3d> d_fixedLocationProp = new CompElementActions.DefProp<Point3d>(CreateAttractor.PROP_FIXED_LOCATION);
				@Override
				public void setProp(Object prop,
									Collection<? extends ICompElement> objs,
									guiComboBox<CreateAttractor.LocationMode> comp) {						
					// A non-editable combo with no selection writes nothing.
					if(!comp.isEditable() && comp.getSelectedIndex()<0) {
						return; //nothing's selected, bail out
					}
					CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode> locationModeProp = (CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode>)prop;
					
					Undo.begin(Intl.intl("Set Property"));
					MerlinData md = MerlinApp.getApp().getData();
					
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
					// The mode is written last, after the location change.
					locationModeProp.set(md, objs, (CreateAttractor.LocationMode)comp.getSelectedItem());
					Undo.end(MerlinApp.getApp().getData());
					initFromProp(prop, objs, comp);	
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(attractorsLbl,attractorChooser);
			gb.addRow(locationLbl,locationCombo);
		}
	}
	
	/**
	 * Turns a flow rate into display text: null gives an empty string, FromDensity gives <from
	 * density>, an infinite limit <unlimited>, and other limits are formatted by flowFld. Any
	 * other value is cast to Limited.
	 */
	private static String format(IEgressFlowrate value, guiUnitDoubleField flowFld) {
		if(value==null) {
			return "";
		} else if(value instanceof IEgressFlowrate.FromDensity) {
			return Intl.intl("<from density>");
		} else {
			IEgressFlowrate.Limited limited = (IEgressFlowrate.Limited)value;
			if(Double.isInfinite(limited.maxVal.getValueNoUnit())) {
				return Intl.intl("<unlimited>");
			} else {
				// Formatting goes through the field so its unit and number style apply; the
				// field's value is overwritten as a side effect.
				flowFld.setValue(limited.maxVal);
				return flowFld.getText();
			}
		}
	}
	
	/**
	 * Shows FLOWRATE as a Boolean: true when an IEgressFlowrate is stored locally, false when
	 * null, other values unchanged.
	 */
	private static class FlowrateOverrideProp extends CompElementActions.DefProp<Boolean> {
		public FlowrateOverrideProp() {
			super((Object)IEgressConnector.FLOWRATE);
		}
		
		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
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
			
			// Unchecking stores null, which removes the override.
			IEgressFlowrate newFlowrate = getNewFlowrate(md, prop, obj, newVal);
			obj.setProperty(prop, newFlowrate);
		}

		private IEgressFlowrate getNewFlowrate(MerlinData md, Object prop,
				ICompElement obj, Boolean newVal) {
			if(!newVal) {
				//remove the override
				return null;
			}
			
			IEgressFlowrate currFlowrate = (IEgressFlowrate)obj.getProperty(prop);
			// Checking keeps an existing flow rate; otherwise one is derived from the simulation
			// parameters and door width.
			if(currFlowrate!=null) {
				return currFlowrate;
			}
			UnitDouble doorWidth = getDoorWidth(obj);
			IEgressFlowrate flowrate = DoorUtil.getFlowrate(md.simParams, doorWidth);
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
	
	/**
	 * With no stored value, get returns the flow rate computed from the simulation parameters and
	 * door width, so the combo shows the inherited value.
	 */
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
			
			if(flowrate==null) {
				assert md!=null;
				SimParams sp = md.simParams;
				return DoorUtil.getFlowrate(sp, getDoorWidth(obj));
			} else {
				return flowrate;
			}
		}
	}

	private static UnitDouble getDoorWidth(ICompElement obj) {
		// Example: a Double 0.9 becomes 0.9 m, a UnitDouble is returned as is, and anything else,
		// mixed markers included, gives 0 m.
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
		// Alias sentinels: the editor's getItem compares by identity against these two objects to
		// recognise the special texts.
		final UnitDouble UD_UNLIMITED = SIUS.newud(Double.POSITIVE_INFINITY,13);
		final UnitDouble UD_FROM_DENSITY = SIUS.newud(0.0,13);
		
		// Only UNLIMITED is offered in the list; other values are typed into the editable field.
		guiComboBox<IEgressFlowrate> flowrateCB = new guiComboBox<IEgressFlowrate>(new IEgressFlowrate[]{IEgressFlowrate.UNLIMITED}) {
			private static final long serialVersionUID = -1471184688536134285L;
			@Override
			public boolean validateData(boolean showWarn , boolean allowModify) {
				// When enabled and editable, the editor field must validate too; a disabled combo
				// always validates.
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
				// Every list entry, including the selected one, is shown through format.
				setText(format((IEgressFlowrate)value,tempFld));
				return this;
			}
		});
		flowrateCB.setEditable(true);
		flowrateCB.setEditor(new BasicComboBoxEditor() {
			@Override protected JTextField createEditorComponent() {
				// create a field with aliases for the empty, "<unlimited>" and "<from density>" values
				guiUnitDoubleField flowFld = new MerlinUDF(13);
				// Null, unlimited and from-density values get display aliases, so typing their
				// texts selects them.
				flowFld.setBorder(null);
				flowFld.aliasValue(null,new String[]{""});
				flowFld.aliasValue(UD_UNLIMITED,new String[]{format(IEgressFlowrate.UNLIMITED, tempFld)});
				flowFld.aliasValue(UD_FROM_DENSITY, new String[]{format(IEgressFlowrate.FROM_DENSITY, tempFld)});
				return flowFld;
			}
			@Override public Object getItem() {
				guiUnitDoubleField flowFld = getField();

				// Invalid text returns null.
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
					// Example: typing 1.2 in the field's unit gives a Limited with that value; the
					// unlimited alias text yields IEgressFlowrate.UNLIMITED.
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
					// Anything other than null and FromDensity is cast to Limited, and its maxVal
					// is shown.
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
				// After the override flag changes, the combo is reloaded to show the new stored or
				// computed flow rate.
				comboProp.initFromProp();
			}
		});
		
		// The combo's enabled state follows the override checkbox.
		LinkStatus.link(overrideParentCB.comp, flowrateCB);
		gb.addRow(overrideParentCB,flowrateCB,0,1.0);
	}
	
	private static void addRefugeCheckbox(EditorPanel panel, GridBagHelper gb, DisplayProp<Boolean> tagBool, String tag) {
		// The checkbox writes the refuge Boolean through the DefProp below.
		WrappedComp<guiMultiStateCheckBox> refugeCB = checkBoxOverride(panel, tagBool, false);
		CompElementActions.IObjectProp<ICompElement, Boolean> prop = new CompElementActions.DefProp<Boolean>(tagBool) {

			@Override
			protected Object get(MerlinData md, Object prop, ICompElement obj) {
				// get returns the raw stored value, so mixed or absent values reach the connection
				// as they are.
				return obj.getProperty(prop);
			}
			
			@Override
			public void set(MerlinData md, Collection<? extends ICompElement> objs, Boolean newVal) {
				// Unchecking also removes the affected rooms from every refuge-targeting GotoRooms
				// behavior that references them, before the flag is written.
				if(newVal!=null && !newVal) {
					//updating the refuge tag, remove newly non-refuge rooms from GotoRooms instances that target refuges
					Collection<IEgressOccupiable> rooms = MerlinUtil.flatten(objs, IEgressOccupiable.class);
					Set<IEgressOccupiable> roomsSet = rooms instanceof Set ? (Set<IEgressOccupiable>)rooms : new IdentityHashSet<>(rooms);
					Set<GotoRooms> gotoRooms = new LinkedIdentityHashSet<>();
					
					Predicate<GotoRooms> roomTest = gotoRoom->gotoRoom.getFilter().equals(RefugeFilter.INSTANCE);
					// Scans references in the active scenario from refuge-filter GotoRooms
					// behaviors to the rooms being changed, collecting each referencing behavior.
					Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO, md.behaviors.flatten(GotoRooms.class, roomTest), IEgressOccupiable.class, Filters.accept(roomsSet,ICompElement.class), 
													 (obj,link,target)->{
														if(obj instanceof GotoRooms && roomTest.test((GotoRooms)obj)) {
															gotoRooms.add((GotoRooms)obj);
														}
													 });
					
					if(!gotoRooms.isEmpty()) {
						// One restore entry covers all affected behaviors before their room sets
						// are edited.
						Undo.insertUndoEntry_propRestore(md, gotoRooms, GotoRooms.PROP_ROOMS);
						for(GotoRooms gr : gotoRooms) {
							// Example: a behavior with rooms {R1,R2,R3} and R2 unchecked keeps
							// {R1,R3}.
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
		// One card per modifier type, keyed by the enum constant name.
		guiPanel cardPnl = new guiPanel(cardLayout);
		
		for(SpeedModifier.Type type : SpeedModifier.Type.values()) {
			// Each type's value field uses that type's unit and alias texts, and the editor lists
			// the alias descriptions.
			ValueField<UnitDouble> fld = MerlinValueFields.udFld(type.valueUnitType);
			for(SpeedModifier.ValueAlias alias : type.valueAliases) {
				fld.alias(alias.value, new String[]{alias.alias});
			}
			UDVarEditor velEditor = new UDVarEditor(fld);
			for(SpeedModifier.ValueAlias alias : type.valueAliases) {
				velEditor.addAdditionalMessage(alias.description);
			}
			
			final VariantButton<UnitDouble> btn = new VariantButton<>(type.name,velEditor);
			
			// Each card edits the modifier only for its own type; SpeedModifierValProp reads null
			// when the stored type differs.
			panel.addConnection(new VariantProp<>(new SpeedModifierValProp(type),btn));
			cardPnl.add(btn,type.name());
		}
		
		// The type combo's label follows overrides of EgressRoom.SPEED_MODIFIER; a null item
		// renders blank.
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
				// Collects the types rejected by any object's type filter; the loop stops once
				// every type is rejected. Example: one object rejecting type X and another
				// rejecting Y removes both from the list.
				for(ICompElement obj : MerlinUtil.flatten(objs, ICompElement.class)) {
					Optional<Predicate<SpeedModifier.Type>> tfilter = obj.getProp(SpeedModifier.PROP_TYPE_FILTER);
					tfilter.ifPresent(filter -> {
						for(SpeedModifier.Type type : SpeedModifier.Type.values()) {
							if(!disallowedTypes.contains(type) && !filter.test(type)) {
								disallowedTypes.add(type);
							}
						}
					});
					if(disallowedTypes.size()==SpeedModifier.Type.values().length) {
						break; //can't disallow any more, bail out
					}
				}
				SpeedModifier.Type newSel = (SpeedModifier.Type)comp.getSelectedItem();
				
				// Listeners are stripped while the items are replaced, so repopulating does not
				// commit a type.
				IListenerStripper prevListeners = guiUtil.stripListeners(comp);
				comp.removeAllItems();
				for(SpeedModifier.Type type : SpeedModifier.Type.values()) {
					if(!disallowedTypes.contains(type)) {
						comp.addItem(type);
					}
				}
				// A null or disallowed selection disables the card panel; EnumSet.contains(null)
				// is false, so null is reselected and then treated as no type.
				if(!disallowedTypes.contains(newSel)) {
					comp.setSelectedItem(newSel);	
				} else {
					newSel = null; //disable the panel
				}
				comp.setModified(false);
				prevListeners.restore();
				
				if(newSel!=null) {
					cardPnl.setEnabled(true);
					// Shows the card of the current type.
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
			// Reads and writes only the type part of SPEED_MODIFIER.
			super((Object)IEgressOccupiable.SPEED_MODIFIER);
		}

		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
			Object val = obj.getProperty(prop);
			
			if(val instanceof SpeedModifier) {
				// Non-modifier values, including mixed markers, read as null.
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
			// Example: switching from type A to type B replaces the value with B's default from
			// newValForType; choosing A again keeps the stored modifier.
			if(currObj instanceof SpeedModifier) {
				SpeedModifier currModifier = (SpeedModifier)currObj;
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
			// Edits the value of one modifier type.
			super((Object)IEgressOccupiable.SPEED_MODIFIER);
			d_type = type;
		}

		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj) {
			Object val = obj.getProperty(prop);
			
			if(val instanceof SpeedModifier) {
				SpeedModifier sm = (SpeedModifier)val;
				return (sm.type==d_type) ? sm.value : null;
			} else {
				return null;
			}
		}

		@Override
		protected void set(MerlinData md, Object prop, ICompElement obj,
						   IVariant<UnitDouble> newVal) {
			// Writing a value also sets the type to this card's type.
			SpeedModifier newModifier = new SpeedModifier(d_type, newVal);
			obj.setProperty(prop, newModifier);
		}
	}

    private static class RampSect extends EditorPanel {
        private static final long serialVersionUID = 8041411753500460637L;

        public RampSect() {
            // All ramp fields are read-only: slope, its angle, and length.
            guiDoubleField fldSlope = new guiDoubleField();
            fldSlope.setEditable(false);
            addConnection(new DoublePropConn(new CompElementActions.DefProp<>(EgressCorridor.SLOPE), fldSlope));

            guiUnitDoubleField fldSlopeAngle = new MerlinUDF(7);
            fldSlopeAngle.setEditable(false);
            addConnection(new SlopeAngleConn(fldSlopeAngle));

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.LENGTH), fldLen));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Incline Angle:"), fldSlopeAngle);
            gb.addRow(Intl.intl("Incline (rise/run):"), fldSlope);
            gb.addRow(EgressCorridor.LENGTH.getNameWithColon(), fldLen);
        }

        private static class SlopeAngleConn extends UDPropConnection {
            public SlopeAngleConn(guiUnitDoubleField field) {
                super(new CompElementActions.DefProp<>(EgressCorridor.SLOPE), field);
            }

            @Override
            public void initFromVal(Object val, guiValueField<UnitDouble> comp) {
                // Converts a numeric slope to an angle before display; other values pass through.
                if (val instanceof Double) {
                    val = RampSect.getSlopeAngle((Double) val);
                }
                super.initFromVal(val, comp);
            }
        }

        public static UnitDouble getSlopeAngle(double slope) {
            // NaN is returned as a NaN angle without calling atan.
            if (Double.isNaN(slope)) {
                return new UnitDouble(slope, SI.RADIAN);
            }

            // Example: slope 0.5 gives atan(0.5), about 0.4636 rad or 26.6 degrees; slope 1 gives
            // 45 degrees.
            double slopeAngle = Math.atan(slope);
            return new UnitDouble(slopeAngle, SI.RADIAN);
        }
    }

    private static class StairSect extends EditorPanel {
        private static final long serialVersionUID = -5785590882396541290L;

        public StairSect() {
            // Rise and run are editable; length is read-only.
            MerlinUDF fldRiser = new MerlinUDF(6);
            IPropConnection connRiser = new UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RISE),
                    fldRiser);
            addConnection(connRiser);

            MerlinUDF fldTread = new MerlinUDF(6);
            IPropConnection connTread = new UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RUN),
                    fldTread);
            addConnection(connTread);

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.LENGTH), fldLen));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, EgressStair.TREAD_RISE), fldRiser);
            gb.addRow(lblOverride(this, EgressStair.TREAD_RUN), fldTread);
            gb.addRow(EgressCorridor.LENGTH.getNameWithColon(), fldLen);
        }
    }

    private static class BoundsSect extends EditorPanel {
        private static final long serialVersionUID = -6736958249381526284L;

        private guiTextField d_xBoundsFld;
        private guiTextField d_yBoundsFld;
        private guiTextField d_zBoundsFld;
        /**
         * Token for the latest update thread: a PropUpdater whose thread is not this one exits,
         * and release clears it.
         */
        volatile private Thread d_lastUpdaterThread;

        public BoundsSect() {
            d_lastUpdaterThread = null;

            // Fixed preferred size of 150 by 70 pixels for the section.
            setPreferredSize(new Dimension(150, 70));

            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();
            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);

            Dimension preferredSize = d_xBoundsFld.getPreferredSize();
            // Widens the fields by 30 percent, e.g. 100 pixels to 130.
            preferredSize.width *= 1.3;
            d_xBoundsFld.setPreferredSize(preferredSize);
            d_yBoundsFld.setPreferredSize(preferredSize);
            d_zBoundsFld.setPreferredSize(preferredSize);

            // Labels follow scenario overrides of EgressAgent.LOC.
            Set<Object> boundsOverridingProps = Set.of(EgressAgent.LOC);
            WrappedComp<guiLabel> boundsXLbl = lblOverride(this, Intl.intl("X Bounds:"), "", boundsOverridingProps);
            WrappedComp<guiLabel> boundsYLbl = lblOverride(this, Intl.intl("Y Bounds:"), "", boundsOverridingProps);
            WrappedComp<guiLabel> boundsZLbl = lblOverride(this, Intl.intl("Z Bounds:"), "", boundsOverridingProps);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 3;
            gb.addRow(boundsXLbl, d_xBoundsFld, 1.0, 0);
            gb.addRow(boundsYLbl, d_yBoundsFld, 1.0, 0);
            gb.addRow(boundsZLbl, d_zBoundsFld, 1.0, 0);

            addConnection(new Updater());
        }

        /**
         * Adds plain-labelled copies of the rows to another helper, used by the corridor info
         * dialog, with row spacing 3 while they are added.
         */
        public void addToLayout(GridBagHelper gb) {
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);
            gb.popSpacing();
        }

        private void updateMinMax(Set<ICompElement> objs) {
            // Union of the bounds of every geometry source; null objs leaves the box empty.
            AABox bb = new AABox();
            if (objs != null) {
                for (ICompElement ice : objs) {
                    if (ice instanceof IMerlinGeomSrc) {
                        AABox box = ((IMerlinGeomSrc) ice).getBounds();
                        bb.add(box);
                    }
                }
            }

            Unit u = Geometry.LENGTH_UNIT;
            Point3d boundsMin = bb.getMin();
            Point3d boundsMax = bb.getMax();

            MerlinApp app = MerlinApp.getApp();
            UnitSystem us = app.getUnitSystem();
            Unit length = us.getLength();
            BiFunction<Double, Double, String> formatBounds = (min, max) -> {
                // min > max marks an empty axis and shows <unknown>; a span of at least
                // Double.MAX_VALUE shows <infinite>; otherwise both ends are converted to the
                // user's length unit. Example: 0 and 2.5 m shown in feet print as 0.00 and 8.20
                // with the unit.
                if (min > max) {
                    return Intl.intl("<unknown>");
                }
                if (max - min >= Double.MAX_VALUE) {
                    return Intl.intl("<infinite>");
                }
                return String.format("%1.2f %s, %1.2f %s", UnitDouble.convert(min, u, length), length,
                        UnitDouble.convert(max, u, length), length);
            };

            TriConsumer<guiTextField, Double, Double> updateFld = (fld, min, max) -> {
                String boundsStr = formatBounds.apply(min, max);
                fld.setText(boundsStr);
                fld.setToolTipText(boundsStr);
                // Caret at 0 so the start of long text stays visible.
                fld.setCaretPosition(0);
            };
            updateFld.accept(d_xBoundsFld, boundsMin.x, boundsMax.x);
            updateFld.accept(d_yBoundsFld, boundsMin.y, boundsMax.y);
            updateFld.accept(d_zBoundsFld, boundsMin.z, boundsMax.z);

            // Hidden when no geometry bounds were found.
            setVisible(bb.isValid());
        }

        /**
         * bind and update both start a new updater thread; release clears the token so pending
         * threads exit.
         */
        private class Updater implements IPropConnection {
            @Override
            public void bind(Collection<ICompElement> objs) {
                update(null);
            }

            @Override
            public void commit() {
            }

            @Override
            public void release() {
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                // Each update replaces the token before starting, so only the newest thread
                // proceeds.
                d_lastUpdaterThread = new Thread(new PropUpdater());
                d_lastUpdaterThread.start();
            }
        }

        private class PropUpdater implements Runnable {
            @SuppressWarnings("unused")
            public PropUpdater() {
            }

            @Override
            public void run() {
                // A newer update has superseded this one
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return;
                }

                // The bounds are computed on the event queue from the current selection, not from
                // the objects bound to the section.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MerlinApp app = MerlinApp.getApp();
                        MerlinData md = app.getData();
                        MerlinSelectionModel sel = md.selection;
                        Set<ICompElement> objs = sel.getSelected(ICompElement.class);
                        updateMinMax(objs);
                    }
                });
            }
        }
    }

    /**
     * Read-only total XY area of the measurement regions; set does nothing.
     */
    private static class MsrRegionAreaProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {
        @Override
        public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal) {
        }

        @Override
        public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
            return objs;
        }

        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
            Collection<MeasurementRegionObj> regions = MerlinUtil.flatten(objs, MeasurementRegionObj.class);

            if (regions.isEmpty()) {
                // With no regions the area is NOT_SUPPORTED, which the field shows as empty.
                return ICompElement.NOT_SUPPORTED;
            }

            UnitDouble totArea = new UnitDouble(0, Geometry.AREA_UNIT);
            for (MeasurementRegionObj obj : regions) {
                // Example: regions of 10 and 5 square units total 15.
                totArea = totArea.add(obj.getXYArea());
            }

            return totArea;
        }
    }

    private static class RoomPropSect extends EditorPanel {
        private static final long serialVersionUID = -7690179246229293050L;

        public RoomPropSect() {
            // Refuge flag, speed modifier and capacity for rooms.
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;

            addRefugeCheckbox(this, gb, IEgressComp.REFUGE_AREA, PredefTags.SAFE.name);

            addSpeedModifier(this, gb);

            addCapacityEditor(this, gb);
        }
    }

    private static class RoomInfoSect extends EditorPanel {
        private static final long serialVersionUID = -7471856652914712994L;

        private guiUnitDoubleField d_fldArea;
        private guiIntField d_fldOccs;
        private guiUnitDoubleField d_fldDens;
        /**
         * Token for the newest updater thread; the accumulators and the updater stop when it
         * changes.
         */
        volatile private Thread d_lastUpdaterThread;
        private guiLabel d_labArea;
        private guiLabel d_labOccs;
        private guiLabel d_labDens;

        public RoomInfoSect() {
            d_lastUpdaterThread = null;

            d_labArea = new guiLabel(IEgressOccupiable.AREA.getNameWithColon());
            d_fldArea = new MerlinUDF(4);
            d_fldArea.setEditable(false);

            d_labOccs = new guiLabel(IEgressOccupiable.OCC_COUNT.getNameWithColon());
            d_fldOccs = new guiIntField(0);
            d_fldOccs.setEditable(false);

            d_labDens = new guiLabel(Intl.intl("Density:"));
            d_fldDens = new MerlinUDF(3);
            d_fldDens.setEditable(false);

            Dimension preferredSize = d_fldArea.getPreferredSize();
            // Fields are 15 percent wider than the area field's default, e.g. 100 to 115 pixels.
            preferredSize.width *= 1.15;
            d_fldArea.setPreferredSize(preferredSize);
            d_fldOccs.setPreferredSize(preferredSize);
            d_fldDens.setPreferredSize(preferredSize);

            guiPanel p = new guiPanel(new GridBagLayout());
            // Labels go in column 0 and fields in column 1, rows 0 to 2.
            GridBagUtil.add(p, d_labArea, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_labDens, 0, 2, 1, 1, 3, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);

            addConnection(new Updater());
        }

        /**
         * Copies the rows into another helper for the corridor info dialog.
         */
        public void addToLayout(GridBagHelper gb) {
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(d_labArea, d_fldArea, 1.0, 0);
            gb.addRow(d_labOccs, d_fldOccs, 1.0, 0);
            gb.addRow(d_labDens, d_fldDens, 1.0, 0);
            gb.popSpacing();
        }

        private UnitDouble accumulateUD(Object prop, Collection<ICompElement> objs, Unit defUnit) {
            // Sums a UnitDouble property over the leaves of the flattened composites; returns null
            // if superseded, and 0 in defUnit when no leaf has a value.
            UnitDouble udSum = null;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);
            for (ICompElement leaf : dColl) {
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return null;
                }

                Object property = leaf.getProperty(prop);
                if (property != null && property != ICompElement.NOT_SUPPORTED) {
                    UnitDouble ud = (UnitDouble) property;

                    if (udSum == null) {
                        udSum = ud;
                    } else {
                        udSum = udSum.add(ud);
                    }
                }
            }

            if (udSum == null) {
                udSum = new UnitDouble(0, defUnit);
            }

            return udSum;
        }

        private int accumulateInt(Object prop, Collection<ICompElement> objs) {
            // Integer version; returns 0 when superseded, a value the caller then discards.
            int sum = 0;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);
            for (ICompElement leaf : dColl) {
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return 0;
                }

                Object property = leaf.getProperty(prop);
                if (property != null && property != ICompElement.NOT_SUPPORTED) {
                    Integer i = (Integer) property;
                    if (i != null) {
                        sum += i;
                    }
                }
            }

            return sum;
        }

        private class Updater implements IPropConnection {
            private Collection<ICompElement> d_objs;

            @Override
            public void bind(Collection<ICompElement> objs) {
                // Stores the objects before starting the computation, so the thread sees them.
                d_objs = objs;
                update(null);
            }

            @Override
            public void commit() {
            }

            @Override
            public void release() {
                // Release empties the objects and clears the token, so a running thread stops at
                // its next check.
                d_objs = Collections.EMPTY_LIST;
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }
        }

        private class PropUpdater implements Runnable {
            private final Collection<ICompElement> d_elements;

            public PropUpdater(Collection<ICompElement> elements) {
                d_elements = elements;
            }

            @Override
            public void run() {
                MerlinData md = MerlinApp.getAppData();

                try (MerlinData.ReadLock lock = md.lockRead()) {
                    final UnitSystem us = MerlinApp.getApp().getUnitSystem();
                    final Unit areaUnit = us.getUnit(4);
                    final UnitDouble area = accumulateUD(IEgressOccupiable.AREA, d_elements, areaUnit);
                    final int occs = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);

                    if (d_lastUpdaterThread != Thread.currentThread()) {
                        return;
                    }

                    final double a = area.getValue(areaUnit);
                    final UnitDouble dens = new UnitDouble(occs / a, us.getUnit(3));

                    EventQueue.invokeLater(() -> {
                        d_fldArea.setValue(area);
                        d_fldOccs.setValue(occs);
                        d_fldDens.setValue(dens);
                    });
                }
            }
        }
    }

    private static void addCapacityEditor(EditorPanel panel, GridBagHelper gb) {
        CapacityEditor editor = new CapacityEditor();
        CompElementActions.DefProp prop = new CompElementActions.DefProp<>(IEgressOccupiable.PROP_CAPACITY);
        ValEditorConn<IOccCount, ?> connection = new ValEditorConn<>(prop, editor);
        panel.addConnection(connection);

        WrappedComp<guiMultiStateCheckBox> enableCapacityCb = checkBoxOverride(panel, IEgressOccupiable.PROP_CAPACITY, true);
        panel.addConnection(new BoolPropConnection(new CompElementActions.DefProp(IEgressOccupiable.PROP_CAPACITY_ENABLED), enableCapacityCb.comp) {
            @Override
            public void apply(CompElementActions.IObjectProp<ICompElement, Boolean> prop, Collection<? extends ICompElement> objs, Boolean val) {
                super.apply(prop, objs, val);
                connection.initFromProp();
            }
        });
        LinkStatus.link(enableCapacityCb.comp, editor);

        gb.addRow(enableCapacityCb, editor, 0, 1.0);
    }

    public static class ValEditorConn<T,CompT extends JComponent> extends ASinglePropConnection<JComponent> implements Observer {
        private final IValEditor<T> d_editor;

        @SuppressWarnings("unchecked")
        public ValEditorConn(CompElementActions.IObjectProp<ICompElement,T> prop, IValEditor<T> editor) { this(prop, editor, true); }

        @SuppressWarnings("unchecked")
        public ValEditorConn(CompElementActions.IObjectProp<ICompElement,T> prop, IValEditor<T> editor, boolean overrideEnter) {
            super((Object)prop, (JComponent)editor.getComponent(), overrideEnter);
            d_editor = editor;
            d_editor.addValueListener(e -> onControlChanged());

            MerlinApp.getApp().getData().getEvents().addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            onControlChanged();
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
            Object obj = ((CompElementActions.IObjectProp<ICompElement, ?>)prop).get(MerlinApp.getApp().getData(), objs);
            Class<T> type = getType();
            setEditorValue(type.isInstance(obj) ? type.cast(obj) : null);
            if ( comp instanceof Modifiable ) { ((Modifiable)comp).setModified(false); }
        }

        protected void setEditorValue(T value) {
            d_editor.setValue(value);
        }

        protected Class<T> getType() { return d_editor.getType(); }

        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
            setComputedPropRecursive(Intl.intl("Edit Property"),
                    (CompElementActions.IObjectProp)prop, objs, md -> {
                T val = (T)d_editor.commit(md);
                if ( val == null ) { return Optional.empty(); }
                return Optional.of(Nullable.of(val));
            });
        }
    }

    private static final guiLabel s_dmyLbl = new guiLabel("blah");
    private static void adjustHeight(JComponent comp) {
        comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height-2));
    }

    public static class CapacityEditor extends HTMLBtn implements Modifiable, IValEditor<IOccCount>, UnitUpdatableComponent {
        private static final long serialVersionUID = -8981797637304025722L;
        private IOccCount d_count;
        private boolean d_modified = false;

        private guiPanel d_pnl;

        public CapacityEditor() {
            super("");

            UnitUpdator.addComp(this);

            addActionListener(e -> {
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Capacity"),
                        9);
                MerlinApp app = MerlinApp.getApp();
                MerlinData md = app.getData();
                OccupancyPanel occupancyPnl = new OccupancyPanel(app, md);
                occupancyPnl.set(d_count, md);
                d_pnl = occupancyPnl.getCountPanel();
                dlg.getDialogPane().add(d_pnl);

                if ( dlg.doModal() == 1 ) {
                    IOccCount newCount = occupancyPnl.getCount();
                    if ( !Objects.equals(newCount, d_count) ) {
                        IOccCount oldVal = d_count;
                        setValue(newCount);

                        setModified(true);
                        firePropertyChange("value", oldVal, newCount);
                    }
                }
            });

            update();
        }

        @Override public boolean isLive() { return true; }
        @Override public String formatNonLiveValue() { return ""; }

        @Override
        public <DomainT extends Mediator> IOccCount commit(DomainT domain) {
            setModified(false);
            return getValue();
        }

        @Override
        public void add(GridBagHelper gb) {
            gb.add(new Object[] { this, 1.0 });
        }

        @Override
        public JComponent getComponent() { return this; }

        @Override
        public Class<IOccCount> getType() { return IOccCount.class; }

        @Override public boolean isModified() { return d_modified; }
        @Override public void setModified(boolean modified) {
            d_modified = modified;
        }

        @Override
        public void setValue(IOccCount count) {
            if ( Objects.equals(count, d_count) ) {
                return;
            }

            d_count = count;
            update();
            setModified(false);
        }

        @Override
        public IOccCount getValue() {
            return d_count;
        }

        public void update() {
            setText(d_count != null ? format(d_count) : Intl.intl("&lt;mixed&gt;"));
        }

        public static String format(IOccCount count) {
            if ( count instanceof ConstOccCount ) {
                return String.format(Intl.intl("%d pers"), ((ConstOccCount) count).count);
            } else if ( count instanceof IOccArea ) {
                return OccAreaListCellRenderer.getOccAreaString((IOccArea)count, MerlinApp.getApp().getUnitSystem());
            }

            return count.toString();
        }

        @Override
        public void update(Unit newUnit) {
            update();
        }

        @Override public Unit getDisplayUnit() { return SI.METER; }
    }

    private static void addCorridorDoorState(EditorPanel pnl, GridBagHelper gb) {
        VariantButton<EgressDoorDir> stateBtn = new VariantButton<>(Intl.intl("Door State"),
                new DiscreteVarEditor<>(EgressDoorDir.ALL,
                        Intl.intl("Open"), EgressDoorDir.NONE, Intl.intl("Closed")));

        pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));

        gb.addRow(new Object[] { lblOverride(pnl, IEgressConnector.STATE), stateBtn, 1.0, 0 });
    }

    private static void addConnectorState(EditorPanel pnl, GridBagHelper gb) {
        VariantButton<EgressDoorDir> stateBtn =
                new VariantButton<>(Intl.intl("Door State"),
                        new DiscreteVarEditor<>(EgressDoorDir.getMap(Predicates.alwaysTrue())));

        pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));

        gb.addRow(new Object[] { lblOverride(pnl, IEgressConnector.STATE), stateBtn, 1.0, 0 });
    }

    private static class BlockageSect extends EditorPanel {
        private static final long serialVersionUID = -5590512196812592313L;

        public BlockageSect() {
            guiPanel p = new guiPanel(new GridBagLayout());
            GridBagHelper gb = new GridBagHelper(p);
            gb.rowSpace = 1;

            addSpeedModifier(this, gb);

            WrappedComp<guiMultiStateCheckBox> preventOccBox = checkBoxOverride(this,
                    EgressBlockage.PREVENT_OCC_PLACEMENT, false);
            addConnection(new BoolPropConnection(new CompElementActions.DefProp(EgressBlockage.PREVENT_OCC_PLACEMENT), preventOccBox.comp));
            gb.addRow(new Object[] { preventOccBox, 0 });

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);
        }
    }

    private static class BlockageVisSect extends EditorPanel {
        private static final long serialVersionUID = -1690783360723324239L;

        /** Code to run to update the state of controls on this panel to parallel the current property state */
        private final Runnable d_updateControls;

        public BlockageVisSect() {
            guiComboBox<EgressBlockage.DisplayType> displayType = guiUtil.newCombo(type -> type == null
                    ? new Pair<>(Intl.intl("<mixed>"), "") : new Pair<>(type.name, type.desc),
                    EgressBlockage.DisplayType.values());
            CompElementActions.DefProp<EgressBlockage.DisplayType> dtProp = newRestoreProp(EgressBlockage.DISPLAY_TYPE);
            addConnection(new ComboPropConn<EgressBlockage.DisplayType>(dtProp, displayType));

            WrappedComp<guiLabel> importLbl = lblOverride(this, EgressBlockage.CAD_GEOM);
            JButton pickImportBtn = new JButton(Intl.intl("Pick"));
            pickImportBtn.setToolTipText(Intl.intl("Picks the imported geometry from the scene."));
            pickImportBtn.addActionListener(e -> {
                pickImportGeom();
            });

            WrappedComp<guiMultiStateCheckBox> linkSearchGeom = checkBoxOverride(this,
                    EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, false);
            addConnection(new BoolPropConnection(newRestoreProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH), linkSearchGeom.comp));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(new Object[] { lblOverride(this, EgressBlockage.DISPLAY_TYPE), displayType });
            gb.addRow(new Object[] { importLbl, pickImportBtn, 1.0});
            gb.addRow(new Object[] { linkSearchGeom, 0});
            gb.addRow(new Object[] {});

            d_updateControls = () -> {
                Object val = dtProp.get(MerlinApp.getApp().getData(), getObjects());
                boolean imported = val instanceof EgressBlockage.DisplayType &&
                        val == EgressBlockage.DisplayType.CAD_GEOM;
                linkSearchGeom.setVisible(imported);
                importLbl.setVisible(imported);
                pickImportBtn.setVisible(imported);
            };
        }

        @Override
        public void update(Events events) {
            super.update(events);
            d_updateControls.run();
        }

        /**
         * Called when the user clicks the 'Pick' button. It initiates the point pick
         * action on the ModelView.
         */
        public void pickImportGeom() {
            ModelView mv = MerlinApp.getApp().getModelView();
            if ( mv == null ) { return; }

            final List<EgressBlockage> blockages = new ArrayList<>(theUtil.filter(getObjects(), EgressBlockage.class));
            mv.startChoosingPoints(new IPointPickListener() {
                @Override
                public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
                    return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ImportedGeom.class));
                }

                @Override
                public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
                    if ( !(source instanceof ImportedGeom) ) { return; }

                    ImportedGeom ig = (ImportedGeom)source;

                    MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                        try {
                            List<Pair<EgressBlockage, DisplayGeom>> newBlkgGeoms = new ArrayList<>();

                            // Deletes the source of the imported geometry, if requested
                            Runnable deleteSource = () -> {};

                            // Policy of moving imported geom onto the obstacles
                            boolean moveToObjs = false;
                            // Policy for overwriting the existing object
                            boolean overwriteExisting = false;

                            Predicate<EgressBlockage> testHasCadGeom = o ->
                                    o.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM &&
                                            !o.getProp(EgressBlockage.CAD_GEOM).get().node.isGeomEmpty(false);

                            IntPredicate testYesNoResult = option -> option == JOptionPane.YES_OPTION ||
                                    option == JOptionPane.NO_OPTION;

                            // Check if any of the obstacles already has a geometry
                            if ( blockages.stream().anyMatch(testHasCadGeom) ) {
                                int option = md.ui(() ->
                                        JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                Intl.intl("Do you want to overwrite the existing imported geometry in the "
                                                        + "selected obstacles?"),
                                                Intl.intl("Overwrite Existing Imported Geometry?"),
                                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                                if ( !testYesNoResult.test(option) ) {
                                    return;
                                }

                                overwriteExisting = option == JOptionPane.YES_OPTION;

                                if ( !overwriteExisting ) {
                                    if ( theUtil.filter(blockages, testHasCadGeom).isExclusive() ) {
                                        return;
                                    }
                                }
                            }

                            Function<EgressBlockage, AABox> getUsefulSearchBounds =
                                    blkg -> {
                                        AABox bounds = blkg.getSearchGeom().getBoundingBox(new AABox());
                                        if ( bounds.isValid() ) { return bounds; }

                                        if ( blkg.getSetSearchGeom() != blkg.getSearchGeom() ) {
                                            bounds = blkg.getSetSearchGeom().getBoundingBox(new AABox());
                                        }
                                        return bounds;
                                    };
                            // Check if any of the obstacles has a valid search geometry
                            Predicate<EgressBlockage> testHasValidSearchGeom = o ->
                                    getUsefulSearchBounds.apply(o).isValid();
                            if ( blockages.stream().anyMatch(testHasValidSearchGeom) ) {
                                int option = md.ui(() ->
                                        JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                Intl.intl("Would you like to move the imported geometry to the selected"
                                                        + " obstacle's location?"),
                                                Intl.intl("Move Imported Geometry?"),
                                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                                if ( !testYesNoResult.test(option) ) { return; }

                                moveToObjs = option == JOptionPane.YES_OPTION;
                            }

                            int deleteOption = md.ui(() ->
                                    JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                            String.format(Intl.intl("Do you want to delete the source object, \"%s\"?"),
                                                    ig.getName()),
                                            Intl.intl("Delete Imported Object?"),
                                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                            if ( !testYesNoResult.test(deleteOption) ) { return; }

                            boolean delSource = deleteOption == JOptionPane.YES_OPTION;

                            if ( delSource ) {
                                Pair<Deletion.DelStatus, Runnable> delResult =
                                        Delete.startUiDelete(app, md,
                                                Collections.singleton(ig), false);
                                // Abort the edit if the deletion was cancelled
                                if ( delResult.v1 == Deletion.DelStatus.CANCELLED ) {
                                    return;
                                }

                                deleteSource = delResult.v2;
                            }

                            // Translate geometry to a center point on the min z of the source
                            AABox igBounds = moveToObjs ? ig.getBounds() : new AABox();
                            Point3d igCenter = new Point3d(igBounds.getCenter());
                            igCenter.z = igBounds.getMinZ();
                            for ( EgressBlockage blkg : blockages ) {
                                if ( !overwriteExisting && testHasCadGeom.test(blkg) ) {
                                    continue;
                                }

                                // Translate the geometry to the search geom if enabled
                                if ( !moveToObjs || !testHasValidSearchGeom.test(blkg) ) {
                                    newBlkgGeoms.add(new Pair<>(blkg, ig.getDisplayGeom()));
                                    continue;
                                }

                                // Destination: the linked imported geometry if valid, else the search geometry
                                Supplier<Point3d> getMoveDest = () -> {
                                    if ( blkg.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM &&
                                            blkg.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get() ) {
                                        DisplayGeom dg = blkg.getProp(EgressBlockage.CAD_GEOM).get();
                                        AABox bounds = dg.node.getBoundingBox(new AABox());
                                        if ( bounds.isValid() ) {
                                            Point3d center = bounds.getCenter();
                                            center.z = bounds.getMinZ();
                                            return center;
                                        }
                                    }

                                    return getUsefulSearchBounds.apply(blkg).getCenter();
                                };
                                Point3d moveDest = getMoveDest.get();
                                ITransform xform = TransformUtil.translate(Util3D.vector(igCenter, moveDest));

                                // Get the transformed CAD geometry
                                IGeomNode blkgCad = ig.getGeom().quickTransform(xform.getInfo());

                                newBlkgGeoms.add(new Pair<>(blkg, new DisplayGeom(blkgCad, ig.getDisplayProps())));
                            }

                            // Wrap up the operation
                            try (MerlinData.WriteLock lock = md.lockWrite()) {
                                Undo.begin(Intl.intl("Set obstacle imported geometry"));
                                Undo.insertUndoEntry_restore(md, newBlkgGeoms.stream().map(e -> e.v1)
                                        .collect(Collectors.toList()));
                                for ( Pair<EgressBlockage, DisplayGeom> entry : newBlkgGeoms ) {
                                    entry.v1.setProp(EgressBlockage.CAD_GEOM, entry.v2);
                                }
                                deleteSource.run();
                                Undo.end(md);
                            }
                        } finally {
                            mv.stopChoosingPoints();
                            stopPicking();
                        }
                    });

                    UIHook.run(MerlinApp.getApp().getActiveFrame(), "Set obstacle imported geometry", op,
                            4);
                }

                @Override
                public void stopPicking() {

                }
            });
        }
    }

    /**
     * {@link VariantButton} property editing.
     */
    public static class VariantProp<ValType> extends ASinglePropConnection<HTMLBtn> {
        /**
         * Editor for the variant value
         */
        private final VariantButton<ValType> d_varEditor;

        /**
         * Whether the contents of the variant editor have been changed
         */
        private boolean d_modified;

        public VariantProp(CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> prop, VariantButton<ValType> varEditor) {
            super(prop, varEditor);
            d_varEditor = varEditor;
            d_modified = false;
            varEditor.addPropertyChangeListener("value", e -> {
                d_modified = true;
                onControlChanged();
                initFromProp();
            });
        }

        @Override
        protected boolean isModified(HTMLBtn comp) {
            return d_modified;
        }

        @Override
        protected void setModified(HTMLBtn comp, boolean modified) {
            d_modified = modified;
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropDescription()),
                    (CompElementActions.IObjectProp) prop, objs,
                    d_varEditor.getValue_2());
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            Object value = ((CompElementActions.IObjectProp<ICompElement, ?>)prop).get(MerlinApp.getApp().getData(), objs);
            IVariant<ValType> d_currVal = value instanceof IVariant
                    ? (IVariant<ValType>)value : null;
            d_varEditor.setValue(d_currVal);
            setModified(comp, false);
        }
    }

    private static <PropT> CompElementActions.DefProp<PropT> newRestoreProp(Object prop) {
        return new CompElementActions.DefProp<PropT>(prop) {
            @Override
            protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs, PropT newVal) {
                List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
                Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
            }
        };
    }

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
			Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
			comp.setApplicable((type.equals(ElevatorType.EVAC)));
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp) {
			Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
			comp.setApplicable((type.equals(ElevatorType.EVAC)));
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
					AMerlinOp op = new AMerlinOp() {
						public void run(MerlinApp app, MerlinData md) {
							try (MerlinData.WriteLock lock = md.lockWrite()) {
								Undo.begin(Intl.intl("Change Working Group"));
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

			super.bind(objs);
		}
		
		@Override
		public void release() {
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
				Object timingModel = timingProp.get(md, d_objs);
				for (Elevator elevator : d_objs) {
					// map floors to vertical distance from the discharge room
					ElevatorRoom discharge = elevator.getDischargeRoom();
					Map<Floor, ElevatorRoom> levelMap = elevator.getFloorLevelMap();
					for (Map.Entry<Floor, ElevatorRoom> entry : levelMap.entrySet()) {
						Floor floor = entry.getKey();
						double dist = elevator.getDist(discharge, entry.getValue());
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
				if (dlg.doModal() != 1) return;
				Map<Floor, Elevator.LevelData> newLevelData = dlg.getLevelData();
				IElevatorTimingModel newTimingModel = dlg.getTimingModel();
				if (newLevelData.isEmpty() && newTimingModel == null) return;
				
				// update elevators from level dialog
				MerlinOp op = new MerlinOpImpl((app, mdd) -> {
					try (MerlinData.WriteLock lock = mdd.lockWrite()) {
						Undo.begin(Intl.intl("Edit Elevator Levels"));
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
			MerlinUDF callDistFld = new MerlinUDF(0, DoubleVR.above(0.0, true));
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
				if (type == null) {
					return new Pair<>("", null);
				}
				return new Pair<>(type.name, type.desc);
			}, Stream.of(ImportType.values())
			.sorted((t1, t2) -> {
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

   /**
    * Connects the profile chooser to the component restrictions of the occupant profiles: selected profiles accept
    * the selected objects, unselected profiles reject them.
    */
   private static class ProfileFilterConn extends ASinglePropConnection<SetChooser<OccProfile>>
   {
      private final MerlinData md;
      private final Observer  d_observer;

      public ProfileFilterConn(Object prop, SetChooser<OccProfile> control, MerlinData md)
      {
         super(prop, control);
         this.md = md;
         d_observer = (o, arg) -> runCommitOp("update");
      }

      @Override
      public void bind(Collection<ICompElement> objs)
      {
         getControl().addObserver(d_observer);
         super.bind(objs);
      }

      @Override
      public void release()
      {
         super.release();
         getControl().removeObserver(d_observer);
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp)
      {
         Set<OccProfile> selectedProfiles = comp.getObjs();
         Set<OccProfile> unSelectedProfiles = comp.getUnselectedObjs();

         Undo.begin(Intl.intl("Edit Restricted Profiles"));
         Undo.insertUndoEntry_propRestore(md, md.profiles.flatten(OccProfile.class), OccProfile.PROP_RESTRICTED_COMPONENTS);

         // Selected profiles accept the applicable objects
         for (OccProfile prof : selectedProfiles)
         {
            OccProfile.CompRestrictions restrictedComps = (OccProfile.CompRestrictions) prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
            List<? extends ICompElement> acceptObjs = objs.stream().filter(obj -> OccProfile.CompRestrictions.isAcceptableType(obj.getClass())).toList();

            restrictedComps = restrictedComps.accept(acceptObjs);
            prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
         }

         // Unselected profiles reject the applicable objects
         for (OccProfile prof : unSelectedProfiles)
         {
            OccProfile.CompRestrictions restrictedComps = (OccProfile.CompRestrictions) prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
            List<? extends ICompElement> rejectObjs = objs.stream().filter(obj -> OccProfile.CompRestrictions.isAcceptableType(obj.getClass())).toList();

            restrictedComps = restrictedComps.reject(rejectObjs);
            prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
         }

         Undo.end(md);
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp)
      {
         Set<OccProfile> selectedProfs = new LinkedHashSet<>();

         boolean firstObj = true;

         for (ICompElement obj : objs)
         {
            for (OccProfile prof : MerlinApp.getApp().getData().profiles.flatten(OccProfile.class))
            {
               OccProfile.CompRestrictions restrictedComps = (OccProfile.CompRestrictions) prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);

               // if this is the first object being inspected, populate with all profiles that include it
               if (firstObj)
                  if (restrictedComps.isAccepted(obj))
                     selectedProfs.add(prof);

               if (!firstObj)
                  // check if all objects have the same profiles: if so, set them, otherwise clear the control (show
                  // that the property value is not uniform)
                  if ((restrictedComps.isAccepted(obj) && !selectedProfs.contains(prof)) || (!restrictedComps.isAccepted(obj) && selectedProfs.contains(prof)))
                  {
                     comp.setObjs(null);
                     return;
                  }
            }

            firstObj = false;
         }

         comp.setObjs(selectedProfs);
      }
   }

   private static Set<Elevator> getElevators(Collection<? extends ICompElement> objs)
   {
      Set<Elevator> elevators = new LinkedIdentityHashSet<>();

      for (ICompElement obj : objs)
         if (obj instanceof Elevator)
            elevators.add((Elevator) obj);
         else if (obj instanceof Composite)
            elevators.addAll(((Composite) obj).getDeepMembers(Elevator.class));

      return elevators;
   }

   /**
    * Connects a combo box for selecting a floor either for pickup or discharge. If it is for discharge, it also
    * offers to update legacy elevator timing models.
    */
   private static class ElevatorFloorConn extends ComboPropConn<Floor>
   {
      private final boolean                 isDischargeConn;
      private       Component[]             sameWidthComps;

      public ElevatorFloorConn(CompElementActions.IObjectProp<ICompElement, Floor> prop, guiComboBox<Floor> control, boolean isDischargeConn, Component ... sameWidthComps)
      {
         super(prop, control);
         this.isDischargeConn = isDischargeConn;
         this.sameWidthComps = sameWidthComps;
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp)
      {
         Set<Floor> allServableFloors = null;

         for (Elevator elevator : getElevators(objs))
         {
            Collection<Floor> serveFloors = elevator.getServableFloors();
            if (allServableFloors == null)
               allServableFloors = new IdentityHashSet<>(serveFloors);
            else
               // Keep all floors that all selected elevators have in common
               allServableFloors.retainAll(serveFloors);
         }

         final Set<Floor> availFloors = allServableFloors;

         IListenerStripper ls = guiUtil.stripListeners(comp);
         ((MerlinComboBox<Floor>) comp).setFilter(new Predicate<Floor>()
         {
            @Override
            public boolean test(Floor o)
            {
               return availFloors.contains(o);
            }
         });
         ls.restore();

         // calculate new width and change other component widths, if desired
         int cbWdith = comp.getPreferredSize().width;
         for (Component c : sameWidthComps)
         {
            Dimension d = c.getPreferredSize();
            c.setPreferredSize(new Dimension(cbWdith, d.height));
         }

         super.initFromProp(prop, objs, comp);
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp)
      {
         if (comp.getSelectedIndex() < 0)
            return;
         else if (!isDischargeConn)
         {
            super.setProp(prop, objs, comp);
            return;
         }

         MerlinData md = MerlinApp.getApp().getData();

         List<ICompElement> newTimingModelObjs = CompElementActions.flattenToLocallyDefined(Elevator.PROP_TIMING_MODEL, objs).stream()
               .filter(c -> c.getProperty(Elevator.PROP_TIMING_MODEL) instanceof IElevatorTimingModel.DistModel)
               .collect(Collectors.toList());

         IElevatorTimingModel newTimingModel = null;
         // If some elevators need a new timing model, prompt for it before applying changes
         if (!newTimingModelObjs.isEmpty())
            try
            {
               int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
                     "<html>" + String.format(Intl.intl("%d selected elevators use a legacy timing model that might report incorrect<br>floor pickup/discharge times if the discharge floor is changed. Would you like<br>to update the timing models to work with any discharge floor?"),
                           newTimingModelObjs.size()),
                     Intl.intl("Update Floor Timing Model?"), JOptionPane.YES_NO_CANCEL_OPTION);

               if (option == JOptionPane.YES_OPTION)
               {
                  guiDialog timingDlg = new guiDialog(MerlinApp.getApp().getActiveFrame(), Intl.intl("Elevator Timing"), 9);
                  NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl(objs, getSelectionOverrideCallback());
                  timingDlg.getDialogPane().add(timingPnl);
                  timingPnl.load(CreateElevator.getLastTimingModel());

                  if (timingDlg.doModal() == 1)
                     newTimingModel = timingPnl.save();
                  else
                     throw new CancellationException();
               }
               else if (option != JOptionPane.NO_OPTION)
                  throw new CancellationException(); // The prompt was cancelled or closed
            }
            catch (CancellationException e)
            {
               // Restore the combo box to its original value
               initFromProp(prop, objs, comp);
               return;
            }

         Undo.begin(Intl.intl("Set Discharge Floor"));
         ((CompElementActions.IObjectProp) prop).set(md, objs, comp.getSelectedItem());
         if (newTimingModel != null)
            new CompElementActions.DefProp<IElevatorTimingModel>(Elevator.PROP_TIMING_MODEL).set(md, newTimingModelObjs, newTimingModel);
         initFromProp(prop, objs, comp);
         Undo.end(md);
      }
   }

   private static class ElevatorPriorityConn extends ASinglePropConnection<PriorityChooser<Floor>>
   {
      public ElevatorPriorityConn(Object prop, PriorityChooser<Floor> chooser)
      {
         super(prop, chooser);
         getControl().getComm().addObserver(new Observer()
         {
            @Override
            public void update(Observable o, Object arg)
            {
               onControlChanged();
            }
         });
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
      {
         Object availFloorsObj = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());
         final Set<Floor> availFloors = availFloorsObj instanceof Set ? (Set<Floor>) availFloorsObj : Collections.<Floor> emptySet();
         comp.setFilter(new Predicate<Floor>()
         {
            @Override
            public boolean test(Floor o)
            {
               return availFloors.contains(o);
            }
         });

         Object priority = Composite.getProperty(prop, objs);
         Object type = Composite.getProperty(Elevator.PROP_TYPE, objs);

         if (type.equals(ICompElement.NON_UNIFORM))
            comp.setPriority(null);
         else
         {
            comp.setPriority(priority instanceof List ? (List<Floor>) priority : null);
         }

         comp.setModified(false);
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
      {
         List<Floor> floorPriority = comp.getPriority();
         if (floorPriority == null)
            return;

         // create a list of just the default evac floor and below
         int defaultIndex = 0;
         for (int m = 0; m < floorPriority.size() - 1; m++)
         {
            Floor f1 = floorPriority.get(m);
            Floor f2 = floorPriority.get(m + 1);
            if (f1.getWorkingZ().compareTo(f2.getWorkingZ()) < 0)
               defaultIndex = m + 1;
         }
         if (defaultIndex == 0)
            floorPriority = Collections.<Floor> emptyList();
         else if (defaultIndex < floorPriority.size() - 1)
         {
            // Trim the list to the floors before the default index
            floorPriority = floorPriority.subList(0, defaultIndex);
         }

         setProp(prop, objs, floorPriority);
         initFromProp(prop, objs, comp);
      }

      public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
      {
         List<Floor> floorPriority = (List<Floor>) val;

         MerlinData md = MerlinApp.getApp().getData();

         Undo.begin(Intl.intl("Edit Floor Priority"));
         Undo.insertUndoEntry_propRestore(md, objs, prop);
         Composite.setProperty(prop, floorPriority, objs);
         Undo.end(md);
      }
   }

   private static class OnewayComboBox extends guiComboBox<EgressDoorDir>
   {
      private static final long serialVersionUID = 7458733946367811681L;

      public OnewayComboBox()
      {
         super(new EgressDoorDir[] { EgressDoorDir.ALL, EgressDoorDir.EAST, EgressDoorDir.WEST, EgressDoorDir.NORTH, EgressDoorDir.SOUTH });
         setRenderer(new DefaultListCellRenderer()
         {
            private static final long serialVersionUID = -3213510783145668673L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
               Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
               String name = "";
               if (value != null)
                  switch ((EgressDoorDir) value)
                  {
                     case EAST:
                        name = Intl.intl("+X");
                        break;
                     case WEST:
                        name = Intl.intl("-X");
                        break;
                     case NORTH:
                        name = Intl.intl("+Y");
                        break;
                     case SOUTH:
                        name = Intl.intl("-Y");
                        break;
                     default:
                        name = Intl.intl("<disabled>");
                        break;
                  }
               setText(name);
               return c;
            }
         });
      }
   }

   /**
    * Travel direction property for connectors. When one-way travel is disabled, corridors that are moving
    * walkways get the default speed modifier.
    */
   private static class OnewayProp extends CompElementActions.DefProp<EgressDoorDir>
   {
      public OnewayProp()
      {
         super(IEgressConnector.TRAVEL_DIR);
      }

      @Override
      public void set(MerlinData md, Collection<? extends ICompElement> objs, EgressDoorDir dir)
      {
         super.set(md, objs, dir);

         if (dir == EgressDoorDir.ALL)
         {  // one-way travel disabled - moving walkways are removed
            Collection<EgressCorridor> corridors = MerlinUtil.flatten(objs, EgressCorridor.class);

            // Make a list of corridor objects that are moving walkways
            List<EgressCorridor> escalators = new ArrayList<EgressCorridor>();
            for (EgressCorridor corridor : corridors)
            {
               SpeedModifier mod = corridor.getSpeedModifier();
               if (mod.isMovingWalkway())
                  escalators.add(corridor);
            }

            // Remove moving walkway condition from selected object
            // properties, if any of them.
            if (!escalators.isEmpty())
            {
               SpeedModifier newMod = SpeedModifier.DEFAULT;
               Undo.insertUndoEntry_propRestore(md, escalators, IEgressOccupiable.SPEED_MODIFIER);
               Composite.setProperty(IEgressOccupiable.SPEED_MODIFIER, newMod, escalators);
            }
         }
      }
   }

   /**
    * Simple connection from a combo box to a property.
    */
   public static class ComboPropConn<T> extends ASinglePropConnection<guiComboBox<T>>
   {
      private final String d_actionName;

      public ComboPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control)
      {
         this(Intl.intl("Set Property"), prop, control);
      }

      public ComboPropConn(String actionName, CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control)
      {
         super(prop, control);
         d_actionName = actionName;
         control.addItemListener(this);
         if (control instanceof MerlinComboBox)
            setUpdateLock(((MerlinComboBox<?>) control).getUpdateLock());
      }

      @Override
      public void itemStateChanged(ItemEvent e)
      {
         if (e.getStateChange() == ItemEvent.SELECTED)
         {
            if (isLocked())
               return;

            SwingUtilities.invokeLater(new Runnable()
            {
               @Override
               public void run()
               {
                  onControlChanged();
               }
            });
         }
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp)
      {
         IListenerStripper ls = guiUtil.stripListeners(comp);

         Object val = ((CompElementActions.IObjectProp) prop).get(MerlinApp.getApp().getData(), objs);
         if (val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
            comp.setSelectedItem(null);
         else
            comp.setSelectedItem(val);

         comp.setModified(false);
         ls.restore();
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp)
      {
         if (!comp.isEditable() && comp.getSelectedIndex() < 0)
            return;

         setPropRecursive(d_actionName, (CompElementActions.IObjectProp) prop, objs, comp.getSelectedItem());
         initFromProp(prop, objs, comp);
      }
   }

   public static class FollowGroupLeaderPropConn extends BoolPropConnection
   {
      private CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp;
      private MerlinData md;

      public FollowGroupLeaderPropConn(CompElementActions.IObjectProp<ICompElement, Boolean> prop, CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp,
            guiMultiStateCheckBox control, MerlinData md)
      {
         super(prop, control);
         this.leaderProp = leaderProp;
         this.md = md;
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp)
      {
         // state 2 is the mixed state
         if (comp.getState() != 2)
         {
            Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;

            if (!newval)
            {  // Clearing property - also clear the group leader
               Undo.begin(Intl.intl("Set Follow Movement Group Leader"));
               setPropRecursive(Intl.intl("Set Movement Group Leader"), leaderProp, objs, null);
               super.setProp(prop, objs, comp);
               Undo.end(md);
            }
            else
               super.setProp(prop, objs, comp);
         }
      }
   }


    /** Fills the combo box with the members of a single selected movement group. */
    public static class GroupLeaderPropConn<T extends ICompElement> extends ComboPropConn<T>
    {
        public GroupLeaderPropConn(IObjectProp<ICompElement, T> prop, guiComboBox<T> control)
        {
            super(Intl.intl("Set Movement Group Leader"), prop, control);
        }


        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp)
        {
            comp.setItems(new ICompElement[0]);
            if (objs.size() == 1)
            {
                Object obj = objs.iterator().next();
                if (obj instanceof OccGroupObj)
                {
                    Collection<Proxy> proxies = ((OccGroupObj)obj).flatten(Proxy.class);
                    for (Proxy p : proxies)
                    {
                        comp.add(p.getObj());
                    }
                    super.initFromProp(prop, objs, comp);
                }
            }
        }
    }

    
    /** Edits all of the floor sort properties */
    private static class FloorSortPnl extends EditorPanel
    {

        private static final long serialVersionUID = -1767295841240590359L;
        
        private final guiMultiStateCheckBox d_autoCreateFloorsCB;
        private final guiUnitDoubleField d_autoFloorDistFld;
        private final guiMultiStateCheckBox d_autoSortCompsCB;
        
        public FloorSortPnl(MerlinData md)
        {
            super();
            IPropConnection conn;
            GridBagHelper gb;
            guiLabel lbl;
            guiLabel title;
            
            d_autoCreateFloorsCB = new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
            d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
            d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0.0, false));
            
            // tooltips
            guiUtil.setLongTooltip(d_autoCreateFloorsCB, Intl.intl("Automatically create new floors when adding/modifying egress\n" +
                                                             "components if they are outside the <b>Floor height</b> of "+
                                                             "the previous floor."));
            lbl = new guiLabel(Intl.intl("Floor height:"));
            lbl.setToolTipText(Intl.intl("The minimum distance between floors to automatically create a new floor."));
            guiUtil.setLongTooltip(d_autoSortCompsCB, Intl.intl("Automatically sort new and modified egress components (rooms, doors, etc.)\n" +
                                                          "into appropriate floors."));
            
            // match the field height to the checkbox
            d_autoFloorDistFld.setPreferredSize(new Dimension(d_autoFloorDistFld.getPreferredSize().width,
                                                              d_autoCreateFloorsCB.getPreferredSize().height-2));


            // enable/disable floor dist controls based on checkbox state
            // tie auto-floor distance to auto-floors option
            LinkStatus.link2(d_autoCreateFloorsCB, lbl, d_autoFloorDistFld);
            LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, lbl, d_autoFloorDistFld);

            // add listeners
            // auto sort selected floors
            conn = new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB);
            addConnection(conn);

            // minimum auto floor dist
            conn = new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld);
            addConnection(conn);

            // auto create floors
            conn = new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB);
            addConnection(conn);


            // create panel
            
            // title
            title = new guiLabel(Intl.intl("Floor Creation/Sorting"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            
            // panel
            gb = new GridBagHelper(this);
            gb.rowSpace = 1;

            gb.addRow(new Object[] { title, 2 });
            gb.indent();
            gb.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
            gb.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
            gb.indent();
            gb.addRow(lbl, d_autoFloorDistFld);
            gb.finalizeRows();
        }

        
        @Override
        public void update(Events events)
        {
            if (!events.isAffected(FloorSort.class))
                return;

            super.update(events);
        }
        
        
        private class BoolConn extends BoolPropConnection
        {
            public BoolConn(FloorSort.Prop<Boolean> prop, guiMultiStateCheckBox cb)
            {
                super(new FloorProp<>(prop), cb);
            }
            
            @Override
            protected boolean isDataEmpty()
            {
                // the floor options do not depend on the selected objects
                return false;
            }
        }

        
        private class UDConn extends UDPropConnection
        {
            public UDConn(FloorSort.Prop<UnitDouble> prop, guiUnitDoubleField cb)
            {
                super(new FloorProp<>(prop), cb);
            }
            
            
            @Override
            protected boolean isDataEmpty()
            {
                // the floor options do not depend on the selected objects
                return false;
            }
        }

        
        private static class FloorProp<ValT> implements IObjectProp<ICompElement, ValT>
        {

            private final FloorSort.Prop<ValT> d_floorProp;

            
            public FloorProp(FloorSort.Prop<ValT> floorProp)
            {
                d_floorProp = floorProp;
            }
            
            
            @Override
            public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs)
            {
                return objs;
            }

            
            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs)
            {
                return md.floorSortOptions.get(d_floorProp);
            }


            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, ValT newVal)
            {
                Undo.begin(Intl.intl("Set Property"));
                Undo.insertUndoEntry_restore(md, md.floorSortOptions);
                
                md.floorSortOptions.set(d_floorProp, newVal);

                Undo.end(md);
            }
            
        }
    }
    

    
    /**
     * Edits movement-group data (max distance, slowdown time, leader, etc).
     *
     */
    private static class OccGroupPnl extends EditorPanel
    {

        private static final long serialVersionUID = 1328596925645869644L;
        private EditorPanel panel1 = new EditorPanel();
        private EditorPanel panel2 = new EditorPanel();
        
        public OccGroupPnl(MerlinData md)
        {
            WrappedComp<guiMultiStateCheckBox> cbFollowLeader = checkBoxOverride(this.panel1, OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
            WrappedComp<guiMultiStateCheckBox> cbRespectSocialDist = checkBoxOverride(this.panel2, OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, false);
            MerlinComboBox<EgressAgent> leaderCb = new MerlinComboBox<>(md, EgressAgent.class, new EgressAgent[0]);
            LinkStatus.link2(cbFollowLeader.comp, leaderCb);
            MerlinUDF maxDistanceFld = new MerlinUDF(0, DoubleVR.above(0.0, true));
            MerlinUDF slowdownTimeFld = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0.0, SI.SECOND, true));
            WrappedComp<guiLabel> lMaxDist = SelectionEditorPanel.lblOverride(this.panel1, OccGroupObj.PROP_MAX_DISTANCE);
            ColorButton colorBtn = newColorButton();
            int height = (int)colorBtn.getPreferredSize().getHeight();
            colorBtn.setPreferredSize(new Dimension(70, height));
            
            // Panel1
            GridBagHelper gb = new GridBagHelper(this.panel1);
            gb.rowSpace = 2;
            gb.addRow(lMaxDist, maxDistanceFld, 1.0, GridBagHelper.REMAINING);
            WrappedComp<guiLabel> lSlowDown = SelectionEditorPanel.lblOverride(this.panel1, OccGroupObj.PROP_SLOWDOWN_TIME);
            gb.addRow(lSlowDown, slowdownTimeFld, 1.0, GridBagHelper.REMAINING);
            gb.addRow(cbFollowLeader, leaderCb, 1.0, GridBagHelper.REMAINING);
            
            // Panel2
            gb = new GridBagHelper(this.panel2);
            gb.rowSpace = 2;
            gb.addRow(cbRespectSocialDist, 1.0, GridBagHelper.REMAINING);
            gb.addRow(SelectionEditorPanel.lblOverride(this.panel2, OccGroupObj.PROP_COLOR), colorBtn);
            JButton editOccsBtn = new JButton(Intl.intl("Edit Occupants..."));
            editOccsBtn.setToolTipText(Intl.intl("Edit the profiles and behaviors of the group's occupants."));
            editOccsBtn.addActionListener(e -> editOccupants(md));
            gb.addRow(editOccsBtn, GridBagHelper.REMAINING);
            gb.finalizeRows();

            // bind props to controls
            DefProp<EgressAgent> leaderProp = new DefProp<>(OccGroupObj.PROP_GROUP_LEADER);
            this.panel1.addConnection(new FollowGroupLeaderPropConn(new DefProp<>(OccGroupObj.PROP_REQUIRES_GROUP_LEADER), leaderProp, cbFollowLeader.comp, md));
            this.panel1.addConnection(new GroupLeaderPropConn<>(leaderProp, leaderCb));
            this.panel1.addConnection(new UDPropConnection(new DefProp<>(OccGroupObj.PROP_MAX_DISTANCE), maxDistanceFld));
            this.panel1.addConnection(new UDPropConnection(new DefProp<>(OccGroupObj.PROP_SLOWDOWN_TIME), slowdownTimeFld));
            this.panel2.addConnection(new BoolPropConnection(new DefProp<>(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP), cbRespectSocialDist.comp));
            this.panel2.addConnection(new ColorConn(colorBtn, OccGroupObj.PROP_COLOR));
        }

        public List<EditorPanel> getPanels() {
        	return Arrays.asList(this.panel1, this.panel2);
        }

        /** Edits the profiles and behaviors of the occupants of the groups in their dialog. */
        private void editOccupants(MerlinData md) {
            List<EgressAgent> agents = new ArrayList<>();
            for (OccGroupObj group : theUtil.filter(this.panel2.getObjects(), OccGroupObj.class))
                for (Proxy<?> proxy : group.flatten(Proxy.class))
                    agents.add((EgressAgent) proxy.getObj());
            if (agents.isEmpty())
                return;
            EditOccGroupDlg dlg = new EditOccGroupDlg(MerlinApp.getApp().getActiveFrame(), md);
            dlg.loadAgents(agents);
            if (dlg.doModal() != guiDialog.OK)
                return;
            UIHook.run(MerlinApp.getApp().getActiveFrame(), "SelectionEditorPanel.OccGroupPnl.editOccupants", new MerlinOpImpl((app, data) -> {
                try (MerlinData.WriteLock lock = data.lockWrite()) {
                    Undo.begin(Intl.intl("Edit Occupants"));
                    dlg.save();
                    Undo.end(data);
                }
            }), 0);
        }
    }
    

    /** Forwards the control's events to {@link #onControlChanged()}. */
    public static abstract class APropEditorListener implements ItemListener, FocusListener, KeyListener, ActionListener, IEventObserver
    {

        public abstract void onControlChanged();
        
        
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            onControlChanged();
        }

        @Override
        public void focusGained(FocusEvent e)
        { }

        @Override
        public void focusLost(FocusEvent e)
        {
            if(!e.isTemporary())
                onControlChanged();
        }

        @Override
        public void keyPressed(KeyEvent e)
        { }

        @Override
        public void keyReleased(KeyEvent e)
        { }

        @Override
        public void keyTyped(KeyEvent e)
        { }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            onControlChanged();
        }
    }

    
    /**
     * Commits data from the GUI back to the objects.
     * @param <T>  The type of GUI data to edit.
     */
    public static abstract class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection
    {

        protected T d_control;
        protected Collection<ICompElement> d_data;
        private Action d_listenerAction;
        /** The lock is held while the data is loaded to and from the GUI. */
        protected Semaphore d_lock;
        /** If not live, updates don't trigger an automatic write to the property. */
        protected boolean d_live;

        
        protected APropConnection(T control) { this(control, true); }
        
        protected APropConnection(T control, boolean commitOnEnter)
        {
            d_control = control;
            d_live = true;
            d_lock = new Semaphore(1);
            d_listenerAction = new AbstractAction()
            {
                    private static final long serialVersionUID = 3563125676559170424L;

                    @Override
                    public void actionPerformed(ActionEvent evt)
                    {
                        onControlChanged();
                    }
            };
            
            if (commitOnEnter)
            {
                // add key listeners for ENTER key
                KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
                d_control.getInputMap().put(enter, "enter");
                d_control.getActionMap().put("enter", d_listenerAction);
            }
        }

        
        public T getControl()
        {
            return d_control;
        }
        
        
        /** Sets the lock that will be enabled while this control is being updated. */
        public void setUpdateLock(Semaphore lock)
        {
            d_lock = lock;
        }
        
        
        public Semaphore getUpdateLock()
        {
            return d_lock;
        }
        
        
        /** @return  true if the semaphore has no more permits. */
        protected boolean isLocked()
        {
            return d_lock.availablePermits() == 0;
        }

        
        public Collection<ICompElement> getObjs()
        {
        	return this.d_data;
        }
        
        
        protected boolean isDataEmpty()
        {
            return d_data == null || d_data.isEmpty();
        }
        
        
        protected boolean isModified(T comp)
        {
            if (d_control instanceof Modifiable)
            {
                return ((Modifiable)d_control).isModified();
            }
            return true; // no known way to handle this -- have to assume it was changed
        }

        protected void setModified(T comp, boolean modified)
        {
            if (comp instanceof Modifiable)
            {
                ((Modifiable)comp).setModified(modified);
            }
        }
        
        
        @Override
        public void update(Events events)
        {
            if (isDataEmpty())
                return;
            
            initFromProp();
        }

        
        @Override
        public void keyPressed(KeyEvent evt)
        {
        }
        

        public void setLive(boolean live)
        {
            d_live = live;
        }


        public boolean isLive()
        {
            return d_live;
        }
        
        
        @Override
        public void onControlChanged()
        {
            if(d_live)
                runCommitOp("onControlChanged");
        }
        
        
        protected void runCommitOp(String methodName)
        {
            SelectionEditorPanel.runCommitOp(getClass(), methodName, isModified(), d_lock, (app, md) -> forceCommit());
        }
        
        
        @Override
        public final void commit()
        {
            if (!isModified())
                return;
            
            runWhileLocked(() -> forceCommit());
        }
        
        
        protected boolean isModified()
        {
            return !isDataEmpty()
                && isModified(d_control);
        }
        
        
        protected abstract void forceCommit();
        
        
        /** Clears references. This puts the connection in an invalid state. */
        @Override
        public void release()
        {
            // remove object reference
            d_data = Collections.emptyList();
        }


        /** Loads the data into the UI controls. */
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            d_data = objs;
            
            // load later in the EDT
            Runnable r = () ->
                        {
                            // skip if the data was released while this was queued
                            if (isDataEmpty())
                                return;
                            
                            initFromProp();
                        };
            SwingUtilities.invokeLater(r);
        }
        

        protected SemaphoreLock tryLock()
        {
            return new SemaphoreLock(d_lock);
        }


        protected void runWhileLocked(Runnable whileLocked)
        {
            try (SemaphoreLock lock = tryLock())
            {
                if(lock.isValid())
                {
                    whileLocked.run();
                }
            }
        }

        
        /**
         * Updates each of the UI elements with the current data. The data lock will be acquired before looping and released upon exiting.
         * No locks will be acquired on the UI components.
         * If the lock cannot be acquired, nothing will happen and the method returns immediately.
         */
        protected abstract void initFromProp();

    }
    
    
    /**
     * An extension of {@link APropConnection} to support updating multiple properties.
     *
     * @param <T>  The type of control to bind to.
     */
    public static abstract class AMultiPropConnection<T extends JComponent> extends APropConnection<T>
    {

        private Collection<Object> d_props;

        
        public AMultiPropConnection(Collection<Object> props, T control)
        { this(props, control, true); }
        
        
        public AMultiPropConnection(Collection<Object> props, T control, boolean commitOnEnter)
        {
            super(control, commitOnEnter);
            d_props = props;
        }

        
        @Override
        protected void forceCommit()
        {
            MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            
            setProps(d_props, d_data, d_control);
            
            md.resumeUpdates();
            
            // the changes are committed, so the control is no longer modified
            setModified(d_control, false);
        }
        

        @Override
        protected void initFromProp()
        {
            runWhileLocked(() ->
            {
                for (Object prop : d_props)
                {
                    initFromProp(prop, d_data, d_control);
                }
            });
        }


        /**
         * Sets the properties from the given GUI control.
         * @param props  The properties to modify.
         * @param objs  The objects to modify.
         * @param comp  The control to receive data from.
         */
        public abstract void setProps(Collection<Object> props, Collection<? extends ICompElement> objs, T comp);


        /** 
         * Sets the GUI control's value to the property. 
         * @param prop  The property to bind to.
         * @param objs  The objects to bind to.
         * @param comp  The control to bind to.
         */
        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);

    }
    
    
    private static class MaterialProp extends DefProp<IMaterial>
    {
        public MaterialProp()
        {
            super((Object)MerlinData.MATERIAL);
        }


        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs)
        {
            // recursively flatten out BAGs
            return super.get(md, CompElementActions.flattenToLocallyDefined(getProp(), objs));
        }
            
        
        /**
         * Gets the materials of the object, merged into one if they are all the same.
         */
        private IMaterial[] getMats(MerlinData md, Object prop, ICompElement obj)
        {
            IMaterial[] mats = (IMaterial[])obj.getProperty(prop);
            // merge identical materials
            if (mats.length > 1 && MerlinUtil.isUniform(mats))
                mats = new IMaterial[] { mats[0] };
            return mats;
        }
        
        
        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj)
        {
            // return the single material if one; null if none; NON_UNIFORM otherwise
            IMaterial[] mats = getMats(md, prop, obj);
            if (mats.length == 0)
                return null;
            if (mats.length == 1)
                return mats[0];
            return ICompElement.NON_UNIFORM;
        }
        

        @Override
        public void set(MerlinData md, Collection<? extends ICompElement> objs, IMaterial newVal)
        {
            // recursively set properties of the children of composites
            super.set(md, CompElementActions.flattenToLocallyDefined(getProp(), objs), newVal);
        }

        
        @Override
        protected void set(MerlinData md, Object prop, ICompElement obj, IMaterial newVal)
        {
            // confirm that this is an actual change
            IMaterial[] oldMats = getMats(md, prop, obj);
            if (oldMats.length == 1 && oldMats[0] == newVal)
                return;
            
            // update the texture coordinates on the object (they might not have any)
            if (obj.getPropTypes(1).contains(ImportedGeom.PROP_GEOM))
            {
                IGeomNode newGeom = (IGeomNode)obj.getProperty(ImportedGeom.PROP_GEOM);
                newGeom = GeomUtil.finalizeTexCoords(newGeom, needsTexCoords(newVal));
                obj.setProperty(ImportedGeom.PROP_GEOM, newGeom);
            }
			
			obj.setProperty(prop, new IMaterial[] { newVal });
        }
    
    
        private static boolean needsTexCoords(IMaterial mat)
        {
            if (mat == null)
                return false;
            
            // mat can be of any kind; we have to check whether it's using a texture or not
            return mat.getAttributes().hasTexture();
        }
        
        
        @Override
        protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs,
                IMaterial newVal)
        {
            // special case: also store the geometry, whose texCoords may change
            Undo.insertUndoEntry_propRestore(md, objs, MerlinData.MATERIAL);
            if (Composite.getPropTypes(0, objs).contains(ImportedGeom.PROP_GEOM))
                Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_GEOM);
        }
        
    }

    

    /** Commits data from a {@link guiValueField} to the objects. */
    public static class NumberPropConn<NT> extends ASinglePropConnection<guiValueField<NT>>
    {

        private final Class<NT> d_type;

        public NumberPropConn(IObjectProp<ICompElement, NT> prop, guiValueField<NT> control, Class<NT> type)
        {
            super(prop, control);
            d_type = type;
            control.setEmptyAllowed(true); // shown empty when the selection has no uniform value
            
            // commit on focus loss and key events
            control.addFocusListener(this);
            control.addKeyListener(this);
        }
        

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp)
        {
            IObjectProp<ICompElement, NT> nProp = (IObjectProp<ICompElement, NT>)prop;
            Object val = nProp.get(MerlinApp.getApp().getData(), objs);

            initFromVal(val, comp);
        }
        

        public void initFromVal(Object val, guiValueField<NT> comp)
        {
            if(d_type.isInstance(val))
            {
                comp.setValue(d_type.cast(val));
            }
            else
            {
                comp.setValue(null);
            }
            
            comp.setModified(false); // the value hasn't been changed yet -- must do this now that the data was
                                     // applied directly to the control
        }
        
        
        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp)
        {
            if(comp.validateData(false, true))
            {
                if (comp.getValue() != null)
                {
                    IObjectProp<ICompElement, NT> nprop = (IObjectProp<ICompElement, NT>)prop;
                    apply(nprop, objs, (NT)comp.getValue());
                    initFromProp(prop, objs, comp); // reload as necessary from the object's new value
                }
            }
            else
            {
                // reset if this value was invalid
                ((guiValueField)comp).setValue(comp.getValue());
            }
            comp.selectAll();
        }
        

        /**
         * Changes the given property to the given value. Subclasses wishing to restrict the value of the
         * property should override this.
         */
        protected void apply(IObjectProp<ICompElement, NT> prop, Collection<? extends ICompElement> objs, NT value)
        {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, value);
        }
        
    }

    /**
     * Connection between a property of a CompElement and a formatted value field.
     * 
     */
    public static class ValueFieldPropConn<T> extends ASinglePropConnection<guiFormattedFld<T>> {
        private final Class<T> d_type;

        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public ValueFieldPropConn(IObjectProp<ICompElement, T> prop, guiFormattedFld<T> control,
                Class<T> type) {
            super(prop, control, false);
            d_type = type;
            control.setNullAllowed(true);
            control.addValueChangeListener((e) -> onControlChanged());
        }

        @Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                guiFormattedFld<T> comp) {
            Object val = ((IObjectProp<ICompElement, T>) prop).get(MerlinApp.getApp().getData(),
                    objs);
            initFromVal(val, comp);
        }

        public void initFromVal(Object val, guiFormattedFld<T> comp) {
            if (d_type.isInstance(val))
                comp.setValue(d_type.cast(val));
            else
                comp.setValue(null);
            comp.setModified(false);
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                guiFormattedFld<T> comp) {
            if (comp.validateData(false, true)) {
                if (comp.getValue() != null) {
                    apply((IObjectProp<ICompElement, T>) prop, objs, comp.getValue());
                    initFromProp(prop, objs, comp);
                }
            } else // keep previous value
                comp.setValue(comp.getValue());
            comp.selectAll(); // reselect when done if we didn't lose focus
        }
        
        protected void apply(IObjectProp<ICompElement, T> prop, Collection<? extends ICompElement> objs,
                T val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
    }

    /**
     * Connection between a named object property of a CompElement and a button that
     * selects that object.
     * 
     */
    public static class SelectNamedPropConnection extends ASinglePropConnection<HTMLBtn> {
        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public SelectNamedPropConnection(Object prop, HTMLBtn control) {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                HTMLBtn comp) {
            // button can only set the selection
        }

        @Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                HTMLBtn comp) {
            Object val = Composite.getProperty(prop, objs);
            comp.setText("");
            comp.setVisible(false);
            if (val instanceof INamed) {
                INamed named = (INamed) val;
                comp.setText(named.getName());
                comp.setVisible(true);
                comp.addActionListener(new SelectNamedAction(named));
            }
        }

        private static class SelectNamedAction extends AMerlinOp implements ActionListener {
            private static INamed d_named;

            public SelectNamedAction(INamed named) {
                d_named = named;
            }

            @Override public void actionPerformed(ActionEvent e) {
                UIHook.run(UIHook.getComponent(e), "SelectNamedAction", this, 0);
            }

            @Override public void run(MerlinApp app, MerlinData md) {
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("Select Object"));
                    Undo.insertUndoEntry_restoreSelection(md);
                    md.selection.set(d_named);
                    Undo.end(md);
                }
            }
        }
    }

    /**
     * Connection between a property of a CompElement and a text input field.
     * 
     */
    public static class TextPropConnection extends ASinglePropConnection<guiTextField> {
        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public TextPropConnection(Object prop, guiTextField control) {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                guiTextField comp) {
            Object val = Composite.getProperty(prop, objs);
            if (val instanceof String) {
                String s = (String) val;
                comp.setValue(s);
                comp.setCaretPosition(0);
            } else {
                comp.setText("");
            }
            comp.setModified(false); // set by setText()
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                guiTextField comp) {
            if (!comp.getText().isEmpty() && comp.isModified() && comp.validateData(false, true)) {
                MerlinData md = MerlinApp.getApp().getData();
                assert md != null;
                setProp(prop, objs, comp.getValue());
                comp.setModified(false);
            }
            comp.selectAll(); // reselect when done if we didn't lose focus
        }

        /**
         * Set the property value to newText
         * 
         * @param newText the new property value
         */
        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
            MerlinData md = MerlinApp.getApp().getData();
            Undo.begin(Intl.intl("Set Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            Composite.setProperty(prop, newText, objs);
            Undo.end(md);
        }

    }

    /**
     * Tag connection class supports updating tag values in the UI
     * 
     */
    private static class TagsPropConnection extends ASinglePropConnection<StrTagsField> {
        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        @SuppressWarnings("synthetic-access")
        public TagsPropConnection(Object prop, StrTagsField control) {
            super(new DefProp<>(prop), control);
            KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            control.getInputMap().remove(enter);
            control.addValueCommitListener((evt) -> super.onControlChanged());
        }

        @SuppressWarnings("unchecked")
        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                StrTagsField comp) {
            Set<String> tagStrings = (Set<String>) comp.getValue();
            Undo.begin(Intl.intl("Set Tags"));
            MerlinData md = MerlinApp.getApp().getData();

            Set<Tag> tagsToAssign = TagsUtil.getOrCreateTags(tagStrings, md);
            IObjectProp<ICompElement, Set<Tag>> typedProp = (IObjectProp<ICompElement, Set<Tag>>) prop;
            typedProp.set(md, objs, tagsToAssign);
            Undo.end(md);
        }

        @SuppressWarnings("unchecked")
        @Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                StrTagsField comp) {
            Object val = ((IObjectProp<ICompElement, Set<Tag>>) prop).get(MerlinApp.getApp().getData(),
                    objs);
            if (val instanceof Set<?>) {
                Set<Tag> tagSet = (Set<Tag>) val;
                comp.setTypedValue(TagsUtil.tagsAsStrings(tagSet));
            } else
                comp.setValue(null);
            comp.setModified(false);
        }
    }

    /**
     * Connect prop value to a dist editor
     */
    public static class DistributionConn<T> extends ASinglePropConnection<AValEditor<IUrn<T>>> {
        private final String setPropMsg;

        public DistributionConn(Object prop, AValEditor<IUrn<T>> comp, String setPropMsg) {
            super(prop, comp);
            this.setPropMsg = setPropMsg;
            comp.addValueListener((e) -> onControlChanged());
        }

        @SuppressWarnings("unchecked")
        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                AValEditor<IUrn<T>> comp) {
            IUrn<?> dist = comp.getValue();
            setPropRecursive(setPropMsg, (IObjectProp<ICompElement, IUrn<?>>) prop, objs, dist);

        }

        @SuppressWarnings("unchecked")
        @Override public void initFromProp(Object prop,
                Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> comp) {
            Object val = ((IObjectProp<ICompElement, IUrn<T>>) prop).get(MerlinApp.getApp().getData(),
                    objs);
            if (val instanceof IUrn<?>)
                comp.setValue((IUrn<T>) val);
            else
                comp.setValue(null);
            comp.setModified(false);
        }
    }

    /**
     * Boolean single property connection. This connection updates the bound property when
     * the checkbox changes state... it does not use focus or keyboard connections.
     * 
     */
    public static class BoolPropConnection extends ASinglePropConnection<guiMultiStateCheckBox> {
        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public BoolPropConnection(IObjectProp<ICompElement, Boolean> prop,
                guiMultiStateCheckBox control) {
            this(prop, control, false);
        }

        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public BoolPropConnection(IObjectProp<ICompElement, Boolean> prop,
                guiMultiStateCheckBox control, boolean delayResponse) {
            super(prop, control);
            if (delayResponse)
                control.addItemListener((e) -> SwingUtilities.invokeLater(() -> onControlChanged()));
            else
                control.addItemListener(this);
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                guiMultiStateCheckBox comp) {
            // state 2 is the mixed state set for non-uniform values
            if (comp.getState() != 2) {
                Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
                apply((IObjectProp<ICompElement, Boolean>) prop, objs, newval);
            }
        }
        
        /**
         * Apply a possibly transformed value to the property.
         * 
         * @param prop
         * @param objs
         * @param val the value to apply... defaults to result of the check box
         */
        public void apply(IObjectProp<ICompElement, Boolean> prop,
                Collection<? extends ICompElement> objs, Boolean val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }

        @Override public void initFromProp(Object prop,
                Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
            Object val = ((IObjectProp<ICompElement, Boolean>) prop).get(MerlinApp.getApp().getData(),
                    objs);
            if (val instanceof Boolean) {
                comp.setMode(0);
                Boolean b = (Boolean) val;
                if (b)
                    comp.setSelected(true);
                else
                    comp.setSelected(false);
            } else {
                comp.setMode(1);
                comp.setState(2);
                ItemEvent evt = new ItemEvent(comp.getModel(), 2000,
                        comp.getModel(), ItemEvent.DESELECTED);
                for (ItemListener il : comp.getItemListeners())
                    il.itemStateChanged(evt);
            }
            comp.setModified(false);
        }
    }

    /**
     * Set property on all objects and children recursively.
     * 
     * @param <PropT> the type of the property being set
     * @param prop the property to update
     * @param objs the root objects to update recursively
     * @param newVal the value to set
     */
    public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName,
            IObjectProp<ObjT, PropT> prop, Collection<? extends ObjT> objs, PropT newVal) {
        Function<MerlinData, Optional<Nullable<PropT>>> getVal = md -> Optional
                .of(Nullable.of(newVal));
        setComputedPropRecursive(actionName, prop, objs, getVal);
    }

    /**
     * Set property on all objects and children recursively. The value to set is computed
     * inside of the undo transaction.
     * 
     * @param <PropT> the type of the property being set
     * @param prop the property to update
     * @param objs the root objects to update recursively
     * @param getNewVal a function to compute the new value; an empty result cancels the
     *        change.
     */
    public static <ObjT extends ICompElement, PropT> void setComputedPropRecursive(
            String actionName, IObjectProp<ObjT, PropT> prop, Collection<? extends ObjT> objs,
            Function<MerlinData, Optional<Nullable<PropT>>> getNewVal) {
        MerlinData md = MerlinApp.getApp().getData();
        Undo.begin(actionName);
        boolean committed = false;
        try {
            Optional<Nullable<PropT>> val = getNewVal.apply(md);
            if (val.isEmpty())
                return;
            prop.set(md, objs, val.get().val);
            committed = true;
        } finally {
            Undo.end(md, committed);
        }
    }

    @SuppressWarnings("unchecked")
    public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName,
            Object prop, Collection<? extends ObjT> objs, PropT newVal) {
        setPropRecursive(actionName, (IObjectProp<ObjT, PropT>) prop, objs, newVal);
    }

    public static void runCommitOp(Class invokingClass, String methodName, boolean isModified,
            Semaphore optLock, BiConsumer<MerlinApp, MerlinData> task) {
        if (!isModified)
            return;
        SemaphoreLock.whileHeld(optLock, () -> {
            MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                try (MerlinData.WriteLock wlock = md.lockWrite()) {
                    task.accept(app, md);
                }
            });
            UIHook.run(MerlinApp.getApp().getActiveFrame(),
                    String.format("%s.%s", invokingClass.getName(), methodName), op, 20);
        });
    }

    public static class ScenarioOverridePropConn extends APropConnection<ScenarioSetupEditor> {
        private final ScenarioRoot d_wrappedComp;

        public ScenarioOverridePropConn(ScenarioRoot scenarios, ScenarioSetupEditor comp) {
            super(comp, true);
            d_wrappedComp = scenarios;
            comp.addValueListener((e) -> onControlChanged());
        }

        @Override protected void forceCommit() {
            if (!d_wrappedComp.getActive().isDefault())
                ScenarioUtil.applyScenarioOverrideState(MerlinApp.getAppData(),
                        d_wrappedComp.getActive(), getObjs(),
                        (MixedOverrideState) d_control.getValue());
            setModified(d_control, false);
        }

        @Override protected void initFromProp() {
            runWhileLocked(() -> {
                MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(
                        d_wrappedComp.getActive(), getObjs());
                d_control.updateAvailable();
                d_control.setValue(state);
                d_control.setModified(false);
            });
        }

        @Override public void update(Events events) {
            super.update(events);
            d_control.setEnabled(!d_wrappedComp.getActive().isDefault());
        }
    }

    /**
     * Base class for property editor panel requiring holding of all listeners until the
     * panel is destroyed.
     */
    public static class EditorPanel extends guiPanel implements IPropConnection {

        private static final long serialVersionUID = 475979557780107511L;

        private List<IPropConnection> d_conns = new LinkedList<>();
        private Collection<ICompElement> d_objs = Collections.EMPTY_LIST;

        @Override public void setVisible(boolean visible) {
            super.setVisible(visible);
            // keep the parent's separator in step with this panel's visibility
            Container parent = getParent();
            if (parent instanceof APropEditPanel)
                ((APropEditPanel) parent).setPriorSeparatorVisible(this, visible);
        }

        @Override public void update(Events events) {
            for (IPropConnection conn : d_conns)
                conn.update(events);
        }

        @Override public void commit() {
            for (IPropConnection conn : d_conns)
                conn.commit();
        }

        protected void addConnection(IPropConnection conn) {
            d_conns.add(conn);
        }

        @Override public void bind(Collection<ICompElement> objs) {
            d_objs = objs;
            for (IPropConnection conn : d_conns)
                conn.bind(objs);
        }

        @Override public void release() {
            for (IPropConnection conn : d_conns)
                conn.release();
            d_objs = Collections.EMPTY_LIST;
        }

        public Collection<ICompElement> getObjects() {
            return d_objs;
        }
    }

    /**
     * Scenario override as a label generator.
     */
    public static class LabelGenerator implements IScenarioLabelGenerator {
        private final MerlinData d_md;

        public LabelGenerator(MerlinData md) {
            d_md = md;
        }

        @Override public Collection<? extends ICompElement> getSelection() {
            return d_md.selection.getSelected(ICompElement.class);
        }

        @Override public Boolean getState(Collection<Object> props) {
            if (props == null)
                return false;
            Set<ICompElement> selected = d_md.selection.getSelected(ICompElement.class);
            MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(
                    d_md.scenarios.getActive(), selected);
            if (ScenarioUtil.isMixedOverrides(state, props))
                return null;
            return ScenarioUtil.isLabelActiveOverride(d_md, selected, props);
        }

        @Override public void applyOverride(Collection<? extends IDisplayProp<?>> props,
                boolean setCustomized) {
            if (props == null)
                return;
            Collection<? extends ICompElement> sel = getSelection();
            MixedOverrideState state = ScenarioUtil
                    .getScenarioOverrideState(d_md.scenarios.getActive(), sel);

            // remove all involved props from the state
            state.mixed().removeAll(props);
            if (setCustomized)
                state.overrides().addAll(props);
            else
                state.overrides().removeAll(props);
            ScenarioUtil.applyScenarioOverrideState(d_md, d_md.scenarios.getActive(), sel, state);
        }

    }

    public static ILabelGenerator getSelectionOverrideCallback() {
        return new LabelGenerator(MerlinApp.getAppData());
    }

    public static WrappedComp<guiLabel> lblOverride(EditorPanel pnl, IDisplayProp<?> prop) {
        return getSelectionOverrideCallback().lbl(prop);
    }

    public static WrappedComp<guiLabel> lblOverride(EditorPanel pnl, String text, String tooltip,
            Object prop) {
        return getSelectionOverrideCallback().lbl(prop, text, tooltip);
    }

    public static WrappedComp<guiLabel> lblOverride(EditorPanel pnl, String text, String tooltip,
            Set<Object> props) {
        return getSelectionOverrideCallback().lbl(text, tooltip, props);
    }

    public static WrappedComp<guiMultiStateCheckBox> checkBoxOverride(EditorPanel pnl,
            IDisplayProp<?> prop, boolean asPropLabel) {
        return getSelectionOverrideCallback().checkbox(prop, asPropLabel);
    }

    public static WrappedComp<guiMultiStateCheckBox> checkBoxOverride(String text, String tooltip,
            IDisplayProp<?> prop) {
        return getSelectionOverrideCallback().checkbox(prop, text, tooltip);
    }

    public static <T> WrappedComp<guiComboBox<T>> comboBoxOverride(EditorPanel pnl,
            Function<T, Pair<String, String>> formatter, Collection<T> items,
            ILabelGenerator labels, Object prop) {
        return labels.combo(formatter, items, Set.of(prop));
    }

    public static boolean isActiveScenarioOverride(EditorPanel pnl, Set<Object> props) {
        return ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), pnl.getObjects(), props);
    }

    public static boolean isActiveScenarioOverride(EditorPanel pnl, Object prop) {
        return isActiveScenarioOverride(pnl, Set.of(prop));
    }
}
