package merlin;

import static merlin.Intl.intl;

import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.vecmath.Point3d;

import common.data.ClientAwareness;
import inferno.sim.KnownFuncs;
import merlin.actions.RenameAction;
import merlin.actions.RunInferno;
import merlin.data.ActionProps;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.SequentialNameGen;
import merlin.data.SimParams;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.PredefOccArea;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressConnectorState;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.treeview.TVEntryPoint;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.PointInAABoxTest;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class EntryPointFactory {

    /**
     * Slots of an EntryPoint. get(Class) resolves each slot through findFunc: the TV_ slots go
     * into the TVEntryPoint and the others straight into the EntryPoint constructor.
     * GetNameFormatRules has no entry in s_defaults, so findFunc returns null for it when neither
     * the class nor any supertype registers one; INamed, Tag and Scenario are the registrations
     * shown.
     */
    private enum FuncType{
        GetDeletionErr,
        GetConflict,
        Delete,
		// type info
        IsAutoDeleteGroup,
        IsDelUndoable,
        DomainRequiredType,
        IsVisible, SetVisible,
        GetCompositeRoot,
        GetNameGenerator,
        GetUniqueNameGroup,
        IsIndexed, IsMovable,
        ShowBounds,
        TypeString,
        CategoryName,
        GetNameFormatRules,
        CanShowInReferencingLists,
        GetErrorGens,
        TV_GetName, TV_SetName, TV_CanRename, TV_GetIcon, TV_GetBaseFont,
        TV_IsVisible, TV_IsEnabled, TV_GetForcedAutoexpand,
        TV_IsLeaf, TV_GetChildren, TV_GetParent
    }

    /**
     * Cache of assembled entry points, one per class passed to get(Class). It is written only
     * inside the synchronized get(Class), and once a class is here its slots are fixed, so a
     * registration made after its first lookup never reaches it.
     */
    private static final Map<Class<?>, EntryPoint> s_entryPoints = new LinkedHashMap<>();
    /**
     * Registry of entry-point functions keyed by (class, function type). Insertion order is kept
     * so the final loop of the static block visits classes in the order they were registered.
     * The key pairs a class with a slot, so a class holds at most one function per FuncType.
     * Putting a second one for the same pair replaces the first.
     */
    private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();
    /**
     * Fallback function for each slot, read by findFunc when no registration exists on the class
     * or on any supertype. It holds raw Func values because one default serves objects of every
     * type.
     */
    private static final Map<FuncType, EntryPoint.Func> s_defaults = new HashMap<>();

/////////////////////////////////////////////////////////////////////////
// Icons
/////////////////////////////////////////////////////////////////////////

    // Common Icons

    public static final Icon mgrIcon = guiUtil.loadMerlinIcon("manager8.png");
    // Occupant Icons
    public static final Icon occupantIcon = guiUtil.loadMerlinIcon("occupant16.png", 16);
    /**
     * Icons are loaded while the class initializes. That happens before the static block below,
     * which registers them, because static field initializers and static blocks run in textual
     * order.
     */
    public static final Icon occupantGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
    public static final Icon occupantProfileIcon = guiUtil.loadMerlinIcon("occ_profile16.png", 16);
    public static final Icon changeOccProfilePropIcon = guiUtil.loadMerlinIcon("change_profile_prop16.png", 16);
    public static final Icon revertOccProfilePropIcon = guiUtil.loadMerlinIcon("reset_profile_prop16.png", 16);
    public static final Icon changeTagsIcon = guiUtil.loadMerlinIcon("tag16.png", 16);
    public static final Icon lookAtIcon = guiUtil.loadMerlinIcon("lookat16.png", 16);
    public static final Icon lookAheadIcon = guiUtil.loadMerlinIcon("lookahead16.png", 16);
    public static final Icon vehicleGroupIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
    public static final Icon assistedEvacTeamGroupIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
    public static final Icon vehicleIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
    public static final Icon assistedEvacTeamIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
    public static final Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
    public static final Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
    public static final Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
    // Egress Icons
    public static final Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
    public static final Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
    public static final Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
    public static final Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
    public static final Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
    public static final Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
    public static final Icon removeOccIcon = guiUtil.loadMerlinIcon("remove_occ16.png", 16);
    public static final Icon resumePriorIcon = guiUtil.loadMerlinIcon("return16.png", 16);
    public static final Icon refugeRoomIcon = guiUtil.loadMerlinIcon("refugeRoom16.png", 16);
    public static final Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
    public static final Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
    public static final Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
    public static final Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
    public static final Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
    // Behavior Icons
    public static final Icon blankIcon = null;


    public static final Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
    public static final Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
    public static final Icon attractorIcon = guiUtil.loadMerlinIcon("attractor16.png", 16);
    /**
     * getManagerIcon reads mgrIcon, which is already set because it is declared above; a manager
     * icon declared above its base icon or above mgrIcon would see null and come out null or
     * undecorated.
     */
    public static final Icon attractorGroupIcon = getManagerIcon(attractorIcon);
    public static final Icon abandonOccTargetsIcon = guiUtil.loadMerlinIcon("abandon_occloc16.png", 16);
    public static final Icon occTargetIcon = guiUtil.loadMerlinIcon("occloc16.png", 16);
    /**
     * Several action icons are aliases of icons already loaded, so each pair shares one Icon
     * instance.
     */
    public static final Icon gotoOccTargetIcon = occTargetIcon;
    public static final Icon gotoOccIcon = occupantIcon;
    public static final Icon gotoCurrentAttractorIcon = attractorIcon;
    public static final Icon occTargetGroupIcon = getManagerIcon(occTargetIcon);
    public static final Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
    public static final Icon waitUntilEndIcon = waitIcon;
    public static final Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);
    public static final Icon measurementRegionGroupIcon = guiUtil.loadMerlinIcon("measure-area16.png", 16);
    public static final Icon measurementRegionIcon = guiUtil.loadMerlinIcon("measure-area-obj16.png", 16);
    public static final Icon occupantSourceGroupIcon = guiUtil.loadMerlinIcon("occ_source_group16.png", 16);
    public static final Icon occupantSourceIcon = guiUtil.loadMerlinIcon("occ_source16.png", 16);
    public static final Icon assistIcon = guiUtil.loadMerlinIcon("assist16.png", 16);
    public static final Icon waitForAssistanceIcon = guiUtil.loadMerlinIcon("waitForAssistance16.png", 16);
    public static final Icon detachIcon = guiUtil.loadMerlinIcon("detach16.png", 16);
    public static final Icon joinGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
    public static final Icon leaveGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
    public static final Icon queueIcon = guiUtil.loadMerlinIcon("queue16.png", 16);
    public static final Icon queueGroupIcon = guiUtil.loadMerlinIcon("queue16.png", 16);
    public static final Icon queuePathIcon = guiUtil.loadMerlinIcon("path16.png", 16);
    public static final Icon queueServiceIcon = guiUtil.loadMerlinIcon("service16.png", 16);
    public static final Icon queuePathNodeIcon = guiUtil.loadMerlinIcon("Node16.png", 16);
    public static final Icon blockageIcon = guiUtil.loadMerlinIcon("blockage.png");
    public static final Icon blockageGroupIcon = getManagerIcon(blockageIcon);
    public static final Icon createAttractorIcon = guiUtil.loadMerlinIcon("createattractor16.png", 16);
    public static final Icon destroyAtttractorIcon = guiUtil.loadMerlinIcon("destroyattractor16.png", 16);
    public static final Icon scenariosIcon = guiUtil.loadMerlinIcon("composite16_4.png", 16);

    /**
     * Tree fonts. s_plain is the default base font, and the bold and italic variants mark the
     * active floor, the active floor's working geometry group, an elevator's discharge room and
     * the default scenario.
     */
    private final static Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
    private final static Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
    private final static Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
    /**
     * Used when a floor is both the active floor and that floor's working geometry group.
     */
    private final static Font s_italicBold = s_italic.deriveFont(Font.BOLD);

    /**
     * Object source per class, filled lazily by objSourceFromRoot. It is a blank final that gets
     * its value partway through the static block, so every registerErrors and registerBasicErrors
     * call must come after that assignment; an earlier call would dereference null.
     */
    private static final Map<Class, ErrorAnalysis.IObjectSource> s_objSources;

/////////////////////////////////////////////////////////////////////////
// Default Entry Points
/////////////////////////////////////////////////////////////////////////


    static {
        // Defaults answer for any class that registers nothing. There is no deletion error and no
        // conflict, Delete does nothing and returns false, objects are visible, movable and not
        // indexed, the type string is derived from the category name, and in the tree an object is
        // a plain-font, visible, enabled leaf with no name, icon, children or parent.
        registerDefault( FuncType.GetDeletionErr,			new ConstantGetter<>( null ));
        registerDefault( FuncType.GetConflict,				new ConstantGetter<>( null ));
        // Delete is an Action with an extra argument; the default ignores the object and the
        // argument and reports false.
        registerDefault( FuncType.Delete,					new NullAction<>( false ));
        registerDefault( FuncType.IsAutoDeleteGroup,		new ConstantGetter<>( false ));
        // always is only a typed wrapper around ConstantGetter, so this has the same effect as new
        // ConstantGetter<>(true).
        registerDefault( FuncType.IsDelUndoable,			always(true));
        registerDefault( FuncType.DomainRequiredType,		always(null));
        registerDefault( FuncType.IsVisible,				new ConstantGetter<>( true ));
        registerDefault( FuncType.SetVisible,				new NullSetter<>());
        // GetCompositeRoot is a Supplier that receives only the MerlinData and not the object, so
        // a class's root can depend on the model but never on the individual instance.
        registerDefault( FuncType.GetCompositeRoot,			new ConstantSupplier<>( null ));
        registerDefault( FuncType.GetNameGenerator,			new ConstantGetter<>( null ));
        registerDefault( FuncType.GetUniqueNameGroup,		new ConstantGetter<>( null ));
        registerDefault( FuncType.IsIndexed,				new ConstantGetter<>( false ));
        registerDefault( FuncType.IsMovable,				new ConstantGetter<>( true ));
        registerDefault( FuncType.ShowBounds,				new ConstantGetter<>( true ));
        // The default type string is computed on each call rather than stored. For example,
        // GeomComposite registers CategoryName but no TypeString, so a geometry group under the
        // scene geometry reports "Geometry_Group" (untranslated text).
        registerDefault( FuncType.TypeString,				new EntryPoint.Getter<>()
        {
            @Override
            public String get(MerlinData md, Object obj) {
                // Looks up the entry point of the object's runtime class so that a CategoryName
                // override on that class or a supertype is used, then turns spaces and slashes
                // into underscores through makeValidType.
                return makeValidType(EntryPointFactory.get( obj).getCategoryName( md, obj));
            }
        });
        registerDefault( FuncType.CategoryName,				new ConstantGetter<>( ""));
        registerDefault( FuncType.CanShowInReferencingLists,always(true));
        // The raw empty list is returned unchanged each time; registerErrors replaces it for every
        // class it is called on.
        registerDefault( FuncType.GetErrorGens,				new ConstantGetter<>( Collections.EMPTY_LIST));

        registerDefault( FuncType.TV_GetName,				new ConstantGetter<>( "" ));
        registerDefault( FuncType.TV_SetName,				new NullSetter<>());
        registerDefault( FuncType.TV_CanRename,				new ConstantGetter<>( false ));
        // The constant async getter returns its value at once and never calls whenReady, so
        // objects without an icon registration show no icon.
        registerDefault( FuncType.TV_GetIcon,				new ConstantAsyncGetter<>( null ));
        registerDefault( FuncType.TV_GetBaseFont,			new ConstantGetter<>( s_plain ));
        registerDefault( FuncType.TV_IsVisible,				new ConstantGetter<>( true ));
        registerDefault( FuncType.TV_IsEnabled,				new ConstantGetter<>( true ));
        registerDefault( FuncType.TV_GetForcedAutoexpand,	new ConstantGetter<>( false ));
        registerDefault( FuncType.TV_IsLeaf,				new ConstantGetter<>( true ));
        registerDefault( FuncType.TV_GetChildren,			new ConstantGetter<>( Collections.emptyList()));
        registerDefault( FuncType.TV_GetParent,				new ConstantGetter<>( null ));


        // Children of the MerlinData root are returned in exactly this list order, one entry per
        // top-level container. A container left out of this list is not returned as a child of the
        // root.
        register( MerlinData.class,	FuncType.TV_GetChildren, (md,obj) -> Arrays.asList(
                md.cameras,
                md.tags,
                md.sceneGeom,
                md.profiles,
                md.vehicleShapes,
                md.assistedEvacTeams,
                md.behaviors,
                md.queues,
                md.occSources,
                md.agents,
                md.occGroups,
                md.occGroupTypes,
                md.occTargets,
                md.attractorsRoot,
                md.elevators,
                md.regions,
                md.blockages,
                md.floors ));


/////////////////////////////////////////////////////////////////////////
// INamed and IMerlinObj objects
/////////////////////////////////////////////////////////////////////////

        s_objSources = Collections.synchronizedMap(new HashMap<>());


        // The name comes straight from INamed; any class that registers TV_GetName itself, or
        // inherits it from a closer supertype, takes precedence.
        register( INamed.class,				FuncType.TV_GetName,			new EntryPoint.Getter<>()
        {
            @Override
            public String get( MerlinData md, INamed obj) {
                return obj.getName();
            }
        });
        // Renames from the tree go through RenameAction.rename with a one-element list instead of
        // calling a setter on the object.
        register( INamed.class,				FuncType.TV_SetName,			new EntryPoint.Setter<INamed, String>()
        {
            @Override public void set(MerlinData md, INamed obj, String arg )
            {
                RenameAction.rename( md, null, Arrays.asList( obj), arg );
            }
        });
        // Whether the tree offers renaming is left to the object's own isSetNameSupported.
        register( INamed.class,				FuncType.TV_CanRename,			new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get( MerlinData md, INamed obj) {
                return obj.isSetNameSupported();
            }
        });
        // Accepts every string. Tag and Scenario register stricter predicates on their own
        // classes, and findFunc checks the exact class before any interface.
        register( INamed.class,				FuncType.GetNameFormatRules,	new EntryPoint.Getter<>()
        {
            @Override
            public Predicate<String> get( MerlinData md, INamed obj )
            {
                return Predicates.alwaysTrue();
            }
        });

        // These three read the object's own children and the model hierarchy's parent, so IsLeaf
        // is true exactly when getChildren returns an empty collection.
        register( IMerlinObj.class,			FuncType.TV_GetChildren,		(md,obj) -> obj.getChildren() );
        // The parent is looked up in md.hierarchy rather than asked of the object. A class that
        // registers TV_GetParent itself, such as AnimationDB or MaterialDB, bypasses this lookup.
        register( IMerlinObj.class,			FuncType.TV_GetParent,			(md,obj) -> md.hierarchy.getParent( obj ) );
        register( IMerlinObj.class,			FuncType.TV_IsLeaf,				(md,obj) -> obj.getChildren().isEmpty());


/////////////////////////////////////////////////////////////////////////
// Animation
/////////////////////////////////////////////////////////////////////////

        register( Animation.class,			FuncType.GetCompositeRoot,		md -> md.animations );
        // Animations share the one generator held on the model, so names continue one sequence
        // across the whole animation set.
        register( Animation.class,			FuncType.GetNameGenerator,		(md,obj) -> md.animNameGen );
        // Marks deleting an animation as not undoable; all other types keep the default of true
        // unless they register otherwise.
        register( Animation.class,			FuncType.IsDelUndoable,			always( false ) );
        registerType( Animation.class,		Intl.intl("Animation") );

        // Reports no parent whatever the hierarchy says, so AnimationDB behaves as a top of its
        // own tree.
        register( AnimationDB.class,		FuncType.TV_GetParent,			(md,obj) -> null );
        registerType( AnimationDB.class,	Intl.intl("Animation Database") );


/////////////////////////////////////////////////////////////////////////
// ActionProps
/////////////////////////////////////////////////////////////////////////

        register( ActionProps.class,		FuncType.TV_GetParent,			always( null ) );


/////////////////////////////////////////////////////////////////////////
// Occupant Profile
/////////////////////////////////////////////////////////////////////////

        register( OccProfile.class,			FuncType.GetCompositeRoot,		md -> md.profiles );
        register( OccProfile.class,			FuncType.GetNameGenerator,		(md,obj) -> md.profNameGen );
        // nameGroup keeps the function, not a snapshot, so each use of the group flattens
        // md.profiles again and sees profiles added or removed since registration.
        register( OccProfile.class,			FuncType.GetUniqueNameGroup,	nameGroup( md -> md.profiles.<OccProfile>flatten(OccProfile.class) ) );
        registerIcon( OccProfile.class,		occupantProfileIcon );
        registerType( OccProfile.class,		Intl.intl("Occupant Profile"), Intl.intl("Profile") );
        register( OccProfile.class,			FuncType.DomainRequiredType,	always(OccProfile.class) ); // everything that works with OccProfiles requires OccProfiles
        // Raw ConstantGetter; the Boolean is shared by every OccProfile.
        register( OccProfile.class,         FuncType.TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)));
        // The NO_CHANGE profile on md.profiles is checked first and returned directly when the
        // comparable equals it; any other profile goes through the standard search of the profile
        // root.
        register( OccProfile.class, FuncType.GetConflict, new EntryPoint.Getter<>()
        {
            @Override
            public OccProfile get( MerlinData md, OccProfile comparable )
            {
                if ( theUtil.equal( comparable, md.profiles.NO_CHANGE ))
                {
                    return md.profiles.NO_CHANGE;
                }
                // A new standard conflict getter is built on every call. It flattens the composite
                // root resolved for the comparable's class and returns the first member that
                // theUtil.equal matches.
                return EntryPointFactory.<OccProfile>getStandardConflictGetter(OccProfile.class).get( md, comparable );
            }
        });


        register( OccProfileComp.class,		FuncType.GetCompositeRoot,		md -> md.profiles );
        registerIcon( OccProfileComp.class,	occupantProfileIcon );
        registerType( OccProfileComp.class,	Intl.intl("Occupant Profile Group"), Intl.intl("Profile_Group") );


/////////////////////////////////////////////////////////////////////////
// VehicleShapes
/////////////////////////////////////////////////////////////////////////

        register( VehicleShape.class,		FuncType.GetCompositeRoot,		md -> md.vehicleShapes );
        register( VehicleShape.class,		FuncType.GetNameGenerator,		(md,obj) -> md.vehicleShapeNameGen );
        registerIcon( VehicleShape.class,	vehicleIcon );
        registerType( VehicleShape.class,	Intl.intl("Vehicle Shape"));
        register( VehicleShape.class,		FuncType.DomainRequiredType,	always(VehicleShape.class));
        register( VehicleShape.class,		FuncType. TV_GetForcedAutoexpand, new ConstantGetter( Boolean.valueOf(true)  ));
        // Standard conflict lookup: flattens md.vehicleShapes for VehicleShape members and returns
        // the first equal one, or null.
        register( VehicleShape.class, FuncType.GetConflict, getStandardConflictGetter( VehicleShape.class ));

        register( VehicleShapeComp.class,	FuncType.GetCompositeRoot, 		md -> md.vehicleShapes );
        registerIcon( VehicleShapeComp.class,vehicleGroupIcon );
        registerType( VehicleShapeComp.class,Intl.intl("Vehicle Shape Group") );


/////////////////////////////////////////////////////////////////////////
// Queues
/////////////////////////////////////////////////////////////////////////

        register( QueueObject.class,		FuncType.GetCompositeRoot,		md -> md.queues );
        register( QueueObject.class,		FuncType.GetNameGenerator,		(md,obj) -> md.queueObjectNameGen );
        registerIcon( QueueObject.class,	queueIcon );
        registerType( QueueObject.class,	Intl.intl("Queue") );
        // The dirty test is left to QueueObject.testValidateDirty, and generation calls the
        // queue's own validate with MODERATE as the level argument. Because the flag is true, the
        // generators of QueueObject's superclass are prepended.
        registerErrors( QueueObject.class,	true, Set.of(), (events) -> QueueObject.testValidateDirty( events ),
                (md,analysis,obj,errors) -> obj.validate( md, SimError.Level.MODERATE, errors ));
        register( QueueObject.class, FuncType.GetConflict, getStandardConflictGetter( QueueObject.class ));

        // Registered on the interface, so any queue element class with no closer registration
        // resolves its root to md.queues.
        register( IQueueElement.class,		FuncType.GetCompositeRoot,		md -> md.queues );
        register( IQueueElement.class,		FuncType.TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)  ));
        registerType( IQueueElement.class,	Intl.intl("Queue Element") );

        register( QueuePath.class,			FuncType.GetCompositeRoot,		md -> md.queues );
        register( QueuePath.class,			FuncType.GetNameGenerator,		(md,obj) -> md.queuePathNameGen );
        registerIcon( QueuePath.class,		queuePathIcon );
        registerType( QueuePath.class,		Intl.intl("Queue Path"), Intl.intl("Path") );

        registerIcon( QueuePathNode.class,	queuePathNodeIcon );
        registerType( QueuePathNode.class,	Intl.intl("Queue Path Node"), Intl.intl("Node") );
        // QueuePathNode reports itself as indexed, whereas the default is false.
        register( QueuePathNode.class,		FuncType.IsIndexed,				new ConstantGetter( Boolean.valueOf(true)  ));
        // Basic errors use a dirty predicate that returns false for every event set, and the check
        // only reports nodes that have no room.
        registerBasicErrors( QueuePathNode.class, false, Set.of(), (md,analysis,obj) -> checkQueuePathNode( md, analysis, obj ));

        register( QueueService.class,		FuncType.GetNameGenerator,		(md,obj) -> md.queueServiceNameGen );
        registerIcon( QueueService.class,	queueServiceIcon );
        registerType( QueueService.class,	Intl.intl("Queue Service"), Intl.intl("Service") );
        registerBasicErrors(QueueService.class, false, Set.of(), (md,analysis,obj) -> checkQueueService( md, analysis, obj ));


        register( QueueObjectComp.class,	FuncType.GetCompositeRoot,		md -> md.queues );
        register( QueueObjectComp.class,	FuncType.GetNameGenerator,		(md,obj) -> md.queueObjectNameGen );
        registerIcon( QueueObjectComp.class,queueGroupIcon );
        registerType( QueueObjectComp.class, Intl.intl("Queue Group") );


/////////////////////////////////////////////////////////////////////////
// Occ Targets
/////////////////////////////////////////////////////////////////////////

        register( OccTargetComp.class,		FuncType.GetCompositeRoot,		md -> md.occTargets );
        register( OccTargetComp.class,		FuncType.GetNameGenerator,		(md,obj) -> md.occTargetsNameGen );
        registerIcon( OccTargetComp.class,	occTargetGroupIcon );
        registerType( OccTargetComp.class,	Intl.intl("Occupant Target Group"), Intl.intl("Occ_Target_Group") );

        register( OccTarget.class,			FuncType.GetCompositeRoot,		md -> md.occTargets );
        register( OccTarget.class,			FuncType.GetNameGenerator,		(md,obj) -> md.occTargetsNameGen );
        registerIcon( OccTarget.class,		occTargetIcon );
        registerType( OccTarget.class,		Intl.intl("Occupant Target"), Intl.intl("Occ_Target") );
        register( OccTarget.class, FuncType.GetConflict, getStandardConflictGetter( OccTarget.class ));
        registerBasicErrors( OccTarget.class, false, Set.of(), (md,analysis,obj) -> checkOccTarget( md, analysis, obj ));


/////////////////////////////////////////////////////////////////////////
// Attractors
/////////////////////////////////////////////////////////////////////////

        register( AttractorRootComp.class,	FuncType.GetCompositeRoot,		md -> md.attractorsRoot );
        register( AttractorRootComp.class,	FuncType.GetNameGenerator,		(md,obj) -> md.attractorsNameGen );
        registerIcon( AttractorRootComp.class,attractorGroupIcon );
        registerType( AttractorRootComp.class, Intl.intl("Triggers"));

        register( AttractorComp.class,		FuncType.GetCompositeRoot,		md -> md.attractorsRoot );
        register( AttractorComp.class,		FuncType.GetNameGenerator,		(md,obj) -> md.attractorsNameGen );
        registerIcon( AttractorComp.class,	attractorGroupIcon );
        registerType( AttractorComp.class,	Intl.intl("Trigger Group"));
        // Blocks deletion of the placed-triggers group itself. For any other trigger group, each
        // child's testDelete is run in child order and the first exception thrown is returned;
        // null means every child allowed deletion.
        register( AttractorComp.class, FuncType.GetDeletionErr, new EntryPoint.Getter<>()
        {
            @Override
            public Exception get( MerlinData md, AttractorComp obj )
            {
                // Identity check against the model's own placed-triggers group; another group with
                // equal content is not blocked by this test.
                if ( obj == md.attractors )
                {
                    return new Exception(Intl.intl("Cannot delete Placed Triggers group."));
                }
                for ( Object child : obj.getChildren() )
                {
                    // Each child is checked through the entry point of its own runtime class, so
                    // nested groups apply this same rule recursively and leaf triggers use their
                    // own GetDeletionErr.
                    EntryPoint ep = EntryPointFactory.get( child );
                    try
                    {
                        ep.testDelete( md, child );
                    }
                    catch ( Exception e )
                    {
                        return e;
                    }
                }
                return null;
            }
        });

        register( AttractorTemplateComp.class,		FuncType.GetCompositeRoot,		md -> md.attractorsRoot );
        register( AttractorTemplateComp.class,		FuncType.GetNameGenerator,		(md,obj) -> md.attractorsNameGen );
        registerIcon( AttractorTemplateComp.class,	attractorGroupIcon );
        registerType( AttractorTemplateComp.class,	Intl.intl("Trigger Template Group"));
        // Same pattern as the trigger group check above, but the protected group is
        // md.attractorTemplates.
        register( AttractorTemplateComp.class, FuncType.GetDeletionErr, new EntryPoint.Getter<>()
        {
            @Override
            public Exception get( MerlinData md, AttractorTemplateComp obj )
            {
                if ( obj == md.attractorTemplates )
                {
                    return new Exception(Intl.intl("Cannot delete Trigger Templates group."));
                }
                for ( Object child : obj.getChildren() )
                {
                    EntryPoint ep = EntryPointFactory.get( child );
                    try
                    {
                        ep.testDelete( md, child );
                    }
                    catch ( Exception e )
                    {
                        return e;
                    }
                }
                return null;
            }
        });


        register( Attractor.class,			FuncType.GetCompositeRoot,		md -> md.attractorsRoot );
        register( Attractor.class,			FuncType.GetNameGenerator,		(md,obj) -> md.attractorsNameGen );
        registerIcon( Attractor.class,		attractorIcon );
        registerType( Attractor.class,		Intl.intl("Trigger"));
        register( Attractor.class, FuncType.GetConflict, getStandardConflictGetter( Attractor.class ));
        // Triggers register false for ShowBounds; every class without an override gets the default
        // of true.
        register( Attractor.class, FuncType.ShowBounds, new ConstantGetter( Boolean.valueOf(false) ));
        // Enabled triggers are checked for a missing room and an empty room list; see
        // checkAttractor.
        registerBasicErrors( Attractor.class, false, Set.of(), (md,analysis,obj) -> checkAttractor( md, analysis, obj ));


/////////////////////////////////////////////////////////////////////////
// Assisted Evac Teams
/////////////////////////////////////////////////////////////////////////

        register( AssistedEvacTeam.class,		FuncType.GetCompositeRoot,		md -> md.assistedEvacTeams );
        register( AssistedEvacTeam.class,		FuncType.GetNameGenerator,		(md,obj) -> md.assistedEvacTeamNameGen );
        registerIcon( AssistedEvacTeam.class,	assistedEvacTeamIcon );
        registerType( AssistedEvacTeam.class,	Intl.intl("Assisted Evac Team"));
        register( AssistedEvacTeam.class,		FuncType.DomainRequiredType,	always(AssistedEvacTeam.class) );
        register( AssistedEvacTeam.class,	    FuncType. TV_GetForcedAutoexpand, new ConstantGetter( Boolean.valueOf(true)  ));
        register( AssistedEvacTeam.class, FuncType.GetConflict, getStandardConflictGetter( AssistedEvacTeam.class ));

        register( AssistedEvacTeamComp.class,	FuncType.GetCompositeRoot,		md -> md.assistedEvacTeams );
        register( AssistedEvacTeamComp.class,	FuncType.GetNameGenerator,		(md,obj) -> md.assistedEvacTeamNameGen );
        registerIcon( AssistedEvacTeamComp.class,assistedEvacTeamGroupIcon );
        registerType( AssistedEvacTeamComp.class, Intl.intl("Assisted Evac Team Group") );


/////////////////////////////////////////////////////////////////////////
// ICompElement/Composite objects
/////////////////////////////////////////////////////////////////////////

        register( ICompElement.class,		FuncType.GetCompositeRoot,		md -> md.floors );
        // One SequentialNameGen is created here and the same instance is returned for every
        // ICompElement that has no closer registration.
        register( ICompElement.class,		FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "Geom", 2 ) ));
        // Deletes by removing the element from its parent in md.hierarchy. When the parent is
        // missing or is not a Composite, instanceof fails and false is returned with nothing
        // changed.
        register( ICompElement.class,		FuncType.Delete,				new EntryPoint.Action<>()
        {
            @Override
            public Boolean perform( MerlinData md, ICompElement obj, Object arg )
            {
                Object parentObj = md.hierarchy.getParent( obj );
                if ( !( parentObj instanceof Composite ))
                {
                    return false;
                }
                Composite parent = (Composite) parentObj;
                // The result is whatever Composite.remove reports for this element.
                return parent.remove( obj );
            }
        });
        // The stored VISIBILITY flag counts only when it is a Boolean, and otherwise defaults to
        // true. Even a visible element is hidden when md.displayFilter.filter returns true for it.
        register( ICompElement.class,		FuncType.IsVisible,				new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get( MerlinData md, ICompElement obj )
            {
                Object value = obj.getProperty( MerlinData.VISIBILITY );
                // An absent or non-Boolean property reads as visible, for example on an element
                // whose flag was never set.
                boolean basevis = value instanceof Boolean ? (Boolean) value : true;

                return basevis
                        && !md.displayFilter.filter( obj );
            }
        });
        // Same fallback rule as visibility: an absent or non-Boolean ENABLED property reads as
        // enabled.
        register( ICompElement.class,		FuncType.TV_IsEnabled,			new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get(MerlinData md, ICompElement obj) {
                Object val = obj.getProperty( MerlinData.ENABLED );
                return val instanceof Boolean ? (Boolean) val : true;
            }
        });
        // Writes only the stored flag. IsVisible still ANDs the display filter, so setting true
        // does not guarantee that IsVisible reports true.
        register( ICompElement.class,		FuncType.SetVisible,			new EntryPoint.Setter<ICompElement, Boolean>()
        {
            @Override public void set(MerlinData md, ICompElement obj, Boolean arg)
            {
                obj.setProperty( MerlinData.VISIBILITY, arg );
            }
        });
        // Unlike IsVisible, the tree's visibility reads only the stored flag and ignores
        // md.displayFilter.
        register( ICompElement.class,		FuncType.TV_IsVisible,			new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get(MerlinData md, ICompElement obj) {
                Object value = obj.getProperty( MerlinData.VISIBILITY );
                return value instanceof Boolean ? (Boolean) value : true;
            }
        });

        // The raw Func cast is needed because an anonymous Getter over Composite<?> does not match
        // the Class<Composite> type parameter. A composite whose parent is the model itself cannot
        // be deleted; otherwise children are probed in order and the first exception is returned.
        register( Composite.class,			FuncType.GetDeletionErr,		(EntryPoint.Func) new EntryPoint.Getter<Composite<?>,Exception>()
        {
            @Override
            public Exception get( MerlinData md, Composite<?> obj )
            {
                // Top-level containers hang directly under the MerlinData, so their parent is md
                // itself.
                if ( md.hierarchy.getParent( obj ) == md )
                {
                    return new Exception(Intl.intl("Cannot delete a root object."));
                }
                // Each child's testDelete is run through the entry point of the child's runtime
                // class, so nested composites repeat this check further down.
                for ( Object child : obj.getChildren() )
                {
                    EntryPoint ep = EntryPointFactory.get( child );
                    try
                    {
                        ep.testDelete( md, child );
                    }
                    catch ( Exception e )
                    {
                        return e;
                    }
                }
                return null;
            }
        });
        // Composites are always auto-expanded in the tree, unlike the default of false.
        register( Composite.class,			FuncType.TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)  ));


        // Italic marks the active floor's working geometry group; every other geometry group gets
        // the superclass's base font.
        register(GeomComposite.class,		FuncType.TV_GetBaseFont,		(EntryPoint.Func) new EntryPoint.Getter<GeomComposite<?>,Font>(){
            @Override
            public Font get(MerlinData md, GeomComposite<?> obj) {
                if ( md.floors.getActive().getWorkingGeomGroup() == obj )
                {
                    return s_italic;
                }
                else
                {
                    // Delegates to the entry point of GeomComposite's superclass instead of
                    // get(obj). Calling get(obj) would resolve back to this same function and
                    // recurse without end.
                    return EntryPointFactory.get( GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont( md, obj);
                }
            }
        });

        // The roots are tested in order and the first one that contains obj picks the icon.
        // whenReady is never called because the icon is returned at once.
        register( GeomComposite.class,		FuncType.TV_GetIcon,			new EntryPoint.AsyncGetter<GeomComposite<?>, Icon>()
        {
            @Override
            public Icon get( MerlinData md, GeomComposite<?> obj, Consumer<Icon> whenReady )
            {
                // A group under the scene geometry gets the group icon even if it were also under
                // another listed root, because this test comes first.
                if ( md.hierarchy.isDescendent( md.sceneGeom, obj ))
                {
                    return importedGeometryGroupIcon;
                }
                else if ( md.hierarchy.isDescendent( md.floors, obj ))
                {
                    return floorGroupIcon;
                }
                else if ( md.hierarchy.isDescendent( md.elevators, obj ))
                {
                    return elevatorIcon;
                }
                else
                {
                    return blankIcon;
                }
            }
        });

        // Uses the same root order as the icon. For these groups, the default TypeString derives
        // from this name, for example "Elevator_Group" for a group under md.elevators.
        register( GeomComposite.class,		FuncType.CategoryName,			(EntryPoint.Func) new EntryPoint.Getter<GeomComposite<?>,String>()	{
            @Override
            public String get( MerlinData md, GeomComposite<?> obj ) {
                if ( md.hierarchy.isDescendent( md.sceneGeom, obj ))
                {
                    return Intl.intl("Geometry Group");
                }
                else if ( md.hierarchy.isDescendent( md.floors, obj ))
                {
                    return Intl.intl("Geometry Group");
                }
                else if ( md.hierarchy.isDescendent( md.elevators, obj ))
                {
                    return Intl.intl("Elevator Group");
                }
                else
                {
                    return Intl.intl("Group");
                }
            }
        });


/////////////////////////////////////////////////////////////////////////
// Occupant
/////////////////////////////////////////////////////////////////////////

        register( EgressAgent.class,		FuncType.GetCompositeRoot,		md -> md.agents );
        // One "Occupant" generator instance is shared by every EgressAgent.
        register( EgressAgent.class,		FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "Occupant", 2) ));
        registerIcon( EgressAgent.class,	occupantIcon );
        registerType( EgressAgent.class,	Intl.intl("Occupant"));
        // Occupant errors are recomputed when any of the listed types report a modification.
        // isModified ignores records whose only changes are selection or visibility, so selecting
        // an occupant does not trigger a recheck.
        registerErrors( EgressAgent.class,	false, Set.of(), (events) ->
                isModified( events, EgressAgent.class )
                        || isModified( events, AEgressComp.class )
                        || isModified( events, OccProfile.class )
                        || isModified( events, Behavior.class )
                        || isModified( events, ChangeBehavior.class )
                        || isModified( events, ChangeProfile.class )
                        || isModified( events, ChangeProfileProp.class )
                        || isModified( events, RevertProfileProp.class )
                        || isModified( events, OccSourceObj.class )
                        || isModified( events, VehicleShape.class )
                        || isModified( events, Elevator.class )
                        || isModified( events, GotoQueue.class )
                        || isModified( events, QueueObject.class )
                        || isModified( events, SimParams.class )
                        || isModified( events, EgressBlockage.class ),
                (md,analysis,obj,errors) ->
                {

                    // The location is fetched before the enabled test but is used only if the
                    // occupant is enabled.
                    OccLocation location = obj.getLocation();

                    // A disabled occupant produces no errors at all, including the profile,
                    // assistance and queue checks below.
                    if ( !obj.isEnabled())
                    {
                        return;
                    }

                    // An occupant counts as not in a room when it has no room, or when its room is
                    // an AEgressComp that is disabled; that case is critical.
                    if ( location.room == null || ( location.room instanceof AEgressComp &&
                            !((AEgressComp) location.room).isEnabled() ))
                    {
                        // The occupant's name is HTML-escaped before being put into the message.
                        String error = String.format(Intl.intl("%s is not in a room."), guiUtil.escapeHTML( obj.getName()));
                        String fix = Intl.intl("Delete or move to a room.");
                        errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
                    }

                    // Overlapping other occupants is only moderate, while overlapping a room
                    // boundary is critical.
                    if ( location.isOverlappingAgents() )
                    {
                        String error = String.format(Intl.intl("%s is overlapping other occupants."), guiUtil.escapeHTML( obj.getName() ));
                        String fix = Intl.intl("Delete or move to avoid overlap.");
                        errors.accept( new SimError( SimError.Level.MODERATE, error, fix, obj ));
                    }
                    // A boundary overlap is critical.
                    if ( location.overlapsWalls )
                    {
                        String error = String.format(Intl.intl("%s is overlapping a room boundary."), guiUtil.escapeHTML( obj.getName() ));
                        String fix = Intl.intl("Delete or move to avoid overlap.");
                        errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
                    }
                    // A location that fails the rejected-component filter is moderate.
                    if ( location.failsFilter )
                    {
                        String error = String.format(Intl.intl("%s is placed in a rejected component."), guiUtil.escapeHTML( obj.getName() ));
                        String fix = Intl.intl("Delete or move to another location, or change rejected components.");
                        errors.accept( new SimError( SimError.Level.MODERATE, error, fix, obj ));
                    }

                    // Adds one moderate error per obstacle that both prevents placement and
                    // contains the occupant's point.
                    getInsidePreventingBlockageErrors( md, location, errors, obj );

                    // Critical when the profile requires assistance but has no vehicle shape; the
                    // last argument is the remedy text shown with the error.
                    getResolvedProfileErrors( obj, obj.getProfile(), errors,
                            Intl.intl("Change shape or change profile so the occupant can move without assistance.") );

                    // Assistance errors come from a cached trace of this behavior keyed by the
                    // profile's assistance state; see getAssistedEvacErrors.
                    getAssistedEvacErrors( analysis, obj, obj.getProfile(), obj.getBehavior(), errors );

                    getNotEnoughAssistingErrors( errors, md, analysis, obj );

                    // Reports elevator actions in which the vehicle and its helpers exceed the
                    // nominal load of every elevator that could be used.
                    getVehicleNotFitInElevatorErrors( errors, md, analysis, obj );

                    // Each GotoQueue action in the occupant's behavior is checked separately. The
                    // action passes as soon as one of its queues accepts the profile; if none
                    // accepts, one error names the occupant, the action and every rejecting queue.
                    for ( GotoQueue gotoQueue : obj.getBehavior().flatten( GotoQueue.class ))
                    {
                        // For example, queues [A rejects, B accepts] stop at B with no error,
                        // while [A rejects, B rejects] collect A and B and report both.
                        List<QueueObject> naughtyQueues = new ArrayList<>();
                        boolean allowedIn = false;
                        for ( QueueObject q : gotoQueue.getQueues() )
                        {
                            ObjsFilter<OccProfile> filter = q.getRestrictedProfiles();

                            // The restriction filter is tested with the profile's getProfParent()
                            // value, not with the profile object itself.
                            boolean allowedHere = filter.test( obj.getProfile().getProfParent() );
                            allowedIn = allowedIn || allowedHere;
                            // Breaking at the first accepting queue means later queues are never
                            // examined, so naughtyQueues only holds queues that came before it.
                            if ( allowedIn )
                            {
                                break;
                            }

                            if ( !allowedHere )
                            {
                                naughtyQueues.add( q );
                            }
                        }

                        if (!allowedIn)
                        {
                            String error = String.format(Intl.intl("%s is being directed to a queue their Profile restricts them from."), guiUtil.escapeHTML( obj.getName() ));
                            String fix = Intl.intl("Allow this occupant's profile in the target queue, or uncheck the queue in the Behavior's GoToQueue action.");

                            // The error references the occupant, the GotoQueue action and every
                            // rejecting queue, so all of them can be located from the error.
                            ArrayList<IMerlinObj> errObjs = new ArrayList<>( Arrays.asList( obj, gotoQueue ));
                            errObjs.addAll( naughtyQueues );

                            errors.accept( new SimError( SimError.Level.MODERATE, error, fix, errObjs ));
                        }
                    }
                    // Critical when the occupant's own behavior ends with Resume Prior.
                    getBadDirectBehaviorErrors( errors, obj, obj.getBehavior() );
                });
        register( EgressAgent.class, FuncType.GetConflict, getStandardConflictGetter( EgressAgent.class ));

        register( EgressAgentComp.class,	FuncType.GetCompositeRoot,		md -> md.agents );
        register( EgressAgentComp.class,	FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "OccupantGroup", 2 ) ));
        registerIcon( EgressAgentComp.class,occupantGroupIcon );
        registerType( EgressAgentComp.class,Intl.intl("Occupant Group"));
        // Every occupant group except the root md.agents reports itself as an auto-delete group.
        register( EgressAgentComp.class,	FuncType.IsAutoDeleteGroup,		new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get(MerlinData md, EgressAgentComp obj)
            {
                return obj != md.agents;
            }
        });
        register( EgressAgentComp.class, FuncType.GetConflict, getStandardConflictGetter( EgressAgentComp.class ));


/////////////////////////////////////////////////////////////////////////
// Camera
/////////////////////////////////////////////////////////////////////////

        register( CameraList.class,			FuncType.GetCompositeRoot,		md -> md.cameras );
        register( CameraList.class,			FuncType.GetNameGenerator,		(md,obj) -> md.cameraNameGen );
        registerIcon( CameraList.class,		cameraListIcon );
        registerType( CameraList.class,		Intl.intl("View Group"));
        // Same rule for view groups: every group except the root md.cameras.
        register( CameraList.class,			FuncType.IsAutoDeleteGroup,		new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get(MerlinData md, CameraList obj)
            {
                return md.cameras != obj;
            }
        });

        registerIcon( Camera.class,			cameraIcon );
        registerType( Camera.class,			Intl.intl("View"));

        // Registers the camera tour's icon and type through a helper instead of inline.
        registerCameraTour();

        register( ICameraObj.class,			FuncType.GetCompositeRoot, 		md -> md.cameras );
        register( ICameraObj.class,			FuncType.GetNameGenerator,		(md,obj) -> md.cameraNameGen );
        // Registered on the camera interface, so cameras, view groups and tours all auto-expand
        // unless a closer class overrides it.
        register( ICameraObj.class,			FuncType. TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)  ));


/////////////////////////////////////////////////////////////////////////
// Floors
/////////////////////////////////////////////////////////////////////////


        register( Floor.class,			    FuncType.GetCompositeRoot, 		md -> md.floors);
        // Floors share one "Floor" SequentialNameGen instance.
        register( Floor.class,				FuncType.GetNameGenerator, 		new ConstantGetter( new SequentialNameGen( "Floor", 2 ) ));
        // Floors report false for IsMovable; the default is true.
        register( Floor.class,              FuncType.IsMovable,             new ConstantGetter( Boolean.valueOf(false)));
        register( Floor.class, FuncType.GetConflict, getStandardConflictGetter( Floor.class ));
        registerIcon( Floor.class,          floorIcon );
        registerType( Floor.class,          Intl.intl("Floor"));

        // Chooses the font from two independent flags. The active floor is bold; the floor that is
        // the active floor's working geometry group is italic; when both hold, which means the
        // active floor is its own working group, it is bold italic.
        register( Floor.class,              FuncType.TV_GetBaseFont,        new EntryPoint.Getter<>()
        {
            @Override
            public Font get( MerlinData md, Floor obj )
            {
                boolean active = ( md.floors.getActive() == obj );
                // Compared against the active floor's working group, so a floor that is not active
                // can still be italic if the active floor's working group is this floor.
                boolean working = ( md.floors.getActive().getWorkingGeomGroup() == obj );
                if ( active && working )
                {
                    return s_italicBold;
                }
                else if ( active )
                {
                    return s_bold;
                }
                else if ( working )
                {
                    return s_italic;
                }
                else
                {
                    // Falls back to the superclass entry point's getFont, not to this floor's own
                    // entry point, so the function does not recurse into itself.
                    return EntryPointFactory.get( Floor.class.getSuperclass()).tvEntryPoint.getFont( md, obj );
                }
            }
        });
        // As an exact-class registration this replaces any GetDeletionErr inherited from a
        // supertype; only the active floor is blocked.
        register( Floor.class,              FuncType.GetDeletionErr,        new EntryPoint.Getter<>()
        {
            @Override
            public Exception get( MerlinData md, Floor obj )
            {
                // The floor returned by md.activeFloor() cannot be deleted; every other floor
                // returns null, meaning deletion is allowed.
                if ( obj == md.activeFloor() )
                {
                    return new Exception(Intl.intl("The active floor cannot be deleted."));
                }
                else
                {
                    return null;
                }
            }
        });

        registerIcon( FloorComposite.class, floorIcon );
        registerType( FloorComposite.class, Intl.intl("Floor Group"));


/////////////////////////////////////////////////////////////////////////
// Egress Objects
/////////////////////////////////////////////////////////////////////////

        registerBasicErrors( IEgressComp.class, false, Set.of(), (md,analysis,obj) -> checkEgressComp( md, analysis, obj ));

        // Rooms and other occupiable components share the room icon, and their conflict lookup
        // flattens their root for IEgressOccupiable members.
        registerIcon( IEgressOccupiable.class, roomIcon );
        register( IEgressOccupiable.class, FuncType.GetConflict, getStandardConflictGetter( IEgressOccupiable.class ));

        // Connectors pick their icon per object at call time: the exit icon when isExit() is true,
        // the door icon otherwise.
        register( IEgressConnector.class,	FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<IEgressConnector, Icon>()
        {
            @Override
            public Icon get( MerlinData md, IEgressConnector obj, Consumer<Icon> whenReady )
            {
                return obj.isExit() ? exitIcon : doorIcon;
            }
        });

        // The category follows the same test. A connector class with no TypeString of its own
        // derives "Exit" or "Door" from it through the default.
        register( IEgressConnector.class, FuncType.CategoryName, new EntryPoint.Getter<>()
        {
            @Override
            public String get( MerlinData md, IEgressConnector obj )
            {
                return obj.isExit() ? Intl.intl("Exit") : Intl.intl("Door");
            }
        });


        registerIcon( EgressStair.class, stairsIcon );
        registerType( EgressStair.class, Intl.intl("Stair"));
        register( EgressStair.class, FuncType.GetConflict, getStandardConflictGetter( EgressStair.class ));


        // Ramps register under EgressCorridor with the ramp icon and the "Ramp" category.
        registerIcon( EgressCorridor.class, rampIcon );
        registerType( EgressCorridor.class, Intl.intl("Ramp"));
        // With the superclass flag false and IEgressComp listed, a corridor's generators are the
        // IEgressComp overlap checks followed by this one. The dirty test reacts to changes of
        // occupiable components.
        registerErrors( EgressCorridor.class, false, List.of( IEgressComp.class ),
                (events) -> isModified( events, IEgressOccupiable.class ),
                (md,analysis,obj,errors) ->
                {
                    // A disabled corridor reports nothing from this generator.
                    if (obj.isEnabled())
                    {
                        // The room at each end is read through that end's door.
                        IEgressOccupiable d_conn1 = obj.getDoor1().getRoom();
                        IEgressOccupiable d_conn2 = obj.getDoor2().getRoom();
                        // Exactly one of these two errors is possible. The elevator test runs only
                        // when at least one end is connected.
                        if ( d_conn1 == null && d_conn2 == null )
                        {
                            errors.accept( new SimError(SimError.Level.MODERATE, String.format(Intl.intl("%s is not connected to any rooms."), guiUtil.escapeHTML( obj.getName())),
                                    Intl.intl("Delete or adjust handles to connect to a room."), obj ));
                        }
                        else if ( d_conn1 instanceof ElevatorRoom || d_conn2 instanceof ElevatorRoom )
                        {
                            errors.accept( new SimError(SimError.Level.MODERATE, Intl.intl("Stairs and ramps may not be connected to elevators."),
                                    Intl.intl("Remove this object or reconnect to a non-elevator room."), obj ));
                        }

                        // This test is independent of the two above. A corridor with both ends
                        // unconnected gets both the "not connected" error and the disconnected
                        // error, and one with an elevator at one end and nothing at the other gets
                        // the elevator error and this one.
                        if ( d_conn1 == null || d_conn2 == null )
                        {
                            // The wording is chosen from the runtime class: stair text for
                            // EgressStair, ramp text otherwise.
                            String msg = obj instanceof EgressStair ? Intl.intl("Disconnected Stairway") : Intl.intl("Disconnected Ramp");
                            errors.accept( new SimError(SimError.Level.MODERATE, msg,
                                    Intl.intl("Modify geometry or add a landing."), obj ));
                        }
                    }
                });
        register( EgressCorridor.class, FuncType.GetConflict, getStandardConflictGetter( EgressCorridor.class ));


        registerType( EgressDoor.class, Intl.intl("Door"));
        // Doors get their own connection checks plus IEgressComp's overlap checks, in that order.
        registerBasicErrors( EgressDoor.class, false, List.of( IEgressComp.class ), (md,analysis,obj) -> checkEgressDoor( md, analysis, obj ));
        register( EgressDoor.class, FuncType.GetConflict, getStandardConflictGetter( EgressDoor.class ));


        registerType( EgressRoom.class, Intl.intl("Room"));
        register( EgressRoom.class, FuncType.GetConflict, getStandardConflictGetter( EgressRoom.class ));


        // Elevators use md.elevators as their root and share one "Elevator" name generator.
        registerType( Elevator.class, Intl.intl("Elevator"));
        register( Elevator.class, FuncType.GetCompositeRoot,  md -> md.elevators );
        register( Elevator.class, FuncType.GetNameGenerator,  new ConstantGetter( new SequentialNameGen( "Elevator", 2 )));
        // Every elevator reports itself as an auto-delete group.
        register( Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter( Boolean.valueOf( true )));
        // A constant null deletion error replaces anything inherited, so whole elevators can
        // always be deleted even though their rooms and doors cannot be deleted individually.
        register( Elevator.class, FuncType.GetDeletionErr,  new ConstantGetter( null ));
        // The superclass flag is true, so the superclass's generators run before this one. The
        // dirty test reacts to changes of elevators and elevator rooms.
        registerErrors( Elevator.class, true, Set.of(), (events) ->
                isModified( events, Elevator.class )
                        || isModified( events, ElevatorRoom.class )
                ,
                (md,analysis,obj,errors) ->
                {
                    // A missing discharge floor is critical unless the elevator is explicitly
                    // disabled.
                    Floor dischargeFloor = obj.getDischargeFloor();
                    if ( dischargeFloor == null )
                    {
                        Object enabled = obj.getProperty( MerlinData.ENABLED );
                        // True when ENABLED is Boolean true or is not a Boolean at all, so an
                        // absent property is treated as enabled and only an explicit false
                        // suppresses the error.
                        if (( enabled instanceof Boolean && (Boolean) enabled ) || !( enabled instanceof Boolean ))
                        {
                            errors.accept( new SimError(SimError.Level.CRITICAL,
                                    Intl.intl("Elevator is not connected at its discharge floor."),
                                    Intl.intl("Make sure the elevator's doors are enabled at the discharge floor or change the elevator's discharge floor."),
                                    obj ));
                        }
                    }

                    // The two delays are added as raw values without their units; for example 0.4
                    // and 0.5 sum to 0.9, which is below 1.0 and gives the moderate error.
                    if ( obj.getCloseDelay().getValueNoUnit() + obj.getOpenDelay().getValueNoUnit() < 1.0 )
                    {
                        errors.accept( new SimError(SimError.Level.MODERATE,
                                Intl.intl("Combined open delay and close delay is less than 1 second."),
                                Intl.intl("Make sure either open delay or close delay are at least 1 second."),
                                obj ));
                    }

                    // Double-deck layout and height checks; see getDoubleDeckElevatorWarnings.
                    getDoubleDeckElevatorWarnings( errors, md, obj );
                });
        register( Elevator.class, FuncType.GetConflict, getStandardConflictGetter( Elevator.class ));

        registerType( ElevatorGroup.class, Intl.intl("Elevator Group"));
        register( ElevatorGroup.class, FuncType.GetCompositeRoot, md -> md.elevators );
        register( ElevatorGroup.class, FuncType.GetDeletionErr,  new ConstantGetter( null ));
        // The first non-null discharge floor becomes the reference, and the first elevator whose
        // floor differs raises a single error. For example, floors [none, F1, F1, F2] report at F2
        // and the scan stops.
        registerErrors( ElevatorGroup.class, true, Set.of(), (events) -> isModified( events, Elevator.class ),
                (md,analysis,obj,errors) ->
        {
            // Optional.empty marks that no elevator with a discharge floor has been seen yet.
            Optional<Floor> dischargeFloor = Optional.empty();
            for ( Elevator elevator : obj.flatten( Elevator.class ))
            {
                // Elevators with no discharge floor are skipped and never compared.
                Floor floor = elevator.getDischargeFloor();
                if ( floor == null )
                {
                    continue;
                }
                if ( !dischargeFloor.isPresent() )
                {
                    dischargeFloor = Optional.of( floor );
                    continue;
                }
                else if ( dischargeFloor.get() != floor )
                {
                    // Floors are compared by identity, and only one error is raised however many
                    // elevators differ.
                    errors.accept( new SimError(SimError.Level.MODERATE,
                            Intl.intl("Elevators in the same group (call set) should have the same discharge floor. Different floors may produce unknown behavior."),
                            Intl.intl("Set all elevators in the group to the same discharge floor."),
                            obj ));
                    break;
                }
            }
        });

        // Registered on the interface, so every elevator room and door refuses individual deletion
        // with the same exception.
        register( IElevatorComp.class, FuncType.GetDeletionErr,  (md,obj) -> new Exception(Intl.intl("Elevator rooms and doors cannot be individually deleted.")));
        registerType( ElevatorRoom.class, Intl.intl("Room"));
        register( ElevatorRoom.class, FuncType.GetCompositeRoot,  md -> md.elevators );
        // The room its parent elevator names as discharge room is bold; every other room falls
        // back to the superclass entry point's base font, which avoids recursing into this
        // function.
        register( ElevatorRoom.class, FuncType.TV_GetBaseFont,        new EntryPoint.Getter<>()
        {
            @Override
            public Font get( MerlinData md, ElevatorRoom obj )
            {
                Object parent = md.hierarchy.getParent( obj );
                // The parent must be an Elevator for the bold case; for any other parent, or no
                // parent, the fallback is used.
                if ( parent instanceof Elevator && ( (Elevator) parent ).getDischargeRoom() == obj )
                {
                    return s_bold;
                }
                else
                {
                    return EntryPointFactory.get( ElevatorRoom.class.getSuperclass()).tvEntryPoint.getBaseFont( md, obj );
                }
            }
        });
        // Two checks per elevator level: its doors may reach only one floor, and no other level of
        // the same elevator may reach that floor.
        registerErrors( ElevatorRoom.class, true, Set.of(), (events) ->
                isModified( events, ElevatorDoor.class )
                        || isModified( events, ElevatorRoom.class ),
                (md,analysis,obj,errors) ->
                {
                    // A linked identity set counts distinct floors by identity and keeps insertion
                    // order for the lookup below.
                    Set<Floor> connectedFloors = new LinkedIdentityHashSet<>();
                    for ( ElevatorDoor door : obj.getElevatorDoors() )
                    {
                        // Doors that resolve to no floor are ignored, so a level with no connected
                        // door passes both checks.
                        Floor floor = ElevatorUtil.getFloor( md, obj, door );
                        if ( floor != null )
                        {
                            connectedFloors.add( floor );
                        }
                    }

                    // For example, one door on F1 and another on F2 give a size of 2 and a
                    // critical error.
                    if ( connectedFloors.size() > 1 )
                    {
                        errors.accept( new SimError(SimError.Level.CRITICAL,
                                String.format(Intl.intl("Elevator level is connected to %d floors.  It must only be connected to one."), connectedFloors.size()),
                                Intl.intl("Move all rooms connected to the elevator level to the same floor."),
                                obj ));
                    }

                    // The sibling-level test runs only when this level reaches at least one floor.
                    if ( connectedFloors.size() >= 1 )
                    {
                        // The cast assumes the parent is an Elevator; a null parent is reported as
                        // an invalid state below.
                        Elevator elev = (Elevator) obj.getParent();
                        if ( elev != null )
                        {
                            // Counts, per floor, how many levels of this elevator resolve to it.
                            // The identity map treats two equal but distinct floors as different.
                            Map<Floor,Integer> floorUseCounts = new IdentityHashMap<>();
                            // Only direct members of the elevator that are ElevatorRoom are
                            // counted.
                            for ( ElevatorRoom level : elev.getMembers( ElevatorRoom.class ))
                            {
                                Floor floor = ElevatorUtil.getFloor( md, level );
                                if ( floor == null )
                                {
                                    continue;
                                }
                                Integer count = floorUseCounts.get( floor );
                                if ( count == null )
                                {
                                    floorUseCounts.put( floor, 1 );
                                }
                                else
                                {
                                    // Increments the boxed count and stores the new value; for
                                    // example the second level on F1 stores 2.
                                    floorUseCounts.put( floor, ++count );
                                }
                            }
                            // When several floors were found, only the first one recorded is
                            // looked up; the multi-floor case has already been reported above.
                            Integer count = floorUseCounts.get( connectedFloors.iterator().next() );
                            // A count above one means another level of the same elevator is on
                            // this level's floor, for example levels L1 and L2 both on F1.
                            if ( count != null && count > 1 )
                            {
                                errors.accept( new SimError(SimError.Level.CRITICAL,
                                        Intl.intl("Multiple elevator levels connected to one floor."),
                                        Intl.intl("This elevator level must be connected to its own floor."),
                                        obj ));
                            }
                        }
                        else
                        {
                            errors.accept( new SimError(SimError.Level.CRITICAL,
                                    Intl.intl("This elevator is in an invalid state."),
                                    Intl.intl("elevatorRoom.getParent() is returning null."),
                                    obj ));
                        }
                    }
                });
        register( ElevatorRoom.class, FuncType.GetConflict, getStandardConflictGetter( ElevatorRoom.class ));

        registerType( ElevatorDoor.class, Intl.intl("Door"));
        register( ElevatorDoor.class, FuncType.GetCompositeRoot,  md -> md.elevators );
        registerBasicErrors( ElevatorDoor.class, true, Set.of(), (md,analysis,obj) -> checkElevatorDoor( md, analysis, obj ));
        // Elevator doors are found by scanning the doors of every ElevatorRoom under md.elevators
        // rather than by flattening a root for ElevatorDoor. The first door equal to the
        // comparable is returned, or null.
        register( ElevatorDoor.class, FuncType.GetConflict, new EntryPoint.Getter<>()
        {
            @Override
            public ElevatorDoor get( MerlinData md, ElevatorDoor comparable )
            {
                Collection<ElevatorRoom> elevatorRooms = md.elevators.<ElevatorRoom>flatten( ElevatorRoom.class );
                for ( ElevatorRoom room : elevatorRooms )
                {
                    for ( ElevatorDoor door : room.getElevatorDoors() )
                    {
                        if ( theUtil.equal( comparable, door ))
                        {
                            return door;
                        }
                    }
                }
                return null;
            }
        });



/////////////////////////////////////////////////////////////////////////
// Blockages
/////////////////////////////////////////////////////////////////////////

        register( EgressBlockageComp.class,	FuncType.GetCompositeRoot,		md -> md.blockages );
        register( EgressBlockageComp.class,	FuncType.GetNameGenerator,		(md,obj) -> md.blkgNameGen );
        registerIcon( EgressBlockageComp.class,blockageGroupIcon );
        registerType( EgressBlockageComp.class,Intl.intl("Obstacle Group"));

        register( EgressBlockage.class,		FuncType.GetCompositeRoot, 		md -> md.blockages );
        register( EgressBlockage.class,		FuncType.GetNameGenerator,		(md,obj) -> md.blkgNameGen );
        registerIcon( EgressBlockage.class,	blockageIcon );
        registerType( EgressBlockage.class,	Intl.intl("Obstacle"));
        register( EgressBlockage.class, FuncType.GetConflict, getStandardConflictGetter( EgressBlockage.class ));
        registerBasicErrors( EgressBlockage.class, false, Set.of(), (md,analysis,obj) -> checkEgressBlockage( md, analysis, obj ));


/////////////////////////////////////////////////////////////////////////
// Imported Geom
/////////////////////////////////////////////////////////////////////////

        registerType( ImportedGeom.class,	Intl.intl("Imported Geometry"), Intl.intl("Imported") );
        register( ImportedGeom.class,		FuncType.GetCompositeRoot, 		md -> md.sceneGeom );
        register( ImportedGeom.class,		FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "Imported", 2 )));
        // The icon is chosen per object at call time: the 3D icon when getNumPrims(1) on its
        // geometry is positive, the 2D icon otherwise.
        register( ImportedGeom.class,		FuncType.TV_GetIcon,			new EntryPoint.AsyncGetter<ImportedGeom, Icon>()
        {
            @Override
            public Icon get(MerlinData md, ImportedGeom obj, Consumer<Icon> whenReady) {
                if ( obj.getGeom().getNumPrims(1) > 0 )
                {
                    return importedGeometry3DIcon;
                }
                else
                {
                    return importedGeometry2DIcon;
                }
            }
        });

/////////////////////////////////////////////////////////////////////////
// Raster Image
/////////////////////////////////////////////////////////////////////////

        registerIcon( RasterImage.class,	backgroundImageIcon );
        registerType( RasterImage.class,	Intl.intl("Background Image"));


/////////////////////////////////////////////////////////////////////////
// Measurement Regions
/////////////////////////////////////////////////////////////////////////

        register( MeasurementRegionObj.class,	FuncType.GetCompositeRoot,      md -> md.regions );
        register( MeasurementRegionObj.class,	FuncType.GetNameGenerator,      (md,obj) -> md.densityNameGen );
        registerIcon( MeasurementRegionObj.class, measurementRegionIcon );
        registerType( MeasurementRegionObj.class, Intl.intl("Measurement Region"));

        register( MeasurementRegions.class,		FuncType.GetCompositeRoot,		md -> md.regions );
        register( MeasurementRegions.class,		FuncType.GetNameGenerator,		(md,obj) -> md.densityNameGen );
        registerIcon( MeasurementRegions.class, measurementRegionGroupIcon );
        registerType( MeasurementRegions.class, Intl.intl("Measurement Region Group"));


/////////////////////////////////////////////////////////////////////////
// Occupant Sources
/////////////////////////////////////////////////////////////////////////

        register( OccSourceObj.class,			FuncType.GetCompositeRoot,		md -> md.occSources );
        register( OccSourceObj.class,			FuncType.GetNameGenerator,		(md,obj) -> md.occSourceNameGen );
        registerIcon( OccSourceObj.class,		occupantSourceIcon );
        registerType( OccSourceObj.class,		Intl.intl("Occupant Source"), Intl.intl("Occ_Source"));
        register( OccSourceObj.class,		    FuncType. TV_GetForcedAutoexpand, new ConstantGetter( Boolean.valueOf(true)  ));
        // Two generators are registered for occupant sources, and both draw their objects from the
        // same cached source. The first checks content and assistance; the second checks sources
        // attached to an exit.
        registerErrors( OccSourceObj.class,		false, Set.of(),
                new ErrorAnalysis.ErrorGenerator<OccSourceObj> ( objSourceFromRoot( OccSourceObj.class ),
                    (events) ->
                        isModified( events, OccSourceObj.class )
                            || isModified( events, EgressAgent.class )
                            || isModified( events, Behavior.class )
                            || isModified( events, OccProfile.class )
                            || isModified( events, OccGroupTypeObj.class )
                            || isModified( events, ChangeBehavior.class )
                            || isModified( events, ChangeProfile.class )
                            || isModified( events, ChangeProfileProp.class )
                            || isModified( events, RevertProfileProp.class )
                            || isModified( events, VehicleShape.class )
                            || isModified( events, Elevator.class )
                            || isModified( events, SimParams.class )
                            || isModified( events, EgressBlockage.class ),
                    (md,analysis,obj,errors) ->
                    {
                        // Only the keys of the weight maps matter here, meaning the profiles and
                        // behaviors listed in each distribution, whatever their weights.
                        Set<OccProfile> profs = ((IUrn<OccProfile>) obj.getProperty( OccSourceObj.PROP_PROFILE_DIST )).getWeights().keySet();
                        Set<Behavior> behaviors = ((IUrn<Behavior>) obj.getProperty( OccSourceObj.PROP_BEHAVIOR_DIST )).getWeights().keySet();
                        // An empty profile list and an empty behavior list are each critical and
                        // reported independently.
                        if ( profs.isEmpty() )
                        {
                            errors.accept( new SimError(SimError.Level.CRITICAL,
                                    Intl.intl("Occupant Source doesn't list any occupant profiles."),
                                    Intl.intl("Add an occupant profile to the source."),
                                    obj ));
                        }
                        if ( behaviors.isEmpty() )
                        {
                            errors.accept( new SimError(SimError.Level.CRITICAL,
                                    Intl.intl("Occupant Source doesn't list any behaviors."),
                                    Intl.intl("Add a behavior to the source."),
                                    obj ));
                        }

                        // Each listed profile is checked for requiring assistance without a
                        // vehicle shape.
                        profs.forEach( prof -> getResolvedProfileErrors( obj, prof, errors,
                                Intl.intl("Change profile or remove profile from occupant source.") ));

                        // Assistance errors are checked for every profile and behavior pair, for
                        // example 2 profiles and 3 behaviors give 6 checks, each answered from the
                        // shared trace cache.
                        for ( OccProfile profile : profs )
                        {
                            for (Behavior behavior : behaviors )
                            {
                                getAssistedEvacErrors( analysis, obj, profile, behavior, errors );
                            }
                        }

                        // Only pairs expected to produce at least one occupant are checked; see
                        // the OccSourceObj overload.
                        getNotEnoughAssistingErrors( errors, md, analysis, obj );

                        getVehicleNotFitInElevatorErrors( errors, md, analysis, obj );

                        // A source of type EGRESS_COMPONENT whose component property is null gets
                        // a critical error that references no objects.
                        if ( obj.getType() == OccSourceObj.OccSourceType.EGRESS_COMPONENT && Objects.equals( obj.getProperty( OccSourceObj.PROP_COMPONENT ), null ))
                        {
                            SimError e = new SimError(SimError.Level.CRITICAL,
                                    Intl.intl("Component of this occupant source was deleted."),
                                    Intl.intl("Assign this occupant source to an existing component."),
                                    Collections.emptyList()
                            );
                            errors.accept(e);
                        }

                        // The grouping status is computed once and used for every behavior of the
                        // source.
                        boolean inMovementGroup = obj.isGrouped( md );
                        ( (IUrn<Behavior>) obj.get( OccSourceObj.PROP_BEHAVIOR_DIST )).forEach( behavior ->
                        {
                            // Each behavior in the distribution is checked for ending with Resume
                            // Prior and, when the source is grouped, for reaching occupant
                            // targets.
                            getBadDirectBehaviorErrors( errors, obj, behavior );
                            getGotoOccTargetErrors( errors, analysis, obj, inMovementGroup, behavior );
                        });

                        // Warns when no value in the enforce-flow-rate urn is true and the flow
                        // rate is an impulse function, randomized or not.
                        if (( (IUrn<Boolean>) obj.get( OccSourceObj.PROP_ENFORCE_FLOWRATE )).stream().noneMatch( b -> (boolean) b ) &&
                            ( obj.get( OccSourceObj.PROP_FLOW_RATE ) instanceof RandomizedImpulseFunction1d ||
                            obj.get( OccSourceObj.PROP_FLOW_RATE ) instanceof ImpulseFunction1d))
                        {
                            errors.accept( new SimError(SimError.Level.MODERATE,
                                    Intl.intl("The flowrate is not being enforced. The occupant source might not produce the desired number of occupants."),
                                    "<html>" + Intl.intl("Set <b>Enforce Flow Rate</b> to <b>Yes</b>."),
                                    obj ));
                        }

                        // Checks for obstacles that prevent occupant placement and overlap the
                        // source; see getOverlappingOccSourceAndObstaclesErrors.
                        getOverlappingOccSourceAndObstaclesErrors( errors, md, obj );
                    }),
                new ErrorAnalysis.ErrorGenerator<OccSourceObj>( objSourceFromRoot( OccSourceObj.class ), (events) ->
                {
                    // Local shorthand binding the events so the dirty test reads as a list of
                    // types.
                    Predicate<Class<?>> isModified = ( type ) -> isModified( events, type );
                    return  isModified.test( OccSourceObj.class ) ||
                            isModified.test( Behavior.class ) ||
                            isModified.test( EgressDoor.class ) ||
                            isModified.test( GotoExits.class );
                },(md,analysis,occSource,errors) ->
                {
                    // A disabled source produces nothing from this generator.
                    if ( !occSource.isEnabled())
                    {
                        return;
                    }
                    // Only sources attached to an exit door are checked; any other component, or
                    // none, passes.
                    IEgressComp comp = occSource.getComponent();
                    if ( comp != null && comp instanceof EgressDoor && ((EgressDoor) comp).isExit() )
                    {
                        // For each listed behavior, only the first action in flatten order is
                        // examined.
                        for ( Behavior b : ((IUrn<Behavior>) occSource.getProperty( OccSourceObj.PROP_BEHAVIOR_DIST )).getWeights().keySet() )
                        {
                            Collection<IBehaviorAction> goals = b.flatten( IBehaviorAction.class );
                            // An empty behavior has no first action and cannot trigger the
                            // warning.
                            IBehaviorAction firstGoal = goals.isEmpty() ? null : goals.iterator().next();
                            if ( firstGoal != null && firstGoal instanceof GotoExits )
                            {
                                GotoExits gotoExits = (GotoExits) firstGoal;
                                // The warning applies when the first action goes to any exit, or
                                // when its exit set contains the door the source is attached to.
                                if ( gotoExits.isGotoAny() || ((Set<?>) gotoExits.getProperty( GotoExits.PROP_EXITS )).contains( comp ))
                                {
                                    String cause = String.format(Intl.intl("Occupants generated with behavior:\"%s\" will immediately exit through the door to which this occupant source is attached."), guiUtil.escapeHTML( b.getName()));
                                    String fix = String.format(Intl.intl("Change the first action in behavior:\"%s\" ."), guiUtil.escapeHTML( b.getName()));
                                    errors.accept( new SimError (SimError.Level.MODERATE, cause, fix, occSource, b, comp ));
                                    continue;
                                }
                            }
                        }
                    }
                } )
                );

        register( OccSourceObj.OccSourceComp.class,		FuncType.GetCompositeRoot,		md -> md.occSources );
        register( OccSourceObj.OccSourceComp.class,		FuncType.GetNameGenerator,		(md,obj) -> md.occSourceNameGen );
        registerIcon( OccSourceObj.OccSourceComp.class,occupantSourceGroupIcon );
        registerType( OccSourceObj.OccSourceComp.class, Intl.intl("Occupant Source Group"));


/////////////////////////////////////////////////////////////////////////
// Occupant Groups
/////////////////////////////////////////////////////////////////////////

        register( OccGroupObj.class,		FuncType.GetCompositeRoot,		md -> md.occGroups );
        register( OccGroupObj.class,		FuncType.GetNameGenerator,		(md,obj) -> md.occGroupNameGen );
        registerIcon( OccGroupObj.class,	occupantGroupIcon );
        registerType( OccGroupObj.class,	Intl.intl("Movement Group"));
        register( OccGroupObj.class,		FuncType. TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)  ));
        // Movement groups always report themselves as auto-delete groups.
        register( OccGroupObj.class,		FuncType.IsAutoDeleteGroup,		new ConstantGetter( Boolean.valueOf(true)  ));
        // Movement groups take their superclass's generators plus a newly built movement-group
        // generator.
        registerErrors( OccGroupObj.class, 	true, Set.of(), getOccGroupObjErrorGenerator() );

        register( OccGroupObj.OccGroupComp.class,		FuncType.GetCompositeRoot,		md -> md.occGroups );
        register( OccGroupObj.OccGroupComp.class,		FuncType.GetNameGenerator,		(md,obj) -> md.occGroupNameGen );
        registerIcon( OccGroupObj.OccGroupComp.class,occupantGroupIcon );
        registerType( OccGroupObj.OccGroupComp.class, Intl.intl("Movement Group Group"));


/////////////////////////////////////////////////////////////////////////
// Occupant Group Types
/////////////////////////////////////////////////////////////////////////

        register( OccGroupTypeObj.class,		FuncType.GetCompositeRoot,		md -> md.occGroupTypes );
        register( OccGroupTypeObj.class,		FuncType.GetNameGenerator,		(md,obj) -> md.occGroupTypeNameGen );
        registerIcon( OccGroupTypeObj.class,	occupantGroupIcon );
        registerType( OccGroupTypeObj.class,	Intl.intl("Movement Group Template"));
        register( OccGroupTypeObj.class,		FuncType. TV_GetForcedAutoexpand, new ConstantGetter( Boolean.valueOf(true)  ));
        // Templates reuse the movement-group generator logic, whose body branches on
        // OccGroupTypeObj to skip the leader checks and to run the minimum-member checks.
        registerErrors( OccGroupTypeObj.class,	false, Set.of(), getOccGroupObjErrorGenerator() );
        // The NO_GROUP_TYPE value on md.occGroupTypes is matched first and returned directly;
        // anything else uses the standard search of the template root.
        register( OccGroupTypeObj.class, FuncType.GetConflict, new EntryPoint.Getter<>()
        {
            @Override
            public OccGroupTypeObj get( MerlinData md, OccGroupTypeObj comparable )
            {
                if ( theUtil.equal( comparable, md.occGroupTypes.NO_GROUP_TYPE ))
                {
                    return md.occGroupTypes.NO_GROUP_TYPE;
                }
                return EntryPointFactory.<OccGroupTypeObj>getStandardConflictGetter(OccGroupTypeObj.class).get( md, comparable );
            }
        });


        registerIcon( OccGroupTypeObj.OccGroupTypeComp.class,occupantGroupIcon );
        register( OccGroupTypeObj.OccGroupTypeComp.class,		FuncType.GetCompositeRoot,		md -> md.occGroupTypes );
        register( OccGroupTypeObj.OccGroupTypeComp.class,		FuncType.GetNameGenerator,		(md,obj) -> md.occGroupTypeNameGen );
        registerType( OccGroupTypeObj.OccGroupTypeComp.class, Intl.intl("Movement Group Template Group"));


/////////////////////////////////////////////////////////////////////////
// Proxy
/////////////////////////////////////////////////////////////////////////

        register( Proxy.class,		FuncType.TypeString,		(md,obj) ->
                get(obj.getObj()).getTypeString( md, obj.getObj()));

        // The category wraps the proxied object's category; for example a proxy of an occupant
        // reports "Occupant Reference" (untranslated text).
        register( Proxy.class,		FuncType.CategoryName,		(md,obj) ->
        {
            // The proxied object's own entry point supplies the base name.
            String baseName = get( obj.getObj() ).getCategoryName( md, obj.getObj() );
            return String.format(Intl.intl("%s Reference"), baseName);
        });

        // Every proxy resolves its root to md.occGroups, whatever kind of object it refers to.
        register( Proxy.class,		FuncType.GetCompositeRoot, 				md -> md.occGroups );
        // A proxy auto-expands in the tree only while it is selected.
        register( Proxy.class,		FuncType.TV_GetForcedAutoexpand,(EntryPoint.Func) new EntryPoint.Getter<Proxy<? extends ICompElement>,Boolean>() {
            @Override public Boolean get(MerlinData md, Proxy<? extends ICompElement> obj) {
                return md.selection.isSelected( obj );
            }
        });
        // Shows the proxied object's icon by calling the icon function that findFunc resolves for
        // the object's class. whenReady is passed through, so asynchronous icons still arrive.
        register( Proxy.class,		FuncType.TV_GetIcon,					new EntryPoint.AsyncGetter<Proxy<? extends ICompElement>,Icon>() {
            @Override
            public Icon get( MerlinData md, Proxy<? extends ICompElement> proxy, Consumer<Icon> whenReady )
            {
                ICompElement obj = proxy.getObj();
                // findFunc is called directly rather than through the object's cached entry point;
                // it resolves the same function.
                return (Icon) ((EntryPoint.AsyncGetter) findFunc(obj.getClass(), FuncType.TV_GetIcon)).get( md, obj, whenReady );
            }
        });
        // Proxy errors take the superclass's generators and are rechecked when movement groups
        // change.
        registerErrors( Proxy.class, true, List.of(), (events) -> isModified( events, OccGroupObj.class ),
                (md,analysis,proxy,errors) ->
        {
            // Only proxies of occupants are checked; proxies of other elements produce nothing.
            ICompElement proxiedObj = proxy.getObj();
            if ( proxiedObj instanceof EgressAgent )
            {
                EgressAgent a = (EgressAgent) proxiedObj;
                // Every proxy that refers to this occupant, across all groups.
                Set<Proxy<? extends ICompElement>> proxies = md.proxies.getProxies( a );
                // A Supplier recreates the stream on each use because a Java stream can be
                // consumed only once, and it is needed both for counting and for joining the
                // names.
                Supplier<Stream<OccGroupObj>> getGroups = () -> proxies.stream()
                        .map( (p) -> (OccGroupObj) md.hierarchy.getAncestor( p, OccGroupObj.class ) )
                        .filter( (group) -> group != null );

                // Proxies with no OccGroupObj ancestor are filtered out. For example, an occupant
                // with proxies under groups G1 and G2 counts 2 and gets a critical error naming
                // both.
                if ( getGroups.get().count() > 1 )
                {
                    // Group names are joined with ", " and HTML-escaped as a whole in the message
                    // below.
                    String sb = getGroups.get()
                            .map( group -> group.getName() )
                            .collect( Collectors.joining( ", " ));
                    String error = String.format(Intl.intl("Occupants can only participate in a single movement group. " +
                            "Occupant %s is a member of following movement groups: %s."), guiUtil.escapeHTML(a.getName()), guiUtil.escapeHTML(sb) );

                    String fix = String.format(Intl.intl("Make sure occupant %s is a member of at most one movement group."), guiUtil.escapeHTML( a.getName() ));
                    errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, proxy ));
                }
            }
        });


/////////////////////////////////////////////////////////////////////////
// Tags
/////////////////////////////////////////////////////////////////////////


        registerType( TagsComp.class,		Intl.intl("Tags Root"));
        registerIcon( TagsComp.class,		changeTagsIcon);
        register( TagsComp.class,			FuncType.GetCompositeRoot,		md -> md.tags );

        registerType( Tag.class,			Intl.intl("Tag"));
        register( Tag.class,				FuncType.GetCompositeRoot,		md -> md.tags);
        register( Tag.class,				FuncType.GetNameGenerator,		(md,obj) -> md.tagNameGen );
        // The tag name group flattens md.tags again at each use, as nameGroup stores the function.
        register( Tag.class,				FuncType.GetUniqueNameGroup, 	nameGroup( md -> md.tags.<Tag>flatten(Tag.class)));
        registerIcon( Tag.class,			changeTagsIcon);
        register( Tag.class, FuncType.GetConflict, getStandardConflictGetter( Tag.class ));
        // Tag names must pass the predicate from StringTagsUtil instead of the accept-all rule
        // registered for INamed.
        register( Tag.class,				FuncType.GetNameFormatRules,    (md, obj) -> StringTagsUtil.getValidTagNamePredicate() );


/////////////////////////////////////////////////////////////////////////
// Behaviors
/////////////////////////////////////////////////////////////////////////


        registerType( BehaviorRoot.class,	Intl.intl("Behavior Root"));
        register( BehaviorRoot.class,		FuncType.GetCompositeRoot,		md -> md.behaviors );

        register( Behavior.class,			FuncType.GetCompositeRoot,		md -> md.behaviors );
        // One "Behavior" generator instance is shared by every behavior.
        register( Behavior.class,			FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "Behavior", 2 ) ));
        registerIcon( Behavior.class,		behaviorIcon );
        registerType( Behavior.class,		Intl.intl("Behavior"));
        register( Behavior.class,			FuncType.DomainRequiredType,	always(Behavior.class) );
        // A behavior must end with an action that is marked must-be-last, or must be terminal
        // according to MerlinUtil. Such a behavior is then checked for ending at the moment it
        // starts.
        registerErrors( Behavior.class,		true, Set.of(), (events) ->
                isModified( events, ChangeBehavior.class ) ||
                isModified( events, Behavior.class ),
                (md,analysis,obj,errors) ->
                {
                    // An empty behavior has no last action and takes the "no ending action"
                    // branch.
                    Optional<IBehaviorAction> last = obj.getLastAction();
                    if ( last.isPresent() && ( last.get().mustBeLast() || MerlinUtil.isBehaviorTerminal( obj ) ))
                    {
                        // Warns only when four conditions hold together: the initial delay is a
                        // constant curve with raw value 0, the behavior has exactly one member,
                        // and that last action is both must-be-last and immediate. For example, a
                        // behavior holding only an immediate ending action with zero delay.
                        if ( obj.getInitialDelay() instanceof ConstantCurve &&
                                ((ConstantCurve) obj.getInitialDelay()).getValue().getRawValue() == 0.0 &&
                                obj.getMembers().size() == 1 &&
                                last.map( a -> a.mustBeLast() && a.isImmediate() ).orElse( false ))
                        {
                            String error = String.format(Intl.intl("Behavior, %s, will end immediately after being started."), guiUtil.escapeHTML( obj.getName()));
                            String fix = Intl.intl("Set an initial delay or add intermediate actions for the occupants to perform.");
                            errors.accept( new SimError( SimError.Level.MODERATE, error, fix, obj ));
                        }
                    }
                    else
                    {
                        // Reached when the last action is missing, or is neither must-be-last nor
                        // making the behavior terminal.
                        String error = String.format(Intl.intl("Behavior, %s, does not have an ending action."), guiUtil.escapeHTML( obj.getName()));
                        String fix = Intl.intl("Add an ending action to the behavior, such as Goto Exit.");
                        errors.accept( new SimError( SimError.Level.MODERATE, error, fix, obj ));
                    }
                });
        // The NO_CHANGE behavior on md.behaviors is matched first and returned directly; anything
        // else uses the standard search of the behavior root.
        register( Behavior.class, FuncType.GetConflict, new EntryPoint.Getter<>()
        {
            @Override
            public Behavior get( MerlinData md, Behavior comparable )
            {
                if ( theUtil.equal( comparable, md.behaviors.NO_CHANGE ))
                {
                    return md.behaviors.NO_CHANGE;
                }
                return EntryPointFactory.<Behavior>getStandardConflictGetter(Behavior.class).get( md, comparable );
            }
        });

        // Registered on the interface, so every behavior action uses md.behaviors as its root and
        // is auto-expanded.
        register( IBehaviorAction.class,			FuncType.GetCompositeRoot,		md -> md.behaviors );
        register( IBehaviorAction.class,			FuncType.TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)  ));
        // Behavior actions are indexed.
        register( IBehaviorAction.class,			FuncType.IsIndexed,				new ConstantGetter( Boolean.valueOf( true )  ));
        // Every action gets the ordering checks in getBehaviorActionErrors, rechecked when
        // behaviors or Change Behavior actions change. Subclasses that list IBehaviorAction in
        // their interface errors include these generators.
        registerErrors( IBehaviorAction.class,	false, Set.of(), (events) ->
                isModified( events, Behavior.class ) ||
                isModified( events, ChangeBehavior.class ),
                (md,analysis,obj,errors) -> getBehaviorActionErrors( md, obj, errors ));


        registerIcon( Wait.class,	waitIcon);
        registerType( Wait.class,	Intl.intl("Wait"));

        registerIcon( WaitUntil.class,	waitIcon);
        registerType( WaitUntil.class,	Intl.intl("Wait Until"));

        registerIcon( GotoWaypoint.class,	gotoIcon);
        registerType( GotoWaypoint.class,	Intl.intl("Go To Waypoint"));
        // The superclass's generators come first, then IBehaviorAction's, then the room check.
        registerBasicErrors( GotoWaypoint.class, true, List.of( IBehaviorAction.class ), (md,analysis,obj) -> checkGotoWaypoint( md, analysis, obj ));


        registerIcon( GotoExits.class,	exitIcon);
        registerType( GotoExits.class,	Intl.intl("Go To Exit"));
        // Checks the exit set of Go To Exit, rechecked when doors change.
        registerErrors( GotoExits.class, true, List.of( IBehaviorAction.class ),
                (events) -> isModified( events, EgressDoor.class ),
                (md,analysis,obj,errors) ->
        {
            // One critical error is raised however many non-exit doors are listed; the loop stops
            // at the first one.
            boolean invalidExits = false;
            // The exit property is iterated directly as EgressDoor values.
            for ( EgressDoor door : obj.get( GotoExits.PROP_EXITS ))
            {
                if ( !door.isExit() )
                {
                    invalidExits = true;
                    break;
                }
            }

            if ( invalidExits )
            {
                String error = String.format(Intl.intl("%s is set to exit out non-exit doors."), guiUtil.escapeHTML( obj.getName()));
                String fix = Intl.intl("Edit exits.");
                errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
            }
        });


        registerIcon( RemoveOcc.class,	removeOccIcon );
        registerType( RemoveOcc.class,	Intl.intl("Remove Occupant"), Intl.intl("Remove_Occ"));

        registerIcon( WaitUntilEnd.class,	waitUntilEndIcon );
        registerType( WaitUntilEnd.class,	Intl.intl("Wait Until End"));

        registerIcon( ResumePrior.class,	resumePriorIcon );
        registerType( ResumePrior.class,	Intl.intl("Resume Prior"));

        registerIcon( GotoElevators.class,	elevatorIcon );
        registerType( GotoElevators.class,	Intl.intl("Goto Elevators"));

        registerIcon( GotoQueue.class,	queueIcon );
        registerType( GotoQueue.class,	Intl.intl("Goto Queues"));
        registerBasicErrors( GotoQueue.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> checkGotoQueue( md, analysis, obj ));

        registerType( GotoRooms.class,	Intl.intl("Goto Rooms"));
        // Rooms actions that must be last show the refuge icon; the others show the room icon.
        register( GotoRooms.class,	FuncType.TV_GetIcon,					new EntryPoint.AsyncGetter<GotoRooms,Icon>() {
            @Override
            public Icon get( MerlinData md, GotoRooms obj, Consumer<Icon> whenReady )
            {
                // The icon is chosen per object at call time from mustBeLast().
                return obj.mustBeLast() ? refugeRoomIcon : roomIcon;
            }
        });
        // Rechecked when occupiable components, behaviors, Goto Rooms actions or occupants change,
        // because the refuge capacity check below counts occupants.
        registerErrors( GotoRooms.class, true, List.of( IBehaviorAction.class ), (events) ->
                isModified( events, IEgressOccupiable.class ) ||
                        isModified( events, Behavior.class ) ||
                        isModified( events, GotoRooms.class ) ||
                        isModified( events, EgressAgent.class ),
                (md,analysis,obj,errors) ->
        {
            // Critical only when no rooms are listed and the filter does not allow any room.
            if ( obj.getRooms().isEmpty() && !GotoRooms.getAnyAllowed( obj.getFilter() ))
            {
                String error = Intl.intl("No rooms are selected.");
                String fix = Intl.intl("Specify target rooms.");
                errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
            }
            // Each listed room that the action's filter rejects gets its own critical error, which
            // references the action and that room.
            obj.getRooms().stream()
                .filter( obj.getFilter().negate())
                .forEach( room ->
                {
                    // The message text is the filter's own toString.
                    String error1 = obj.getFilter().toString();
                    String fix1 = Intl.intl("Choose valid target rooms.");
                    errors.accept( new SimError( SimError.Level.CRITICAL, error1, fix1, obj, room ));
                });

            // Refuge capacity is checked only for actions whose filter is a RefugeFilter.
            getRefugeRoomSizeWarnings( errors, md, analysis, obj );

        });

        registerType( GotoOccTarget.class,	Intl.intl("Goto Occupant Target"), Intl.intl("Goto_Occ_Target"));
        register( GotoOccTarget.class,	FuncType.TV_GetIcon,					new EntryPoint.AsyncGetter<GotoOccTarget,Icon>() {
            @Override
            public Icon get( MerlinData md, GotoOccTarget obj, Consumer<Icon> whenReady )
            {
                return gotoOccTargetIcon;
            }
        });
        // The basic check adds nothing of its own; the registration exists so that the listed
        // IBehaviorAction generators apply to this action.
        registerBasicErrors( GotoOccTarget.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> gotoOccTargetErrorsEmpty( md, analysis, obj ));

        registerIcon( GotoOcc.class, gotoOccIcon );
        registerType( GotoOcc.class, Intl.intl("Goto Occupant"), Intl.intl("Goto_Occ"));



        registerIcon( GotoCurrentAttractor.class,	gotoCurrentAttractorIcon );
        registerType( GotoCurrentAttractor.class,   Intl.intl("Goto Current Trigger"));

        registerIcon( AssistOccupants.class,	assistIcon );
        registerType( AssistOccupants.class,	Intl.intl("Assist Occupants"));
        // Critical when awareness is set to rooms and no rooms are listed; see
        // assistOccupantsErrors.
        registerBasicErrors( AssistOccupants.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> assistOccupantsErrors( md, analysis, obj ));

        registerIcon( WaitForAssistance.class,	waitForAssistanceIcon );
        registerType( WaitForAssistance.class,	Intl.intl("Wait for Assistance"));

        registerIcon( DetachAssistants.class,	detachIcon );
        registerType( DetachAssistants.class,	Intl.intl("Detach from Assistants"));

        registerIcon( AbandonOccTargets.class,	abandonOccTargetsIcon );
        registerType( AbandonOccTargets.class,	Intl.intl("Abandon Occupant Targets"), Intl.intl("Abandon_Occ_Targets"));

        registerIcon( JoinOccGroup.class,	joinGroupIcon );
        registerType( JoinOccGroup.class,	Intl.intl("Join Occupant Group"), Intl.intl("Join_Occ_Group"));
        // Checks the selected movement group, rechecked when movement groups change.
        registerErrors( JoinOccGroup.class, true, List.of( IBehaviorAction.class ),
                (events) -> isModified( events, OccGroupObj.class ),
                (md,analysis,obj,errors) ->
        {
            // A missing group is critical, and the leader test below is then skipped.
            if ( obj.getGroup() == null )
            {
                String error = Intl.intl("No movement group is selected.");
                String fix = Intl.intl("Specify a movement group to join.");
                errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
            }
            else if ( obj.type.equals( JoinOccGroup.Type.LEAD_GROUP ) &&
                    !(Boolean) obj.getGroup().getProperty( OccGroupObj.PROP_REQUIRES_GROUP_LEADER ))
            {
                // Reached when the action type is LEAD_GROUP but the group's requires-leader
                // property is false.
                String error = Intl.intl("This action must be used with a movement group or a movement group template that follows a leader.");
                String fix = String.format(Intl.intl("Check the Follow Leader checkbox in the dialog for %s"), guiUtil.escapeHTML( obj.getGroup().getName()));
                errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
            }
        });


        registerIcon( ChangeBehavior.class, behaviorIcon );
        registerType( ChangeBehavior.class, Intl.intl("Change Behavior"));

        registerIcon( ChangeProfile.class, occupantProfileIcon );
        registerType( ChangeProfile.class, Intl.intl("Change Profile"));
        // Every target profile of Change Profile goes through the same profile check used for
        // occupants.
        registerErrors( ChangeProfile.class,     false, List.of( IBehaviorAction.class ),
                (events) -> isModified( events, OccProfile.class ) || isModified( events, ChangeProfile.class ),
                (md,analysis,obj,errors) ->
        {
            // getAllTargetProfiles may list several profiles; each one is checked separately.
            for ( OccProfile prof : obj.getAllTargetProfiles() )
            {
                getResolvedProfileErrors( obj, prof, errors,
                        Intl.intl("Change profile or remove profile from target profiles list."));
            }
        });

        registerIcon( ChangeProfileProp.class, changeOccProfilePropIcon );
        registerType( ChangeProfileProp.class, Intl.intl("Change Profile Property"));
        // Value errors come from the profile property itself; see changeProfilePropErrors.
        registerBasicErrors( ChangeProfileProp.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> changeProfilePropErrors( md, analysis, obj ));


        registerIcon( RevertProfileProp.class, revertOccProfilePropIcon );
        registerType( RevertProfileProp.class, Intl.intl("Reset Profile Property"));
        registerBasicErrors( RevertProfileProp.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> revertProfilePropErrors( md, analysis, obj ));


        registerIcon( ChangeTags.class, changeTagsIcon );
        registerType( ChangeTags.class, Intl.intl("Change Tags"));
        registerBasicErrors( ChangeTags.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> changeTagsErrors( md, analysis, obj ));


        registerIcon( LookAt.class, lookAtIcon );
        registerType( LookAt.class, Intl.intl("Look At"));

        registerIcon( LookAhead.class, lookAheadIcon );
        registerType( LookAhead.class, Intl.intl("Look Ahead"));


        registerIcon( CreateAttractor.class, createAttractorIcon);
        registerType( CreateAttractor.class, Intl.intl("Create Trigger"));
        // Create Trigger takes both its superclass's generators and IBehaviorAction's.
        registerBasicErrors( CreateAttractor.class, true, List.of( IBehaviorAction.class ), (md,analysis,obj) -> createAttractorErrors( md, analysis, obj ));


        registerIcon( DestroyAttractor.class, destroyAtttractorIcon);
        registerType( DestroyAttractor.class, Intl.intl("Destroy Trigger"));
        registerBasicErrors( DestroyAttractor.class, true, List.of( IBehaviorAction.class ), (md,analysis,obj) -> destroyAttractorErrors( md, analysis, obj ));



        // Adds BehaviorRoot's icon and puts its type strings again with the same text, which
        // replaces the earlier entries for that class and slot.
        registerIcon( BehaviorRoot.class, behaviorIcon );
        registerType( BehaviorRoot.class, Intl.intl("Behavior Root"));

/////////////////////////////////////////////////////////////////////////
// Materials
/////////////////////////////////////////////////////////////////////////


        registerType( MaterialDB.class,		Intl.intl("Material Database"));
        // The material database reports no parent in the tree.
        register( MaterialDB.class,			FuncType.TV_GetParent,			(md,obj) -> null );

        registerType( Material.class,		Intl.intl("Material"));
        register( Material.class,			FuncType.GetCompositeRoot,		md -> md.materials);
        // Deleting a material is reported as undoable unless the database marks it as permanent.
        register( Material.class,			FuncType.IsDelUndoable,			(md,obj) -> !md.materials.isPermanent(obj) );
        // Deletion goes through the material database rather than a parent composite, and its
        // result is returned.
        register( Material.class,			FuncType.Delete,				new EntryPoint.Action<>()
        {
            @Override public Boolean perform(MerlinData md, Material obj, Object arg)
            {
                MaterialDB db = md.materials;
                return db.remove( obj, true );
            }
        } );
        // Returns whatever icon getIconsAsync provides immediately, and passes the first icon to
        // whenReady when the asynchronous load calls back.
        register( Material.class,			FuncType.TV_GetIcon,			new EntryPoint.AsyncGetter<Material, Icon>() {
            @Override
            public Icon get(MerlinData md, Material obj, Consumer<Icon> whenReady) {
                return guiUtil.getIconsAsync( icons -> whenReady.accept( icons[0] ), obj, 16, 16, 0,
                        new thunderheadeng.gui.guiUtil.ImageFilter[]{ thunderheadeng.gui.guiUtil.ImageFilter.NORMAL } )[0];
            }
        } );
        register( Material.class, FuncType.GetConflict, getStandardConflictGetter( Material.class ));



/////////////////////////////////////////////////////////////////////////
// Scenarios
/////////////////////////////////////////////////////////////////////////

        registerType( ScenarioRoot.class,		Intl.intl("Scenario_Root"));
        registerIcon( ScenarioRoot.class,		scenariosIcon );
        // The scenario root reports no parent in the tree.
        register( ScenarioRoot.class,			FuncType.TV_GetParent,		(md,obj) -> null );

        registerType( Scenario.class,			Intl.intl("Scenario"));
        registerIcon( Scenario.class,			scenariosIcon );
        register( Scenario.class,				FuncType.GetCompositeRoot,	md -> md.scenarios);
        // The default scenario is drawn bold and all others plain, ignoring any inherited font
        // rule.
        register( Scenario.class,               FuncType.TV_GetBaseFont,    (md, obj) -> obj.isDefault() ? s_bold : s_plain);
        register( Scenario.class,				FuncType.TV_GetIcon,		new EntryPoint.AsyncGetter<Scenario, Icon>() {
            @Override
            public Icon get(MerlinData md, Scenario obj, Consumer<Icon> whenReady) {
                return obj.newDecaratorIcon();
            }
        } );
        // The default scenario is left out of referencing lists; all others are shown.
        register( Scenario.class,               FuncType.CanShowInReferencingLists, (md, scenario) -> !scenario.isDefault() );
        // Scenario names are grouped over every scenario flattened from md.scenarios at each use.
        register( Scenario.class,				FuncType.GetUniqueNameGroup, 	    nameGroup( md -> md.scenarios.<Scenario>flatten(Scenario.class)));
        register( Scenario.class,               FuncType.GetNameFormatRules,        (md, obj) -> ScenarioUtil.getValidScenarioNamePredicate() );
        // Only the default scenario refuses deletion; null lets any other be deleted.
        register( Scenario.class,               FuncType.GetDeletionErr,            (md, obj) ->
        {
            if ( obj.isDefault() )
            {
                return new Exception(Intl.intl("Cannot delete the default Scenario."));
            }
            return null;
        });

/////////////////////////////////////////////////////////////////////////
// JSON Objects
/////////////////////////////////////////////////////////////////////////

        registerType( JsonObj.class,			Intl.intl("JSON"));
        register( JsonObj.class,				FuncType.GetCompositeRoot,		md -> md.json );
        // JSON objects share one "JsonObj" generator instance.
        register( JsonObj.class,				FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "JsonObj", 2 ) ));


/////////////////////////////////////////////////////////////////////////
// Scripts
/////////////////////////////////////////////////////////////////////////

        registerType( ScriptObj.class,			Intl.intl("Script"));
        register( ScriptObj.class,				FuncType.GetCompositeRoot,		md -> md.customScripts );
        register( ScriptObj.class,				FuncType.GetNameGenerator,		(md,obj) -> md.customScriptNameGen );


/////////////////////////////////////////////////////////////////////////
// Simulation Objects
/////////////////////////////////////////////////////////////////////////

        registerType( SimParams.class,			Intl.intl("Simulation Parameters"));

        registerType( MonteCarlo.class,			Intl.intl("Monte Carlo"));
        // Monte Carlo objects and the run action's properties are never shown in referencing
        // lists.
        register( MonteCarlo.class,         FuncType.CanShowInReferencingLists, (md, obj) -> false );

        // Registered on the nested ActionProps class of RunInferno; the ActionProps class
        // registered earlier is a different class.
        register( RunInferno.ActionProps.class, FuncType.CanShowInReferencingLists, (md, props) -> false );


        // run the sets through to build out classes
        for ( Pair<Class<?>,FuncType> funcEntry : s_funcs.keySet() )
        {
            get( funcEntry.v1);
        }
    }

	/**
	 * Async getter that returns the stored value at once and never calls whenReady; used for every
	 * fixed icon.
	 */
	private static class ConstantAsyncGetter<T, ReturnT> implements EntryPoint.AsyncGetter<T, ReturnT> {
		public final ReturnT value;

		public ConstantAsyncGetter(ReturnT value) {
			this.value = value;
		}
		@Override
		public ReturnT get(MerlinData md, T obj, Consumer<ReturnT> whenReady) {
			return value;
		}
	}

	/**
	 * Getter that returns the same stored value for every object and model, so a mutable value
	 * such as a name generator is shared by all users.
	 */
	private static class ConstantGetter<T, ReturnT> implements EntryPoint.Getter<T, ReturnT>
	{

		private final ReturnT d_value;

		public ConstantGetter(ReturnT value)
		{
			d_value = value;
		}

		@Override
		public ReturnT get(MerlinData md, T obj)
		{
			return d_value;
		}
	}

	/**
	 * Holds the cached lookup from a vehicle shape and behavior to the unsatisfied Wait for
	 * Assistance actions, each given as {action index, helpers still missing}.
	 */
	private static record NotEnoughAssisting(BiFunction<VehicleShape, Behavior, List<int[]>> getOccHelpersNeeded) {

	}

    /**
     * Overlays mgrIcon on a base icon to make a group icon; a null base gives a null result.
     */
    private static Icon getManagerIcon(Icon itemIcon) {return itemIcon == null ? null : new DecoratedIcon(itemIcon, mgrIcon, 3);}

    /**
     * One default per slot; a second call for the same slot replaces the first.
     */
    private static void registerDefault(FuncType funcType, EntryPoint.Func<?> func) {s_defaults.put(funcType, func);}

    /**
     * Every typed overload ends here. The cast only widens the type, and nothing is resolved until
     * get(Class) runs findFunc.
     */
    @SuppressWarnings("unchecked")
    private static <T> void register(Class<T> type, FuncType funcType, EntryPoint.Func<?> func) {s_funcs.put(new Pair<>(type, funcType), func);}

    /**
     * The Getter, Supplier, Action and Setter overloads let call sites pass a lambda or anonymous
     * class typed against T; each casts to Func and delegates.
     */
    @SuppressWarnings("unchecked")
    private static <T,ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Getter<T, ReturnT> getter) {register(type, funcType, (EntryPoint.Func<T>) getter);}

    @SuppressWarnings("unchecked")
    private static <T,ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Supplier<T, ReturnT> supplier) {register(type, funcType, (EntryPoint.Func<T>) supplier);}

    @SuppressWarnings("unchecked")
    private static <T,ReturnT,ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Action<T, ReturnT, ArgT> action) {register(type, funcType, (EntryPoint.Func<T>) action);}

    @SuppressWarnings("unchecked")
    private static <T,ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Setter<T, ArgT> setter) {register(type, funcType, (EntryPoint.Func<T>) setter);}

    /**
     * Fixed icons become a constant async getter in the TV_GetIcon slot.
     */
    private static void registerIcon(Class<?> type, Icon icon) {
        register(type, FuncType.TV_GetIcon, new ConstantAsyncGetter<>(icon));
    }

    /**
     * Derives the type string from the category, for example "Trigger Group" becomes
     * "Trigger_Group".
     */
    private static void registerType(Class<?> type, String category) {registerType(type, category, makeValidType(category));}

    /**
     * Sets the TypeString and CategoryName slots together. Because both slots are filled, the
     * default TypeString derivation is bypassed for this class.
     */
    private static void registerType(Class<?> type, String categoryName, String typeString) {
        register(type, FuncType.TypeString, new ConstantGetter<>(typeString));
        register(type, FuncType.CategoryName, new ConstantGetter<>(categoryName));
    }

    /**
     * Resolves by the object's runtime class, so a subclass with no registrations of its own still
     * finds its supertypes' functions; obj must not be null.
     */
    @SuppressWarnings("unchecked")
    public static <T> EntryPoint<T> get(T obj) {return (EntryPoint<T>) get(obj.getClass());}

    /**
     * Synchronized so the cache check and insert happen as one step. The first call for a class
     * assembles its entry point and every later call returns the cached one.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> EntryPoint<T> get(Class<T> clazz) {
        // A cached entry point is returned unchanged, even if registrations were added after it
        // was built.
        EntryPoint<T> ep = (EntryPoint<T>) s_entryPoints.get(clazz);
        if (ep != null) return ep;

        // Each resolved function is cast to the shape its slot expects. A function of another
        // shape registered for a slot throws ClassCastException here; the closing loop of the
        // static block builds every registered class, so such an error shows up while the class
        // initializes.
        TVEntryPoint<T> tvep = new TVEntryPoint<>(
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetName),
                (EntryPoint.Setter) findFunc(clazz, FuncType.TV_SetName),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_CanRename),
                (EntryPoint.AsyncGetter) findFunc(clazz, FuncType.TV_GetIcon),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetBaseFont),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_IsVisible),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_IsEnabled),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetForcedAutoexpand),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_IsLeaf),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetChildren),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetParent)
        );

        // Arguments are positional and must follow the EntryPoint constructor's order exactly.
        ep = new EntryPoint<>(
                clazz,
                tvep,
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetDeletionErr),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetConflict),
                (EntryPoint.Action) findFunc(clazz, FuncType.Delete),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsAutoDeleteGroup),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsDelUndoable),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsVisible),
                (EntryPoint.Setter) findFunc(clazz, FuncType.SetVisible),
                (EntryPoint.Supplier) findFunc(clazz, FuncType.GetCompositeRoot),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetNameFormatRules),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetNameGenerator),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetUniqueNameGroup),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsIndexed),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsMovable),
                (EntryPoint.Getter) findFunc(clazz, FuncType.ShowBounds),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TypeString),
                (EntryPoint.Getter) findFunc(clazz, FuncType.CategoryName),
                (EntryPoint.Getter) findFunc(clazz, FuncType.DomainRequiredType),
                (EntryPoint.Getter) findFunc(clazz, FuncType.CanShowInReferencingLists),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetErrorGens)
        );

        // Cached under the exact class that was asked for, so a subclass builds and caches its own
        // entry point.
        s_entryPoints.put(clazz, ep);
        return ep;
    }

    /**
     * Appends an error and returns the collection the caller must keep. An empty input, such as an
     * immutable Collections.emptyList, is swapped for a new ArrayDeque, so a list only allocates
     * when the first error arrives.
     */
    private static Collection<SimError> lazyAdd(Collection<SimError> coll, SimError err) {
        // An empty collection is replaced even when it is mutable, which is why callers assign the
        // result back.
        if (coll.isEmpty()) coll = new ArrayDeque<>();
        coll.add(err);
        return coll;
    }

    /**
     * Returns the registered function or the slot's default. The result is null only when both are
     * missing, which for the shown registrations can happen only for GetNameFormatRules.
     */
    @SuppressWarnings("unchecked")
    private static <T extends IMerlinObj> EntryPoint.Func<T> findFunc(Class<?> clazz, FuncType funcType) {
        EntryPoint.Func<T> func = findFuncHelper(clazz, funcType);
        // The default applies only after the whole supertype search finds nothing.
        return func != null ? func : (EntryPoint.Func<T>) s_defaults.get(funcType);
    }

    /**
     * Depth-first search: the exact class, then the entire superclass chain including the
     * superclasses' interfaces, then the class's own interfaces in declaration order. For C
     * extends B implements I, with B implements J, the order is C, B, B's superclasses, J, then I.
     */
    @SuppressWarnings("unchecked")
    private static <T extends IMerlinObj> EntryPoint.Func<T> findFuncHelper(Class<?> clazz, FuncType funcType) {
        // try getting it specifically
        if (clazz == null) return null;
        // An exact-class registration always wins over anything inherited.
        EntryPoint.Func<T> func = (EntryPoint.Func<T>) s_funcs.get(new Pair<Class<?>, FuncType>(clazz, funcType));
        if (func != null) return func;

        // look in superclass
        func = (EntryPoint.Func<T>) findFuncHelper(clazz.getSuperclass(), funcType);
        // The superclass search returns before the class's own interfaces are tried, so a
        // registration on a superclass or its interfaces beats one on a directly implemented
        // interface.
        if (func != null) return func;

        // look in interfaces
        for (Class<?> c : clazz.getInterfaces()) {
            // Interfaces have a null superclass, so the recursion continues only through their
            // super-interfaces.
            func = (EntryPoint.Func<T>) findFuncHelper(c, funcType);
            if (func != null) return func;
        }

        // Null here tells findFunc to use the default.
        return null;
    }

    /**
     * Returns the cache's live values view, not a copy; it holds only classes built so far, and
     * the lock covers only obtaining the view.
     */
    public synchronized static Collection<EntryPoint> getAll() {return s_entryPoints.values();}

    /**
     * The conflict getter flattens the composite root resolved for the comparable's runtime class
     * and returns the first member of clazz that theUtil.equal matches, or null when none matches
     * or the root has none.
     */
    private static <T> EntryPoint.Getter<T, T> getStandardConflictGetter(Class<T> clazz) {return new EntryPoint.Getter<T,T>() {
        @Override public T get(MerlinData md, T comparable) {
            // The root comes from the comparable's entry point, so a subclass that registers a
            // different root is searched in that root.
            @SuppressWarnings("unchecked") Collection<T> members = EntryPointFactory.get(comparable).getRootComposite(md).flatten(clazz);
            for (T conflict : members) if (theUtil.equal(comparable, conflict)) return conflict;
            return null;
        }
    };}

    /**
     * Typed alias for ConstantGetter that lets the compiler infer T from where the getter is used.
     */
    private static <T,RetT> EntryPoint.Getter<T,RetT> always(RetT value) {
        return new ConstantGetter<>(value);
    }

    /**
     * The dirty predicate used by registerBasicErrors returns false for every set of events.
     */
    private static <T> ErrorAnalysis.IIsDirtyPredicate<? super T> getBasicErrorsDirtyTest() {
        return (events) -> {return false;};
    }

    /**
     * One object source per class is cached. The source is a function of the model that streams
     * every member of the class flattened from its composite root, and it resolves that root only
     * when called, not at registration.
     */
    private static <T> ErrorAnalysis.IObjectSource<? extends T> objSourceFromRoot(Class<T> type) {
        // get(t) runs inside the source lambda, so the class's entry point is built on the first
        // use of the source rather than during registration.
        return s_objSources.computeIfAbsent(type, t -> (md) -> EntryPointFactory.get(t).getRootComposite(md).flatten(t).stream());
    }

    /**
     * Adapts a check that returns a collection of errors to the consumer-based generator used by
     * registerErrors.
     */
    private static <T> void registerBasicErrors(
            Class<T> type,
            boolean getSuperClassErrors,
            Collection<Class<? super T>> interfaceErrors,
            TriFunction<? super MerlinData,? super ErrorAnalysis,? super T,Collection<? extends SimError>> getErrors
    ) {
        registerErrors(
            type,
            getSuperClassErrors,
            interfaceErrors,
            getBasicErrorsDirtyTest(),
            (md,analysis,obj,consumeErrors) -> {
                // The returned collection may be empty or immutable; it is only iterated.
                Collection<? extends SimError> errors = getErrors.apply(md,analysis,obj);
                errors.forEach(consumeErrors);
            }
        );
    }

    /**
     * Wraps a dirty test and a generate function into one generator whose objects come from the
     * class's root.
     */
    private static <T> void registerErrors(
            Class<T> type,
            boolean getSuperClassErrors,
            Collection<Class<? super T>> interfaceErrors,
            ErrorAnalysis.IIsDirtyPredicate<? super T> isDirty,
            ErrorAnalysis.IGenerateErrors<? super T> generate
    ) {
        registerErrors(
                type,
                getSuperClassErrors,
                interfaceErrors,
                new ErrorAnalysis.ErrorGenerator<>(
                        objSourceFromRoot(type),
                        isDirty,
                        generate
                )
        );
    }

    /**
     * Stores the generators for the class's GetErrorGens slot. When supertypes are listed, each
     * request prepends the generators of those supertypes.
     */
    @SuppressWarnings("unchecked")
    private static <T> void registerErrors(
            Class<T> type,
            boolean getSuperClassErrors,
            Collection<Class<? super T>> interfaceErrors,
            ErrorAnalysis.IErrorGenerator<? super T>... generators
    ) {
        // The superclass is added only when the flag is true and a superclass exists; interfaces
        // are included only when listed explicitly. For example, EgressCorridor with false and
        // IEgressComp yields {IEgressComp}.
        Stream<Class<? super T>> superClassStream = (getSuperClassErrors && type.getSuperclass() != null)
                                                    ? Stream.concat(Stream.of(type.getSuperclass()), interfaceErrors.stream())
                                                    : interfaceErrors.stream();
        // Collecting into a set removes duplicates but does not keep a fixed order among the
        // supertypes.
        Set<Class<? super T>> superClasses = superClassStream.collect(Collectors.toSet());
        // With no supertypes the list is fixed once and shared by every call.
        if (superClasses.isEmpty()) {
            register(type, FuncType.GetErrorGens, always(Arrays.asList(generators)));
        } else {
            // With supertypes, the list is rebuilt on each request, so supertype generators are
            // resolved when asked for, through those supertypes' own entry points.
            register(type, FuncType.GetErrorGens, (md,obj) -> {
                List<ErrorAnalysis.IErrorGenerator<? super T>> gens = new ArrayList<>(superClasses.size() + generators.length);
                for (Class<? super T> superType : superClasses) {
                    // A supertype's GetErrorGens may chain further up, for example a class with
                    // the flag set gets its superclass's list, which may itself include that
                    // superclass's listed interfaces.
                    gens.addAll(EntryPointFactory.get(superType).getErrorGenerators(md, obj));
                }
                // The class's own generators always come after the inherited ones.
                gens.addAll(Arrays.asList(generators));
                return gens;
            });
        }
    }

    /**
     * Upper bound on how many occupants the source's flow rate produces, given the source's seed
     * and the simulation's maximum run time.
     */
    private static int getTotNumOccs(MerlinData md, OccSourceObj os) {
        IFunction1d flowRate = os.get(OccSourceObj.PROP_FLOW_RATE);
        return flowRate.getMaxNumOccs(os.getSeed(), md.simParams.get(SimParams.RUNTIME_MAX));
    }

    /**
     * Shared table built once per analysis and rebuilt when profiles, occupants, sources,
     * behaviors, vehicle shapes or simulation parameters change. It counts how many occupants use
     * each behavior, and for each behavior the k-th Assist Occupants action adds that count to
     * round k for its team.
     */
    private static NotEnoughAssisting getNotEnoughAssisting(ErrorAnalysis errAnalysis) {
        return errAnalysis.getSharedValue(
                "NOT_ENOUGH_ASSISTING",
                (md,key) -> {
                    // Round index, meaning the position of an Assist Occupants action within its
                    // behavior, mapped to helpers per team. For example, a behavior used by 3
                    // occupants with Assist actions for T1 and then T2 adds 3 to round 0 for T1
                    // and 3 to round 1 for T2.
                    Map<Integer, Map<AssistedEvacTeam,int[]>> rounds = new HashMap<>();
                    // Factories for computeIfAbsent; single-element int arrays serve as mutable
                    // counters inside the maps.
                    Function<Integer, Map<AssistedEvacTeam,int[]>> newBehaviorRound = i -> new IdentityHashMap<>();
                    Function<AssistedEvacTeam,int[]> newTeamCount = t -> new int[]{0};

                    // Behaviors are keyed by identity and kept in first-seen order.
                    Map<Behavior,int[]> usedBehaviors = new LinkedIdentityHashMap<>();
                    Function<Behavior,int[]> newCount = b -> new int[]{0};

                    for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
                        // Each placed occupant adds one to its behavior's count.
                        usedBehaviors.computeIfAbsent(agent.getBehavior(), newCount)[0]++;
                    }
                    for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
                        double totNumOccs = getTotNumOccs(md, os);
                        // Sources that can produce no occupants contribute nothing.
                        if (totNumOccs == 0) continue;
                        IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
                        for (var entry : behaviors.getWeights().entrySet()) {
                            // A source adds its weight times its total, rounded; for example
                            // weight 0.25 with 10 occupants adds round(2.5) = 3.
                            int numBehaviorOccs = (int) Math.round(entry.getValue() * totNumOccs);
                            usedBehaviors.computeIfAbsent(entry.getKey(), newCount)[0] += numBehaviorOccs;
                        }
                    }
                    for (var entry : usedBehaviors.entrySet()) {
                        Behavior behavior = entry.getKey();
                        int numOccsUsing = entry.getValue()[0];
                        int roundix = 0;
                        // The round index restarts at 0 for every behavior, so the first Assist
                        // action of every behavior falls into round 0.
                        for (AssistOccupants ao : behavior.flatten(AssistOccupants.class)) {
                            AssistedEvacTeam team = ao.get(AssistOccupants.TEAM);
                            // A team listed by several behaviors in the same round accumulates all
                            // their counts.
                            Map<AssistedEvacTeam,int[]> round = rounds.computeIfAbsent(roundix, newBehaviorRound);
                            round.computeIfAbsent(team, newTeamCount)[0] += numOccsUsing;
                            ++roundix;
                        }
                    }

                    // Shared zero counter for teams missing from a round; it is only read.
                    final int[] noCount = new int[]{0};
                    // For each Wait for Assistance action, works out how many helpers may still be
                    // missing. Helpers start at the shape's number of attach positions, each
                    // requested team's count in a round is subtracted, and any round that reaches
                    // zero or below satisfies the action.
                    Function<Pair<VehicleShape,Behavior>,List<int[]>> getOccHelpersNeeded = pair -> {
                        VehicleShape shape = pair.v1;
                        Behavior behavior = pair.v2;
                        // Stays an immutable empty list until the first unsatisfied action, so
                        // satisfied behaviors allocate nothing.
                        List<int[]> errors = Collections.emptyList();
                        int goalIx = 0;
                        // goalIx counts every action in flatten order, not only the Wait actions,
                        // so the stored index matches the action's position in the behavior.
                        for (IBehaviorAction a : behavior.flatten(IBehaviorAction.class)) {
                            if (!(a instanceof WaitForAssistance wfa)) {
                                ++goalIx;
                                continue;
                            }

                            // Keeps the largest shortfall over all rounds. For example, 4 attach
                            // positions, requested team T1, and rounds with T1=1 and T1=2 give
                            // shortfalls 3 and 2, so 3 is reported.
                            int maxHelpersRemaining = 0;
                            if (!rounds.isEmpty()) {
                                Set<AssistedEvacTeam> requestedTeams = wfa.get(WaitForAssistance.TEAMS);
                                // a single round that supplies enough helpers clears the requirement
                                l3: for (Map<AssistedEvacTeam,int[]> teamAssists : rounds.values()) {
                                    // Each round starts again from the full number of attach
                                    // positions.
                                    int helpersRemaining =
                                            shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                                    // When the action requests no particular teams, every team
                                    // active in that round counts.
                                    Set<AssistedEvacTeam> teams = requestedTeams.isEmpty()
                                                                  ? teamAssists.keySet()
                                                                  : requestedTeams;
                                    for (AssistedEvacTeam team : teams) {
                                        int nassists = teamAssists.getOrDefault(team, noCount)[0];
                                        // The shortfall reaches zero or below as soon as the
                                        // listed teams cover the attach positions, and then no
                                        // other round matters.
                                        if ((helpersRemaining -= nassists) <= 0) {
                                            maxHelpersRemaining = 0;
                                            break l3;
                                        }
                                    }

                                    // Only reached when this round left helpers missing.
                                    maxHelpersRemaining = Math.max(maxHelpersRemaining, helpersRemaining);
                                }
                            } else {
                                // Without any Assist rounds, every attach position is unfilled.
                                maxHelpersRemaining = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                            }

                            if (maxHelpersRemaining > 0) {
                                if (errors.isEmpty()) errors = new ArrayList<>(1);
                                // The index is zero-based here; the messages add 1 when showing
                                // it.
                                errors.add(new int[]{goalIx, maxHelpersRemaining});
                            }
                            ++goalIx;
                        }
                        return errors;
                    };
                    // Results are cached per (shape, behavior) pair in a synchronized map, so each
                    // pair is traced at most once per table.
                    Map<Pair<VehicleShape,Behavior>,List<int[]>> occHelpersNeeded =
                            Collections.synchronizedMap(new HashMap<>());
                    return new NotEnoughAssisting(
                            (shape,behavior) -> occHelpersNeeded.computeIfAbsent(
                                    new Pair<>(shape, behavior),
                                    getOccHelpersNeeded
                            )
                    );
                },
                (md,events) -> {
                    // The listed types are the ones whose changes invalidate the counts or the
                    // traces.
                    Predicate<Class<?>> isModified = type -> isModified(events, type);
                    return isModified.test(OccProfile.class) ||
                            isModified.test(EgressAgent.class) ||
                            isModified.test(OccSourceObj.class) ||
                            isModified.test(Behavior.class) ||
                            isModified.test(VehicleShape.class) ||
                            isModified.test(SimParams.class);
                }

        );
    }

    /**
     * One moderate error per Wait for Assistance action that may lack helpers, for an occupant
     * whose profile has a vehicle shape.
     */
    private static void getNotEnoughAssistingErrors(
            Consumer<? super SimError> errors,
            MerlinData md,
            ErrorAnalysis errAnalysis,
            EgressAgent agent
    ) {
        VehicleShape shape = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
        // Occupants whose profile shape is VehicleShape.NONE are never checked.
        if (shape == VehicleShape.NONE) return;
        Behavior behavior = agent.getBehavior();
        // The table lookup is shared with every other occupant and source that has the same shape
        // and behavior.
        List<int[]> nNeeded = getNotEnoughAssisting(errAnalysis).getOccHelpersNeeded.apply(shape, behavior);
        if (nNeeded.isEmpty()) return;

        for (int[] error : nNeeded) {
            // The action number is the stored index plus one, so the first action shows as 1.
            String cause = String.format(
                    Intl.intl("Occupant might not be assisted by enough occupants in Behavior:\"%s\" action %d."),
                    guiUtil.escapeHTML(behavior.getName()),
                    error[0] + 1
            );
            String fix = String.format(
                    Intl.intl("Have at least %d more occupants assist the teams in this behavior action."),
                    error[1]
            );
            errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, agent));
        }
    }

    /**
     * Checks each profile and behavior pair of the source whose expected occupant count rounds to
     * at least one, and reports the same shortfalls as for placed occupants.
     */
    private static void getNotEnoughAssistingErrors(
            Consumer<? super SimError> errors,
            MerlinData md,
            ErrorAnalysis errAnalysis,
            OccSourceObj os
    ) {
        double totNumOccs = getTotNumOccs(md, os);
        // A source that can produce no occupants is not checked.
        if (totNumOccs == 0) return;

        Map<Behavior,Double> behaviors = os.<IUrn<Behavior>>get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
        Map<OccProfile,Double> profiles = os.<IUrn<OccProfile>>get(OccSourceObj.PROP_PROFILE_DIST).getWeights();

        for (var pentry : profiles.entrySet()) {
            // Profiles whose shape is VehicleShape.NONE are skipped.
            VehicleShape shape = pentry.getKey().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
            if (shape == VehicleShape.NONE) continue;
            OccProfile profile = pentry.getKey();
            for (var bentry : behaviors.entrySet()) {
                // For example, 20 occupants with profile weight 0.5 and behavior weight 0.1 gives
                // 1 and is checked, while weight 0.02 gives round(0.4) = 0 and is skipped.
                int noccs = (int) Math.round(totNumOccs * pentry.getValue() * bentry.getValue());
                if (noccs == 0) continue;
                Behavior behavior = bentry.getKey();
                List<int[]> nNeeded = getNotEnoughAssisting(errAnalysis).getOccHelpersNeeded.apply(shape, behavior);
                if (nNeeded.isEmpty()) continue;

                for (int[] error : nNeeded) {
                    String cause = String.format(
                            Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", might not be assisted by enough occupants in behavior action %3$d."),
                            guiUtil.escapeHTML(profile.getName()),
                            guiUtil.escapeHTML(behavior.getName()),
                            error[0] + 1
                    );
                    String fix = String.format(
                            Intl.intl("Have at least %d more occupants assist the teams in this behavior action."),
                            error[1]
                    );
                    // The error references the source, the behavior and the profile.
                    errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, os, behavior, profile));
                }
            }
        }
    }

	private static <T> EntryPoint.Getter<T, EntryPoint.INameGroup> nameGroup(Function<MerlinData, ? extends Collection<?>> getter)
	{
		// The group is the getter itself, so each use recomputes the member collection from the
		// model it is given.
		EntryPoint.INameGroup group = getter::apply;
		return new ConstantGetter<>(group);
	}

	/**
	 * Holds the cached lookup from a vehicle shape and behavior to elevator actions that fail,
	 * each given as (1-based action number, nominal load required).
	 */
	private static record FitInElevator(BiFunction<VehicleShape, Behavior, List<Pair<Integer, Integer>>> getErrors) {

	}

	/**
	 * Shared table rebuilt when profiles, occupants, sources, behaviors, vehicle shapes or
	 * elevators change. It walks each behavior's actions while tracking how many helpers are
	 * attached, and records elevator actions in which no candidate elevator's nominal load covers
	 * the vehicle plus its helpers.
	 */
	private static FitInElevator getFitInElevator(ErrorAnalysis errAnalysis)
	{
		return errAnalysis.getSharedValue("FIT_IN_ELEVATOR", (md, key) ->
		{
			Collection<Elevator> elevators = md.elevators.flatten(Elevator.class);
			// With no elevators in the model every lookup returns an empty list and nothing is
			// traced.
			if (elevators.isEmpty())
			{
				return new FitInElevator((vs, b) -> Collections.emptyList());
			}
			Function<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> getError = p ->
			{
				// Behaviors without Goto Elevators need no trace.
				Collection<GotoElevators> goToElevators = p.v2.flatten(GotoElevators.class);
				Collection<IBehaviorAction> allActions = p.v2.flatten(IBehaviorAction.class);
				/* If no goto elevators, then can skip evaluation */
				if (goToElevators.isEmpty())
				{
					return Collections.emptyList();
				}
				/* Get number of occupants covering this vehicle shape's area, assumes circular occupants */
				Point3d[] points = p.v1.getBodyPoints();
				// Area of the vehicle's body polygon, used to estimate how many occupants the
				// vehicle replaces.
				double area = Util3D.simplePolygonArea(Arrays.asList(points));
				// Area of a circle of radius 0.24, about 0.181.
				double occArea = Math.PI * Math.pow(0.24, 2.0);
				// For example, a body area of 1.0 gives 1.0 / 0.181 = 5.53, which rounds to 6
				// occupants.
				int correspondingOccCount = (int) Math.round(area / occArea);
				/* Work through behavior actions and evaluate if minimum number of occupants fit into the elevators */
				Map<Elevator, Boolean> checked = new HashMap<>();
				// Action numbers start at 1 and count every action.
				int actionID = 1;
				// Helpers attached at the current point in the behavior.
				int currentHelperCount = 0;
				List<Pair<Integer, Integer>> errorActionIDs = new ArrayList<>();
				for (IBehaviorAction action : allActions)
				{
					if (action instanceof WaitForAssistance)
					{
						/* Only waiting for assistance adds helpers. */
						currentHelperCount += ((Point3d[]) p.v1.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS)).length;
						// A wait adds one helper per attach position; fit results cached per
						// elevator are then discarded because the helper count changed.
						checked.clear();
					}
					else if (action instanceof DetachAssistants)
					{
						// Detaching drops the helpers to zero and again discards cached fits.
						currentHelperCount = 0;
						checked.clear();
					}
					else if (action instanceof GotoElevators gte)
					{
						boolean isError = true;
						Set<Elevator> els = gte.getElevators();
						// An empty selection means every elevator in the model is a candidate.
						if (els.isEmpty())
						{
							els = new HashSet<>(elevators);
						}
						if(els.isEmpty())
						{
							isError = false;
						}
						for (Elevator el : els)
						{
							// Copy of the helper count that the lambda below can capture, since
							// the running counter is reassigned.
							int chc = currentHelperCount;
							// Caches the fit test per elevator until the helper count next
							// changes.
							final boolean fit = checked.computeIfAbsent(el, elev ->
							{
								// The nominal load is read as a plain number and compared with the
								// occupant estimate plus helpers; for example 6 + 2 = 8 fits a
								// load of 8 but not 7.
								double load = elev.getNominalLoad().get(Unit.ONE);
								return correspondingOccCount + chc <= load;
							});
							// The action stays in error only if no candidate fits; the loop stops
							// at the first elevator that fits.
							isError &= !fit;
							if (fit)
							{
								break;
							}
						}
						if (isError)
						{
							// Records the action number and the load that would be needed.
							errorActionIDs.add(new Pair<>(actionID, correspondingOccCount + currentHelperCount));
						}
					}
					actionID++;
				}
				return errorActionIDs;
			};
			// Results are cached per (shape, behavior) pair.
			Map<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> errorCache = Collections.synchronizedMap(new HashMap<>());
			return new FitInElevator((vs, b) -> errorCache.computeIfAbsent(new Pair<>(vs, b), getError));
		}, (md, events) ->
		{
			Predicate<Class<?>> isModified = type -> isModified(events, type);
			return isModified.test(OccProfile.class)
				   || isModified.test(EgressAgent.class)
				   || isModified.test(OccSourceObj.class) || isModified.test(Behavior.class)
				   || isModified.test(VehicleShape.class)
				   || isModified.test(Elevator.class);
		});
	}

	/**
	 * Reports elevator fit errors for the vehicle shape stored in the occupant's profile values;
	 * an occupant without one is not checked.
	 */
	private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> errors, MerlinData md, ErrorAnalysis errAnalysis, EgressAgent agent)
	{
		VehicleShape vs = (VehicleShape) agent.getStoredProfileVal(OccProfile.PROP_VEHICLE_SHAPE).value();
		if (vs == null)
		{
			return;
		}
		Behavior behavior = agent.getBehavior();
		// Shared with sources and other occupants that have the same shape and behavior.
		List<Pair<Integer, Integer>> errorActions = getFitInElevator(errAnalysis).getErrors.apply(vs, behavior);
		if (errorActions.isEmpty())
		{
			return;
		}

		for (var action : errorActions)
		{
			Integer actionID = action.v1;
			Integer minLoad = action.v2;
			String cause = String.format(Intl.intl("Occupant cannot fit into any elevator in behavior action %1$d, minimum nominal load required is %2$d."), actionID, minLoad);
			String fix = String.format(Intl.intl("Increase nominal load of at least one elevator used in behavior action:%1$d to %2$d."), actionID, minLoad);
			// Each failing action gives one moderate error, created without a referenced object.
			errors.accept(new SimError(SimError.Level.MODERATE, cause, fix));
		}
	}

	/**
	 * Checks every listed profile with a non-null vehicle shape against every listed behavior,
	 * whatever their weights.
	 */
	private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> errors, MerlinData md, ErrorAnalysis errAnalysis, OccSourceObj source)
	{
		for (OccProfile prof : ((IUrn<OccProfile>)source.<IUrn<OccProfile>>getProperty(OccSourceObj.PROP_PROFILE_DIST)).getWeights().keySet())
		{
			VehicleShape vs = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			if (vs == null)
			{
				continue;
			}
			for (Behavior behavior : ((IUrn<Behavior>)source.<IUrn<Behavior>>getProperty(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet())
			{
				List<Pair<Integer, Integer>> errorActions = getFitInElevator(errAnalysis).getErrors.apply(vs, behavior);
				for (var action : errorActions)
				{
					Integer actionID = action.v1;
					Integer minLoad = action.v2;
					String cause = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", cannot fit into any elevator in behavior action %3$d, minimum nominal load required is %4$d."),
												 guiUtil.escapeHTML(prof.getName()), guiUtil.escapeHTML(behavior.getName()), actionID, minLoad);
					String fix = String.format(Intl.intl("Increase Nominal Load of at least one elevator used in behavior action %1$d to %2$d."), actionID, minLoad);
					// The error references the profile and the behavior.
					errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, prof, behavior));
				}
			}
		}
	}

	/**
	 * Called from the static block to register the camera tour's icon and type string.
	 */
	static void registerCameraTour()
	{
		registerIcon(CameraTour.class, cameraTourIcon);
		registerType(CameraTour.class, Intl.intl("Camera Tour"));
	}

	/**
	 * Checks an enabled double-deck elevator. There must be at least 4 levels, an even number
	 * below the discharge level, at least one and an even number above the upper discharge level,
	 * and every consecutive pair of levels must be the same height apart as the discharge pair.
	 */
	private static void getDoubleDeckElevatorWarnings(Consumer<? super SimError> errors, MerlinData md, Elevator elevator)
	{
		Object enabledObj = elevator.getProperty(MerlinData.ENABLED);
		// An absent or non-Boolean ENABLED counts as enabled; only an explicit false skips the
		// checks.
		boolean enabled = (enabledObj instanceof Boolean && (Boolean) enabledObj)
						  || !(enabledObj instanceof Boolean);

		if (enabled && elevator.isDoubleDeck())
		{
			ElevatorRoom dischargeRoom = elevator.getDischargeRoom();
			// The levels are taken from all nested ElevatorRoom members, in the order
			// getDeepMembers returns them.
			List<ElevatorRoom> rooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));

			// Verify that room list contains a discharge room and find its index.
			int index = 0;
			// Finds the discharge room's position by identity.
			for (ElevatorRoom room : rooms)
			{
				if (dischargeRoom == room)
				{
					break;
				}
				index++;
			}
			// The assertion runs only with assertions enabled; without them a missing discharge
			// room leaves the index equal to the list size.
			assert (index < rooms.size());

			// Verify double-deck elevator levels.
			int beforeDischarge = index; // Amount of levels that appear before a discharge level.
			// Levels above the discharge pair. For example, levels [L0, L1, D, D+1, L4, L5] with D
			// at index 2 give 2 before and 6 - 2 - 2 = 2 after, so every count test passes.
			int afterDischarge = rooms.size() - index - 2; // Amount of levels that appear after a top discharge level.
			boolean incorrectNumberOfLevels = false;

			// Fewer than 4 levels is critical, and the other count tests still run and may add
			// more errors.
			if (rooms.size() < 4)
			{
				errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain at least 4 levels."), Intl.intl("Connect the double-deck elevator to additional levels."), elevator));
				incorrectNumberOfLevels = true;
			}

			// Levels below the discharge level must come in pairs.
			if (beforeDischarge % 2 != 0)
			{
				errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain an even number of levels under the discharge level."), Intl.intl("Make sure the double-deck elevator contains even number of levels under the discharge level."), elevator));
				incorrectNumberOfLevels = true;
			}

			// Negative means the discharge level is the last one, so it has no upper partner; that
			// case skips the even test.
			if (afterDischarge < 0)
			{
				errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain at least one level above the discharge level."), Intl.intl("Make sure the double-deck elevator contains at least one level above the discharge level."), elevator));
				incorrectNumberOfLevels = true;
			}
			else if (afterDischarge % 2 != 0)
			{
				errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain an even number of levels above the upper discharge level."), Intl.intl("Make sure the double-deck elevator contains even number of levels above the upper discharge level."), elevator));
				incorrectNumberOfLevels = true;
			}

			// The height tests run only when every count test passed, which makes the total even
			// so each pair index i + 1 is in range.
			if (!incorrectNumberOfLevels)
			{
				// Verify double-deck elevator floors heights.
				double dischargeBottomHeight = dischargeRoom.getBounds().getMinZ();
				double dischargeTopHeight = rooms.get(index + 1).getBounds().getMinZ();
				// Reference spacing: the upper discharge level's bottom minus the discharge
				// level's bottom.
				double dischargeTopToBottom = dischargeTopHeight - dischargeBottomHeight;

				// Steps through the levels two at a time, pairing index 0 with 1, 2 with 3, and so
				// on.
				for (int i = 0; i < rooms.size(); i += 2)
				{
					ElevatorRoom er1 = rooms.get(i);
					ElevatorRoom er2 = rooms.get(i + 1);

					double er1Height = er1.getBounds().getMinZ();
					double er2Height = er2.getBounds().getMinZ();
					double distanceTopToBottom = er2Height - er1Height;

					// Compared through theUtil.eq with a tolerance argument of 1e-6.
					if (!theUtil.eq(distanceTopToBottom, dischargeTopToBottom, 1e-6))
					{
						errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Distances between odd and even elevator levels within pairs of levels in a double-deck elevator have to be equal to the distance between discharge floors."), Intl.intl("Change height of floors to match the requirement."), elevator));
						// At most one height error is raised.
						break;
					}
				}

				// Check that the upper discharge level is connected to a floor.
				if (elevator.getConnectedFloor(rooms.get(index + 1)) == null)
				{
					// The upper discharge level, the one just after the discharge room, must
					// connect to a floor.
					errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Elevator is not connected at its upper discharge floor."), Intl.intl("Make sure the elevator's doors are enabled at the upper discharge floor or change the elevator's discharge floor."), elevator));
				}
			}
		}
	}

	/**
	 * Warns, for each obstacle that prevents occupant placement, when the source's model
	 * intersects the obstacle's search model. The wording depends on whether the source enforces
	 * its flow rate.
	 */
	private static void getOverlappingOccSourceAndObstaclesErrors(Consumer<? super SimError> errors, MerlinData md, OccSourceObj obj)
	{
		// Candidate obstacles are found first with a box test on the source bounds.
		Collection<EgressBlockage> blockages = GeomUtil.findPreventingBlockages(md, new AABoxTest(obj.getBounds(), 1e-6), 1);
		if (blockages.isEmpty())
		{
			return;
		}
		// A source with no model cannot be tested and produces no warning.
		OccSourceObj.ModelRep occSourceModel = obj.getModel();
		if (occSourceModel == null)
		{
			return;
		}

		for (EgressBlockage eb : blockages)
		{
			// Obstacles that allow occupant placement are skipped.
			if (!eb.getPreventOccPlacement())
			{
				continue;
			}

			// The last argument and the source's solid flag are passed to the intersection test as
			// they are.
			final NmtSolidUtil.IntersectionResult overlapResult = NmtSolidUtil.testIntersection(eb.getSearchModel(), occSourceModel.rep(), occSourceModel.isSolid(), true);
			// Overlap counts when the test is positive. For a non-solid source model, touching
			// also counts: face contact when the model has faces, and edge adjacency when it has
			// only edges.
			BooleanSupplier testResult = () -> {
				if (overlapResult.positive)
				{
					return true;
				}

				if (!occSourceModel.isSolid())
				{
					if (!occSourceModel.rep().getFaces().isEmpty())
					{
						return overlapResult == NmtSolidUtil.IntersectionResult.TOUCHING_FACE;
					}
					else if (!occSourceModel.rep().getEdges().isEmpty())
					{
						return overlapResult == NmtSolidUtil.IntersectionResult.MODEL2_EDGE_ADJACENT_MODEL1;
					}
				}
				return false;
			};

			if (testResult.getAsBoolean())
			{
				String msg;
				// The enforce flag is drawn from its urn with a new unseeded Random.
				if ((boolean) obj.getProp(OccSourceObj.PROP_ENFORCE_FLOWRATE).<IUrn<Boolean>>get().getValue(new Random()))
				{
					msg = Intl.intl(String.format("Occupant source enforces flow rate and intersects obstacle %s, which doesn't allow occupants. The source may need to produce some occupants inside the obstacle.", eb.getName()));
				}
				else
				{
					msg = Intl.intl(String.format("Occupant source doesn't enforce flow rate and intersects obstacle %s, which doesn't allow occupants. The source may produce fewer occupants than expected.", eb.getName()));
				}
				// The warning references the source and the obstacle.
				errors.accept(new SimError(SimError.Level.MODERATE, msg, Intl.intl("Move the obstacle or occupant source bounds so that they do not overlap or uncheck 'Prevent Occupant Placement' on obstacle."), obj, eb));
			}
		}
	}

	/**
	 * Builds a new movement-group generator on each call. Movement groups and templates each get
	 * their own instance, and both are rechecked when occupants, behaviors, group actions or
	 * groups change.
	 */
	private static final ErrorAnalysis.ErrorGenerator<OccGroupObj> getOccGroupObjErrorGenerator()
	{
		return new ErrorAnalysis.ErrorGenerator<>(objSourceFromRoot(OccGroupObj.class),
												  events -> isModified(events, EgressAgent.class)
															|| isModified(events, Behavior.class)
															|| isModified(events, ChangeBehavior.class)
															|| isModified(events, GotoOccTarget.class)
															|| isModified(events, OccGroupTypeObj.class)
															|| isModified(events, OccGroupObj.class),
												  (md, analysis, group, errors) ->
												  {
													  // Shared by the disabled-proxy case and the
													  // disabled-leader case below.
													  String disabledLeaderErrorMsg = Intl.intl("Movement group leader is disabled.");
													  String disabledLeaderFix = Intl.intl("Enable the movement group leader.");

													  boolean multipleBehaviors = false;
													  Object groupEnabledObj = group.getProperty(MerlinData.ENABLED);
													  // Here the group's checks run only when ENABLED is
													  // exactly true; an absent property counts as
													  // disabled, unlike the elevator checks.
													  boolean groupEnabled = (groupEnabledObj instanceof Boolean && (Boolean) groupEnabledObj);
													  if (groupEnabled)
													  {
														  Behavior behavior = null;
														  // Proxies are the group's members. Proxies without a
														  // Boolean ENABLED and proxies of non-occupants are
														  // skipped.
														  for (var p : group.flatten(Proxy.class))
														  {
															  Object enabled = p.getProperty(MerlinData.ENABLED);
															  if (!(enabled instanceof Boolean))
															  {
																  continue;
															  }
															  ICompElement obj = p.getObj();
															  if (!(obj instanceof EgressAgent agent))
															  {
																  continue;
															  }
															  // A disabled member that is the leader of a
															  // leader-following group, and not a template, is
															  // critical.
															  if (!(Boolean) enabled)
															  {
																  if (!(group instanceof OccGroupTypeObj) && ((boolean) group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER))
																	  && (group.getProperty(OccGroupObj.PROP_GROUP_LEADER)) == agent)
																  {
																	  errors.accept(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
																  }
															  }
															  else
															  {
																  // The first enabled member's behavior is the
																  // reference; the first member with a different
																  // behavior adds a single error.
																  if (behavior == null)
																  {
																	  behavior = agent.getBehavior();
																  }
																  else if (!multipleBehaviors && agent.getBehavior() != behavior)
																  {
																	  String errorMsg = Intl.intl("Occupants in the movement group have multiple behaviors. Movement group members must share the same behavior.");
																	  String fix = Intl.intl("Change the behavior of selected occupants.");
																	  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
																	  multipleBehaviors = true;
																  }
															  }
														  }
														  // Checks are made on the reference behavior only,
														  // which assumes members share it.
														  if (behavior != null)
														  {
															  // Any Change Behavior anywhere inside the behavior
															  // with more than one target is critical; only the
															  // first one found is reported.
															  Collection<ChangeBehavior> changeBehaviorActions = behavior.deepFlatten(ChangeBehavior.class);
															  for (ChangeBehavior changeBehavior : changeBehaviorActions)
															  {
																  if (changeBehavior.getAllTargetBehaviors().size() > 1)
																  {
																	  // The behavior named in the message is the Change
																	  // Behavior's parent in the hierarchy.
																	  String errorMsg = String.format(Intl.intl("Occupants in the movement group have behavior change with multiple options in behavior %s. Only a single-option behavior change is allowed for movement group members."), guiUtil.escapeHTML(((Behavior) md.hierarchy.getParent(changeBehavior)).getName()));
																	  String fix = Intl.intl("Change the behavior of movement group members.");
																	  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
																	  break;
																  }
															  }
															  // Grouped occupants may not use a behavior that goes
															  // to occupant targets.
															  getGotoOccTargetErrors(errors, analysis, group, true, behavior);
														  }

														  // Leader checks apply only to actual groups that
														  // require a leader, in order: the leader is set,
														  // then enabled, then a member.
														  if (!(group instanceof OccGroupTypeObj) && (boolean) (group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)))
														  {
															  EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
															  if (leader == null)
															  {
																  String errorMsg = Intl.intl("Movement group leader is not set.");
																  String fix = Intl.intl("Set the movement group leader to one of the movement group members.");
																  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
															  }
															  else if (!leader.isEnabled())
															  {
																  errors.accept(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
															  }
															  else if (group.flatten(Proxy.class).stream().noneMatch(p -> p.getObj() == leader))
															  {
																  errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Movement group leader is not a member of the group."), Intl.intl("Select a group member as the leader."), group));
															  }
														  }
													  }
													  // Templates need a group size of at least one.
													  if (group instanceof OccGroupTypeObj groupType)
													  {
														  // With profiles specified, the per-profile minimums
														  // are summed; the loop stops once 1.0 is reached.
														  // For example, minimums 0, 0.5 and 0.5 sum to 1.0
														  // and pass.
														  if ((boolean) groupType.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
														  {
															  Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profData = groupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
															  double minTotal = 0.0;
															  for (OccProfile prof : profData.keySet())
															  {
																  minTotal += profData.get(prof).prefNumberOfMembers.getMin().get(Unit.ONE);
																  if (minTotal >= 1.0)
																  {
																	  break;
																  }
															  }
															  if (minTotal < 1.0)
															  {
																  String errorMsg = OccGroupsPanel.MIN_WARNING;
																  String fix = Intl.intl("Review movement group creation parameters.");
																  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
															  }
														  }
														  else
														  {
															  // Without profiles, the minimum of the
															  // preferred-size curve must be at least 1.
															  double min = groupType.<ICurve>getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS).getMin().get(Unit.ONE);
															  if (min < 1)
															  {
																  String errorMsg = OccGroupsPanel.MIN_WARNING;
																  String fix = Intl.intl("Review group creation parameters.");
																  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
															  }
														  }
													  }
												  });
	}

	/**
	 * A map from pairs of behaviors and assistance states to lists of assistance error generators. Each generator
	 * produces an error for the given object.
	 */
	private static record AssistWarnings(Map<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>> value) {
	}

  /**
   * Thrown from inside a behavior trace to abandon it when a Change Behavior or Change Profile has
   * more than one target. It is caught silently, and errors added before the throw stay in the
   * list.
   */
  private static class CannotTraceException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Checks one action against the actions before it in its behavior, and whether it sits last when
   * it must.
   */
  private static void getBehaviorActionErrors(
      MerlinData md,
      IBehaviorAction obj,
      Consumer<? super SimError> errors) {
    // The action's parent is taken to be its Behavior; an action with no parent is skipped.
    Behavior behavior = (Behavior) md.hierarchy.getParent(obj);
    if (behavior == null)
      return;

    // Counts the actions before obj in flatten order.
    int tindex = 0;
    for (IBehaviorAction action : behavior.flatten(IBehaviorAction.class)) {
      if (action == obj)
        break;

      // Each earlier Change Behavior with a target that does not end in Resume Prior can keep the
      // occupant from returning, so this action might not be reached.
      if (action instanceof ChangeBehavior) {
        ChangeBehavior cb = (ChangeBehavior) action;
        for (Behavior targetBehavior : cb.getAllTargetBehaviors()) {
          Optional<IBehaviorAction> targetLast = targetBehavior.getLastAction();
          // Targets with no actions, or ending with Resume Prior, are fine.
          if (!targetLast.isPresent() || targetLast.get() instanceof ResumePrior)
            continue;

          errors.accept(new SimError(
              SimError.Level.MODERATE,
              String.format(intl("Behavior action, %s, might not be reached because of a prior Change Behavior action."), guiUtil.escapeHTML(obj.getName())),
              intl("Change the prior Change Behavior action so all its target behaviors end with a \"Resume Prior\" action."),
              obj, targetBehavior));
          // At most one warning per earlier Change Behavior.
          break;
        }
      }

      tindex++;
    }
    // For example, with 3 members an action that must be last has to be at index 2.
    if (obj.mustBeLast() && tindex!=behavior.getMembers().size()-1) {
      String error = String.format(intl("%s must be last in the behavior list."), guiUtil.escapeHTML(obj.getName()));
      String fix = String.format(intl("Delete %s or drag it until it is the last action in the behavior list."), guiUtil.escapeHTML(obj.getName()));
      errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, obj));
    }
  }

  /**
   * Shared list of behaviors whose last action is a Goto Rooms with a refuge filter, rebuilt when
   * behaviors, occupants or occupiable components change.
   */
  private static Collection<Behavior> getRefugeRoomBehaviors(ErrorAnalysis errAnalysis) {
    return errAnalysis.<String, List<Behavior>>getSharedValue(
        "REFUGE_ROOM_BEHAVIORS",
        (md, key) -> md.behaviors.flatten(Behavior.class).stream()
          .filter(b -> {
            Optional<IBehaviorAction> last = b.getLastAction();
            if (!last.isPresent())
              return false;
            Object lastAction = last.get();
            // Behaviors ending with any other kind of action are excluded.
            return (lastAction instanceof GotoRooms) && isGotoRefugeRoom((GotoRooms)lastAction);
          })
          .collect(Collectors.toList()),
        (md,events) -> isModified(events, Behavior.class) || isModified(events, EgressAgent.class) || isModified(events, IEgressOccupiable.class));
  }

  private static boolean isGotoRefugeRoom(GotoRooms action) {
    return action.getFilter() instanceof RefugeFilter;
  }

  /**
   * Compares the capacity of a refuge action's target rooms with the occupants heading there. The
   * count includes occupants of other refuge behaviors whose target rooms are all among this
   * action's rooms.
   */
  private static void getRefugeRoomSizeWarnings(Consumer<? super SimError> errors, MerlinData md, ErrorAnalysis errAnalysis, GotoRooms b1Action) {
    if (!isGotoRefugeRoom(b1Action))
      return;
    // The nearest Behavior ancestor owns the action; with none there is nothing to count.
    Behavior b1 = md.hierarchy.getAncestor(b1Action, Behavior.class);
    if (b1 == null)
      return;

    Collection<Behavior> refugeRoomBehaviors = getRefugeRoomBehaviors(errAnalysis);

    Collection<? extends IEgressComp> b1TargetRooms = Collections.emptyList();
    try {
      // If resolving the target rooms throws, the stack trace is printed and the check is
      // abandoned.
      b1TargetRooms = b1Action.getDestination().getExitComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }
    // Capacity is the sum of whole-person limits of each occupiable target room.
    int totalCapacity = 0;
    for (Object o : b1TargetRooms) {
      if (!(o instanceof IEgressOccupiable))
        continue;
      IEgressOccupiable room = (IEgressOccupiable) o;
      // Density is the reciprocal of the waiting-space token's area, and it is the same for every
      // room.
      double density = 1.0/PredefOccArea.Token.WAITING_SPACES.area.getValue(SIUS.unit(2));
      double area = room.getArea().getValue(SIUS.unit(4));
      // Each room's result from maxPersons is added to an int total.
      totalCapacity += KnownFuncs.maxPersons(area, density);
    }

    // Counts only placed occupants whose behavior is this one; occupants from sources are not
    // counted.
    int numAgents = md.agents.flatten(EgressAgent.class, a -> a.getBehavior() == b1).size();
    // Each other refuge behavior adds its occupants only when its target rooms are a subset of
    // this action's rooms.
    for (Behavior b2 : refugeRoomBehaviors) {
      if (b2 == b1)
        continue;

      // get() is safe because every behavior in the shared list was filtered on having a Goto
      // Rooms last action.
      GotoRooms b2Action = (GotoRooms) b2.getLastAction().get();
      Collection<? extends IEgressComp> b2TargetRooms = Collections.emptyList();
      try {
        b2TargetRooms = b2Action.getDestination().getExitComponents();
      }
      catch (Exception e) {
        e.printStackTrace();
        continue;
      }

      // For example, if this action targets {R1, R2}, a behavior targeting {R1} is added but one
      // targeting {R1, R3} is not.
      if (b2TargetRooms.isEmpty() || !b1TargetRooms.containsAll(b2TargetRooms))
        continue;

      numAgents += md.agents.flatten(EgressAgent.class, a -> a.getBehavior() == b2).size();
    }
    // More occupants than capacity gives a moderate error with an empty remedy.
    if (numAgents > totalCapacity) {
      String error = String.format(intl("Refuge rooms are not large enough for all occupants seeking refuge."));
      String fix = "";
      errors.accept(new SimError(SimError.Level.MODERATE, error, fix, b1Action));
    }
  }

  private static <OccT,ProfT> void getValueErrors(
      IMerlinObj obj,
      IProfileProp<OccT,ProfT> pprop,
      ProfT value,
      Consumer<? super SimError> errors) {
    // Binds the property's type parameters so the value can be passed on, and uses the object's
    // domain as the MerlinData.
    pprop.getValueErrors((MerlinData) obj.getDomain(), obj, value, errors);
  }

  /**
   * For example, "Stair/Ramp A" becomes "Stair_Ramp_A".
   */
  public static String makeValidType(String str) {
    return str
        .replace(' ', '_')
        .replace('/', '_')
        .replace('\\', '_');
  }

  /**
   * Answers assistance errors from a shared cache keyed by behavior and initial assistance state.
   * Errors are stored as functions of the reporting object, so one trace serves both occupants and
   * sources, each getting its own wording.
   */
  private static void getAssistedEvacErrors(
      ErrorAnalysis analysis,
      IMerlinObj obj,
      OccProfile profile,
      Behavior behavior,
      Consumer<? super SimError> errors) {
    // The cache is rebuilt when profiles, occupants, sources, behaviors or vehicle shapes change.
    AssistWarnings assistWarnings = analysis.getSharedValue(
        "ASSISTED_EVAC_WARNINGS",
        (md, key) -> new AssistWarnings(Collections.synchronizedMap(new HashMap<>())),
        (md, events) -> isModified(events, OccProfile.class) || isModified(events, EgressAgent.class) || isModified(events, OccSourceObj.class) || isModified(events, Behavior.class) || isModified(events, VehicleShape.class));
    // AssistState equality ignores the profile itself, so profiles with the same attach-point
    // count and assistance flag share one trace.
    Pair<Behavior,AssistState> key = new Pair<>(behavior, new AssistState(profile));
    List<Function<IMerlinObj,SimError>> gens = assistWarnings.value.computeIfAbsent(key, p -> {
      List<Function<IMerlinObj,SimError>> errGens = new ArrayList<>();
      // A null behavior produces no errors.
      if (p.v1 != null)
        getAssistedEvacErrors(p.v2, p.v1, errGens);
      return errGens;
    });
    for (Function<IMerlinObj,SimError> gen : gens)
      errors.accept(gen.apply(obj));
  }

  /**
   * Walks the behavior's path, updating the assistance state at each action and recording error
   * functions. A branching Change Behavior or Change Profile abandons the trace.
   */
  private static void getAssistedEvacErrors(
      AssistState initState,
      Behavior behavior,
      List<Function<IMerlinObj,SimError>> errors) {
    try {
      // The trace works on a clone, so the AssistState used as the cache key keeps the fields its
      // hash was computed from.
      AssistState state = initState.clone();
      behavior.tracePath(bnode -> {
        // More than one possible target makes the path ambiguous, so the trace stops here.
        if (
            bnode.action instanceof ChangeBehavior && ((ChangeBehavior)bnode.action).getAllTargetBehaviors().size() > 1
          || bnode.action instanceof ChangeProfile && ((ChangeProfile)bnode.action).getAllTargetProfiles().size() > 1)
          throw new CannotTraceException();

        if (bnode.action instanceof ChangeProfile) {
          ChangeProfile cp = (ChangeProfile) bnode.action;
          // An empty Change Profile returns early without changing the state.
          if (cp.getAllTargetProfiles().isEmpty())
            return null;
          // A single-target Change Profile replaces the shape and the assistance flag, but leaves
          // the waiting flag alone.
          OccProfile prof = cp.getAllTargetProfiles().iterator().next();
          state.update(prof);
        }
        else if (bnode.action instanceof ChangeProfileProp) {
          state.update((ChangeProfileProp) bnode.action);
        }
        else if (bnode.action instanceof RevertProfileProp) {
          state.update((RevertProfileProp) bnode.action);
        }
        else if (bnode.action instanceof DetachAssistants) {
          // Detaching without a prior wait is critical; the waiting flag is cleared either way.
          if (!state.waitingForOrReceivingAssistance) {
            String error = intl("Detach from Assistants action must be preceded by a Wait for Assistance action.");
            String fix = intl("Add a Wait for Assistance action before the Detach from Assistants action.");
            errors.add(o -> new SimError(SimError.Level.CRITICAL, error, fix, o));
          }
          state.waitingForOrReceivingAssistance = false;
        }
        else if (bnode.action instanceof WaitForAssistance) {
          // Only the first matching case adds an error: a second wait while already waiting, then
          // no vehicle (-1), then a vehicle with no attach positions (0).
          if (state.waitingForOrReceivingAssistance) {
            String error = intl("Assistance doesn't end before another Wait for Assistance action starts.");
            String fix = intl("Remove the second Wait for Assistance action, or add a Detach from Assistants action.");
            errors.add(o -> new SimError(SimError.Level.CRITICAL, error, fix, o));
          }
          else if (state.numVehicleAttachPoints==-1) {
            // -1 means the current profile state has no vehicle shape.
            String err = intl("Occupants must have a polygon shape when they request assistance.");
            String fix = intl("Change shape to a polygon before requesting assistance or do not request assistance in the occupant's behavior.");
            errors.add(o -> new SimError(SimError.Level.CRITICAL, err, fix, o));
          }
          else if (state.numVehicleAttachPoints==0) {
            // The wording depends on whether the reporting object is a source.
            errors.add(o -> {
              boolean generatedOccs = o instanceof OccSourceObj;
              String err;
              if (generatedOccs)
                err = intl("Generated occupants do not have any positions defined for attached occupants.");
              else
                err = intl("Occupant vehicle does not have any positions defined for attached occupants.");
              String fix = intl("In vehicle shape, define attached occupant positions.");
              return new SimError(SimError.Level.MODERATE, err, fix, o);
            });
          }
          // The state is marked as waiting even when an error was recorded.
          state.waitingForOrReceivingAssistance = true;
        }
        else if (bnode.action instanceof IDestinationAction) {
          // Any destination action taken while assistance is required and not yet requested gives
          // a moderate error.
          if (state.requiresAssistance && !state.waitingForOrReceivingAssistance) {
            errors.add(o -> {
              boolean generatedOccs = o instanceof OccSourceObj;
              String err, fix;
              if (generatedOccs) {
                err = intl("Generated occupants require assistance to move but do not request assistance through their behavior.");
                fix = intl("Change behavior or change profile so occupants do not require assistance.");
              }
              else {
                err = intl("Occupant requires assistance to move but does not request assistance through its behavior.");
                fix = intl("Change behavior or change profile so occupant does not require assistance.");
              }
              return new SimError(SimError.Level.MODERATE, err, fix, o);
            });
          }
        }
        return null;
      });
    }
    catch (CannotTraceException e1) {}
  }

  /**
   * A type counts as modified when its record reports a modification, unless the record holds only
   * property changes and all of them are selection or visibility changes. For example, a pure
   * selection change returns false.
   */
  public static boolean isModified(Events events, Class<?> type) {
    IEventRecord<?> rec = events.getEvents(type);
    return rec.isModified() && (!rec.areChangesOnly() || !rec.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY));
  }

  /**
   * Shared identity set of behaviors in which some path contains a Goto Occupant Target, rebuilt
   * when behaviors or Change Behavior actions change.
   */
  private static Set<Behavior> getBehaviorsGotoOccTargets(ErrorAnalysis errAnalysis) {
    return errAnalysis.<String, Set<Behavior>>getSharedValue(
        "BEHAVIORS_GO_TO_OCC_TARGETS",
        (md, key) -> md.behaviors.flatten(Behavior.class).stream().filter(behavior -> behavior.somePathsContain(GotoOccTarget.class))
          .collect(Collectors.toCollection(LinkedIdentityHashSet::new)),

        (md,events) -> isModified(events, Behavior.class) || isModified(events, ChangeBehavior.class));
  }

  /**
   * Reads the profile's requires-assistance urn.
   */
  private static boolean requiresAssistance(OccProfile prof) {
    return requiresAssistance(prof.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE));
  }
  /**
   * The urn is expected to be constant. Its first value is used, and an empty urn reads as false.
   */
  private static boolean requiresAssistance(IUrn<Boolean> requiresAssistance) {
    assert requiresAssistance.isConstant();
    return requiresAssistance.stream()
        .findFirst()
        .orElse(false);
  }

  /**
   * A profile has a vehicle when its vehicle shape property is non-null.
   */
  private static boolean hasVehicle(OccProfile prof) {
    return prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE)!=null;
  }

  /**
   * True when assistance is required but there is no vehicle to attach helpers to.
   */
  private static boolean requiresAssistanceWithNoVehicle(OccProfile prof) {
    return !hasVehicle(prof) && requiresAssistance(prof);
  }

  /**
   * Only grouped sources are checked; the error references the source and the behavior.
   */
  private static void getGotoOccTargetErrors(
      Consumer<? super SimError> errors,
      ErrorAnalysis errAnalysis,
      IMerlinObj source,
      boolean isInGroup,
      Behavior behavior) {

    if (isInGroup && getBehaviorsGotoOccTargets(errAnalysis).contains(behavior)) {
      errors.accept(new SimError(
          SimError.Level.MODERATE,
          String.format(intl("Occupants in movement groups cannot use a behavior that goes to occupant targets. See behavior, %1$s."), MerlinUtil.getName(behavior)),
          intl("Use a different behavior or change the referenced behavior."),
          source, behavior));
    }
  }

  /**
   * Applied to the behavior assigned directly to an occupant or source, and to each behavior in a
   * source's distribution.
   */
  private static void getBadDirectBehaviorErrors(
      Consumer<? super SimError> errors,
      IMerlinObj source,
      Behavior behavior) {
    // if the last target action is a resume prior, error gracefully

    Optional<IBehaviorAction> taction = behavior.getLastAction();
    if (taction.isPresent() && taction.get() instanceof ResumePrior) {
      errors.accept(new SimError(
          SimError.Level.CRITICAL,
          String.format(intl("%1$s cannot directly reference a behavior that ends with a \"Resume Prior\" action."), guiUtil.escapeHTML(MerlinUtil.getName(source))),
          intl("Use a different behavior or change the referenced behavior."),
          source, behavior));
    }
  }

  /**
   * Reports each placement-preventing obstacle that contains the occupant's point.
   */
  private static void getInsidePreventingBlockageErrors(
      MerlinData md,
      OccLocation occLoc,
      Consumer<? super SimError> errors,
      EgressAgent occ) {
    // Occupants without a location or room are skipped here; they already get the not-in-a-room
    // error.
    if (occLoc==null || occLoc.room==null)
      return;

    // Candidates are found with a point box test first, then confirmed by an exact containment
    // test per obstacle.
    Collection<EgressBlockage> blockages = GeomUtil.findPreventingBlockages(md, new PointInAABoxTest(occLoc.point, 1e-6), 1);
    for (EgressBlockage blockage : blockages) {
      boolean blocking = GeomUtil.doBlockagesContainPoint(Set.of(blockage), occLoc.point);
      if (!blocking)
        continue;

      String error = String.format(intl("%1$s is placed in a blocking obstacle %2$s."), guiUtil.escapeHTML(occ.getName()), blockage.getName());
      String fix = intl("Delete or move to another location, or disable obstacle's 'Prevent Occupant Placement' property.");
      errors.accept(new SimError(SimError.Level.MODERATE, error, fix, occ, blockage));
    }
  }

  /**
   * Critical when the profile requires assistance without a vehicle. Occupants get occupant
   * wording and other objects get wording that names the profile; the caller supplies the remedy
   * text.
   */
  private static void getResolvedProfileErrors(
      IMerlinObj obj,
      OccProfile profile,
      Consumer<? super SimError> errors,
      String fixProfile) {
    if (requiresAssistanceWithNoVehicle(profile)) {
      if (obj instanceof EgressAgent) {
        String error = intl("Only occupants with vehicle shapes can receive assistance.");
        errors.accept(new SimError(SimError.Level.CRITICAL, error, fixProfile, obj));
      }
      else {
        String error = String.format(intl("Profile, \"%s\", requires assistance but has no vehicle shape."), guiUtil.escapeHTML(profile.getName()));
        errors.accept(new SimError(SimError.Level.CRITICAL, error, fixProfile, obj));
      }
    }
  }

  /**
   * A Destroy Trigger with no triggers selected is moderate. The raw Collection return fits the
   * basic-error function type.
   */
  private static Collection destroyAttractorErrors(MerlinData md, ErrorAnalysis analysis, DestroyAttractor obj) {
    List<SimError> errors = new ArrayList<>();

    if (obj.getAttractors().isEmpty()) {
      errors.add(new SimError(SimError.Level.MODERATE,
          intl("No triggers selected to destroy."),
          intl("Select a trigger template to destroy."),
          obj));
    }

    return errors;
  }

  /**
   * A fixed location with no room is critical, and no selected triggers is moderate; both can be
   * reported.
   */
  private static Collection createAttractorErrors(MerlinData md, ErrorAnalysis analysis, CreateAttractor obj) {
    List<SimError> errors = new ArrayList<>();

    if (obj.getLocation()==CreateAttractor.LocationMode.FIXED_LOCATION && obj.getFixedRoom()==null){
      errors.add(new SimError(SimError.Level.CRITICAL,
          intl("Trigger create location is not in a room."),
          intl("Move trigger create location to a room."),
          obj));
    }

    if (obj.getAttractors().isEmpty()) {
      errors.add(new SimError(SimError.Level.MODERATE,
          intl("No triggers selected to create."),
          intl("Select a trigger template to create."),
          obj));
    }

    return errors;
  }

  /**
   * Starts from the immutable empty list and allocates only if the operation requires tags and
   * none are set.
   */
  private static Collection changeTagsErrors(MerlinData md, ErrorAnalysis analysis, ChangeTags obj) {
    Collection<SimError> errors = Collections.emptyList();
    if (!((ChangeTags.Operation)obj.get(ChangeTags.OPERATION)).tagsCanBeEmpty) {
      if (obj.get(ChangeTags.TAGS).isEmpty()) {
        errors = lazyAdd(errors, new SimError(
            SimError.Level.CRITICAL,
            "<html>" + intl("<i>Tags</i> must not be empty."),
            intl("Specify tags in the property panel."),
            obj));
      }
    }
    return errors;
  }

  /**
   * A missing property is critical; lazyAdd supplies the mutable collection.
   */
  private static Collection revertProfilePropErrors(MerlinData md, ErrorAnalysis analysis, RevertProfileProp obj) {
    Collection<SimError> errors = Collections.emptyList();
    if (obj.get(RevertProfileProp.PROFILE_PROP)==null) {
      errors = lazyAdd(errors, new SimError(
          SimError.Level.CRITICAL,
          intl("A property must be specified."),
          intl("Specify a property to change."),
          obj));
    }
    return errors;
  }

  /**
   * Objects not attached to a model get no errors, because the value check needs the domain.
   */
  private static Collection changeProfilePropErrors(MerlinData md, ErrorAnalysis analysis, ChangeProfileProp obj) {
    if (obj.getDomain() == null)
      return List.of();

    List<SimError> errors = new ArrayList<>(2);
    // Runs only when a profile property is selected; the property itself reports value errors into
    // the list.
    obj.getProfileProp().ifPresent(pprop -> getValueErrors(obj, (IProfileProp) pprop, obj.get(ChangeProfileProp.VALUE), errors::add));
    return errors;
  }

  /**
   * Awareness limited to rooms with no rooms listed means the assistant can reach no clients.
   */
  private static Collection assistOccupantsErrors(MerlinData md, ErrorAnalysis analysis, AssistOccupants obj) {
    ArrayList<SimError> errors = new ArrayList<>();
    if (obj.get(AssistOccupants.CLIENT_AWARENESS) == ClientAwareness.ROOMS) {
      if (obj.get(AssistOccupants.ROOMS).isEmpty()) {
        errors.add(new SimError(SimError.Level.MODERATE,
            intl("No rooms are specified. Assistant will not be able to assist any clients."),
            intl("Specify rooms for the assistant."),
            obj));
      }
    }
    return errors;
  }

  /**
   * Returns no errors; the registration exists only so the listed IBehaviorAction generators
   * apply.
   */
  private static Collection gotoOccTargetErrorsEmpty(MerlinData md, ErrorAnalysis analysis, GotoOccTarget obj) {
    return Collections.emptyList();
  }

	/**
	 * Moderate when no queues are selected.
	 */
	private static Collection checkGotoQueue(MerlinData md, ErrorAnalysis analysis, GotoQueue obj) {
		List<SimError> errors = new ArrayList<SimError>();
		if (obj.getQueues().isEmpty()) {
			String error = Intl.intl("No queues are selected.");
			String fix = Intl.intl("Specify queues to go to.");
			errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
		}
		return errors;
	}

	/**
	 * Critical when the waypoint has no room.
	 */
	private static Collection checkGotoWaypoint(MerlinData md, ErrorAnalysis analysis, GotoWaypoint obj) {
		List<SimError> errors = new ArrayList<SimError>();
		if (obj.getRoom() == null) {
			errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Waypoint is not in a room."),
					Intl.intl("Move waypoint to a room."), obj));
		}
		return errors;
	}

	/**
	 * Moderate when the obstacle is displayed as CAD geometry linked to its search shape, but the
	 * picked node is still the empty node.
	 */
	private static Collection checkEgressBlockage(MerlinData md, ErrorAnalysis analysis, EgressBlockage obj) {
		List<SimError> errs = new ArrayList<SimError>();
		if (obj.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM &&
				obj.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get() &&
				obj.getProp(EgressBlockage.CAD_GEOM).get().node == GeomNodeUtil.EMPTY_NODE) {
			errs.add(new SimError(SimError.Level.MODERATE,
				Intl.intl("No imported geometry has been picked for the obstacle."),
				Intl.intl("Select the obstacle and click <b>Pick</b> to choose imported geometry or uncheck <b>Link shape to CAD geometry</b>"),
				obj));
		}
		return errs;
	}

	/**
	 * Critical when the door's two sides are different elevator rooms.
	 */
	private static Collection checkElevatorDoor(MerlinData md, ErrorAnalysis analysis, ElevatorDoor obj) {
		List<SimError> errors = new ArrayList<SimError>();

		if (obj.getRoom1() instanceof ElevatorRoom && obj.getRoom2() != obj.getRoom1() && obj.getRoom2() instanceof ElevatorRoom) {
			SimError error = new SimError(SimError.Level.CRITICAL, Intl.intl("Elevator doors can only be connected to one elevator."),
					Intl.intl("Delete one of the elevators."), obj);
			errors.add(error);
		}

		return errors;
	}

	/**
	 * Disabled doors report nothing. At most one connection error is raised, checked in order: no
	 * rooms, one room on a non-exit, then an elevator room on an ordinary door. Exits may also get
	 * a one-way warning.
	 */
	private static Collection<SimError> checkEgressDoor(MerlinData md, ErrorAnalysis analysis,
			EgressDoor obj) {
		// lazyAdd turns the immutable empty set into a mutable collection on the first error.
		Collection<SimError> errors = Collections.emptySet();
		if (!obj.isEnabled() ) {
			return errors;
		}
		String error = null;
		String fix = null;
		IEgressOccupiable room1 = obj.getRoom1();
		IEgressOccupiable room2 = obj.getRoom2();
		if (room1 == null && room2 == null) {
			error = String.format(Intl.intl("%s is not connected to any elements."), guiUtil.escapeHTML(obj.getName()));
			fix = Intl.intl("Delete door.");
		}
		else if((room1 == null || room2 == null) && !obj.isExit() ) {
			error = String.format(Intl.intl("Non-exit, %s, is only connected to one room."), guiUtil.escapeHTML(obj.getName()));
			fix = Intl.intl("Delete or adjust handles to connect to another room.");
		}
		else if (!(obj instanceof ElevatorDoor) && (room1 instanceof ElevatorRoom || room2 instanceof ElevatorRoom) ) {
			error = String.format(Intl.intl("Doors may not be connected to an existing elevator."));
			fix = Intl.intl("Remove this door or reconnect to a non-elevator room.");
		}
		// The connection error is added only after all three tests chose at most one message.
		if (error != null) {
			errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL, error, fix, obj));
		}
		if ( obj.isExit() ) {
			// Exits are read through their discrete state values; any value other than open or
			// closed counts as a one-way marking.
			List<DiscreteVariant.Entry<EgressConnectorState>> state = VariantUtil.getDiscreteValues(obj.getRawState(),true);
			for ( DiscreteVariant.Entry<EgressConnectorState> entry : state ) {
				if ( entry.val == EgressConnectorState.CONNECTOR_OPEN || entry.val == EgressConnectorState.CONNECTOR_CLOSED ) {
					continue;
				}
				error = Intl.intl("One-way markings on exits are ignored.");
				fix = Intl.intl("Remove one-way marking on exit.");
				errors = lazyAdd(errors,new SimError(SimError.Level.MODERATE, error, fix, obj));
				// At most one one-way warning per exit.
				break;
			}
		}
		return errors;
	}

	/**
	 * Checks that the specified element doesn't overlap other elements and verifies
	 * non-manifoldness constraints on doors and corridors.
	 * */
	private static Collection<SimError> checkEgressComp(MerlinData md, ErrorAnalysis analysis,
			IEgressComp obj) {
		// Stays the immutable empty list unless lazyAdd swaps in a mutable one.
		Collection<SimError> errors = Collections.emptyList();
		boolean nonManifold = false;
		// Each conflict pairs another component with its type.
		Collection<Pair<IEgressComp, IEgressComp.ConflictType>> overlaps = obj.getConflicts();
		for (Pair<IEgressComp, IEgressComp.ConflictType> overlap : overlaps) {
			String msg = "";
			String fix = "";
			// EDGE conflicts give one moderate error each, NON_MANIFOLD conflicts only set a flag,
			// and other types are ignored.
			switch (overlap.v2) {
			case EDGE:
				msg = String.format(Intl.intl("%1$s overlaps %2$s."),
						guiUtil.escapeHTML(obj.getName()), guiUtil.escapeHTML(overlap.v1.getName()));
				fix = Intl.intl("Adjust edges so components no longer overlap.");
				break;
			case NON_MANIFOLD:
				nonManifold = true;
				break;
			default:
				; // ignore
			}
			// Only EDGE conflicts set a message, so the empty check skips the others.
			if (!msg.isEmpty()) {
				errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, fix, obj));
			}
		}
		// All non-manifold conflicts together give one error. The message is set for doors and
		// corridors; for other types the error is added with an empty message.
		if (nonManifold) {
			String msg = "";
			String fix = "";
			if (obj instanceof EgressDoor) {
				msg = String.format(Intl.intl("%s must be connected to exactly one or two rooms."),
						guiUtil.escapeHTML(obj.getName()));
			}
			else if (obj instanceof EgressCorridor) {
				msg = String.format(Intl.intl(
						"Each end of %s must be connected to an outer edge of exactly one room."),
						guiUtil.escapeHTML(obj.getName()));
			}
			errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, fix, obj));
		}
		return errors;
	}

	/**
	 * Disabled triggers report nothing. A missing room is critical only when the trigger needs a
	 * location.
	 */
	private static Collection checkAttractor(MerlinData md, ErrorAnalysis analysis, Attractor obj) {
		if (!obj.isEnabled())
			return Collections.emptyList();
		List<SimError> errors = new ArrayList<SimError>();
		if (obj.getRoom() == null && obj.requiresLocation()) {
			errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Trigger is not in a room."), Intl.intl("Move trigger to a room."), obj));
		}
		// Room awareness with no rooms listed means no occupant can see the trigger.
		if (obj.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS && obj.get(Attractor.ROOMS).isEmpty()) {
			errors.add(new SimError(SimError.Level.MODERATE, Intl.intl("No rooms are specified. Trigger will not be visible to any occupants."), Intl.intl("Specify rooms for the trigger."), obj));
		}
		return errors;
	}

	/**
	 * Disabled targets report nothing; a target without a room is critical.
	 */
	private static Collection checkOccTarget(MerlinData md, ErrorAnalysis analysis, OccTarget obj) {
		if (!obj.isEnabled())
			return Collections.emptyList();
		List<SimError> errors = new ArrayList<SimError>();
		if (obj.getRoom() == null) {
			errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Occupant target is not in a room."), Intl.intl("Move occupant target to a room."), obj));
		}
		return errors;
	}

	/**
	 * A service without a room gives one critical error.
	 */
	private static Collection checkQueueService(MerlinData md, ErrorAnalysis analysis, QueueService obj) {
		if (obj.getRoom() == null) {
			return Arrays.asList(new SimError(SimError.Level.CRITICAL, Intl.intl("Queue Service is not in a room."), Intl.intl("Move Queue Service to a room."), obj));
		}
		return Collections.emptyList();
	}

	/**
	 * A path node without a room gives one critical error.
	 */
	private static Collection checkQueuePathNode(MerlinData md, ErrorAnalysis analysis, QueuePathNode obj) {
		if (obj.getRoom() == null) {
			return Arrays.asList(new SimError(SimError.Level.CRITICAL, Intl.intl("Queue Path Node is not in a room."), Intl.intl("Move Queue Path Node to a room."), obj));
		}
		return Collections.emptyList();
	}

	/**
	 * Supplier that returns the stored value whatever model it is given; it is the
	 * GetCompositeRoot default with null.
	 */
	private static class ConstantSupplier<T, ReturnT> implements EntryPoint.Supplier<T, ReturnT> {

		private final ReturnT d_value;

		public ConstantSupplier(ReturnT value) {
			d_value = value;
		}

		@Override
		public ReturnT get(MerlinData md) {
			return d_value;
		}
	}

	/**
	 * The SetVisible and TV_SetName default, which ignores every call.
	 */
	private static class NullSetter<T, ArgT> implements EntryPoint.Setter<T, ArgT> {

		@Override
		public void set(MerlinData md, T obj, ArgT arg) {
			// Do nothing
		}
	}

	/**
	 * Action that does nothing and returns the stored value; the Delete default returns false.
	 */
	private static class NullAction<T, ReturnT, ArgT> implements EntryPoint.Action<T, ReturnT, ArgT> {

		private final ReturnT d_value;

		public NullAction(ReturnT defReturn) {
			d_value = defReturn;
		}

		@Override
		public ReturnT perform(MerlinData md, T obj, ArgT arg) {
			return d_value;
		}
	}

	private static abstract class MVMgrConstructor<T> implements EntryPoint.Action<T, Collection<? extends IMerlinDispMgr<?>>, ModelView> {
		private Collection<? extends IMerlinDispMgr<?>> d_managers;

		@Override
		public Collection<? extends IMerlinDispMgr<?>> perform(MerlinData md, T obj, ModelView mv) {
			if (d_managers != null)
				return d_managers;
			
			d_managers = create(md, obj, mv);
			return d_managers;
		}

		protected abstract Collection<? extends IMerlinDispMgr<?>> create(MerlinData md, T obj, ModelView mv);
	}

	/**
	 * Assistance state carried along a behavior trace. numVehicleAttachPoints is -1 without a
	 * vehicle, otherwise the number of attach positions. lastProfile is the profile that revert
	 * actions read back from.
	 */
	private static class AssistState implements Cloneable {
		public int numVehicleAttachPoints = -1;
		public boolean requiresAssistance = false, waitingForOrReceivingAssistance = false;
		/**
		 * Not part of equals or hashCode, so states from different profiles can match.
		 */
		public OccProfile lastProfile;

		/**
		 * The initial state reads shape and assistance from the profile, and both flags start
		 * false.
		 */
		public AssistState(OccProfile profile) {
			update(profile);
		}

		/**
		 * Replaces shape, assistance flag and lastProfile from the profile; the waiting flag is
		 * kept.
		 */
		public void update(OccProfile prof) {
			lastProfile = prof;
			updateShape(prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE));
			requiresAssistance = EntryPointFactory.requiresAssistance(prof);
		}

		/**
		 * Only the shape, vehicle-shape and requires-assistance properties affect the state; any
		 * other property is ignored.
		 */
		@SuppressWarnings("unchecked")
		public void update(ChangeProfileProp<?> changeProp) {
			var prop = changeProp.getProp();
			// A shape change carries its vehicle shape inside the OccShape value.
			if (prop == OccProfile.PROP_SHAPE) {
				var occShape = (OccProfile.OccShape) changeProp.getValue();
				updateShape(occShape.vehicleShape);
			} else if (prop == OccProfile.PROP_VEHICLE_SHAPE) {
				updateShape((VehicleShape) changeProp.getValue());
			} else if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE) {
				requiresAssistance = EntryPointFactory.requiresAssistance((IUrn<Boolean>) changeProp.getValue());
			}
		}

		/**
		 * Reverting shape or vehicle shape restores the vehicle shape of lastProfile; reverting
		 * assistance restores that profile's flag.
		 */
		public void update(RevertProfileProp<?> resetProp) {
			var prop = resetProp.getProp();
			if (prop == OccProfile.PROP_SHAPE || prop == OccProfile.PROP_VEHICLE_SHAPE) {
				updateShape((VehicleShape) lastProfile.getProperty(OccProfile.PROP_VEHICLE_SHAPE));
			} else if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE) {
				requiresAssistance = EntryPointFactory.requiresAssistance(lastProfile);
			}
		}

		/**
		 * A null shape gives -1; otherwise the count is the length of the attached positions
		 * array, which may be 0.
		 */
		private void updateShape(VehicleShape shape) {
			numVehicleAttachPoints = shape == null
					? -1
					: shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares, so equal states hash alike.
			return 0xb3234a ^ Objects.hash(numVehicleAttachPoints, requiresAssistance, waitingForOrReceivingAssistance);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} if (!(obj instanceof AssistState as)) {
				return false;
			}
			// States are equal when attach count and both flags match, whatever the profile.
			return as.numVehicleAttachPoints == this.numVehicleAttachPoints
					&& as.requiresAssistance == this.requiresAssistance
					&& as.waitingForOrReceivingAssistance == this.waitingForOrReceivingAssistance;
		}

		@Override
		public AssistState clone() {
			// Shallow copy: the primitive fields are copied and lastProfile is shared.
			try {
				return (AssistState) super.clone();
			} catch (CloneNotSupportedException e) {
				// clone is supported
				return null;
			}
		}
	}
}
