package merlin;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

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
import merlin.data.camera.ICameraObj;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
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
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.LookAt;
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
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class EntryPointFactory
{
    /**
     * Registry of entry-point functions keyed by (class, function type). Insertion order is kept
     * so the final loop of the static block visits classes in the order they were registered.
     */
    private static final Map<Pair<Class<?>,FuncType>, EntryPoint.Func<?>>	s_funcs = new LinkedHashMap<>();



/////////////////////////////////////////////////////////////////////////
// Icons
/////////////////////////////////////////////////////////////////////////


    // Occupant Icons
    public static final Icon	occupantIcon				= guiUtil.loadMerlinIcon( "occupant16.png", 16);
    public static final Icon	occupantGroupIcon		    = guiUtil.loadMerlinIcon( "occ_group16.png", 16);
    public static final Icon	occupantProfileIcon			= guiUtil.loadMerlinIcon( "occ_profile16.png", 16);

    public static final Icon	changeOccProfilePropIcon	= guiUtil.loadMerlinIcon( "change_profile_prop16.png", 16);
    public static final Icon	revertOccProfilePropIcon	= guiUtil.loadMerlinIcon( "reset_profile_prop16.png", 16);
    public static final Icon	changeTagsIcon				= guiUtil.loadMerlinIcon( "tag16.png", 16);
    public static final Icon	lookAtIcon					= guiUtil.loadMerlinIcon( "lookat16.png", 16);
    public static final Icon	lookAheadIcon				= guiUtil.loadMerlinIcon( "lookahead16.png", 16);
    public static final Icon	vehicleGroupIcon			= guiUtil.loadMerlinIcon( "vehicleShapes_16.png", 16 );
    public static final Icon	assistedEvacTeamGroupIcon	= guiUtil.loadMerlinIcon( "ae_team16.png", 16 );
    public static final Icon	vehicleIcon					= guiUtil.loadMerlinIcon( "vehicleShapes_16.png", 16 );
    public static final Icon	assistedEvacTeamIcon		= guiUtil.loadMerlinIcon( "ae_team16.png", 16 );
    public static final Icon	cameraListIcon				= guiUtil.loadMerlinIcon( "cameras16.png", 16 );
    public static final Icon	cameraIcon					= guiUtil.loadMerlinIcon( "camera16.png", 16 );

    // Egress Icons
    public static final Icon	floorIcon				= guiUtil.loadMerlinIcon( "floor16.png", 16 );
    public static final Icon	stairsIcon				= guiUtil.loadMerlinIcon( "stairs216.png", 16 );
    public static final Icon	exitIcon				= guiUtil.loadMerlinIcon( "exit16.png", 16 );
    public static final Icon	doorIcon				= guiUtil.loadMerlinIcon( "door216.png", 16 );
    public static final Icon	rampIcon				= guiUtil.loadMerlinIcon( "ramp16.png", 16 );
    public static final Icon	roomIcon				= guiUtil.loadMerlinIcon( "openrect16.png", 16 );
    public static final Icon	removeOccIcon			= guiUtil.loadMerlinIcon( "remove_occ16.png", 16 );
    public static final Icon	resumePriorIcon			= guiUtil.loadMerlinIcon( "return16.png", 16 );
    public static final Icon	refugeRoomIcon			= guiUtil.loadMerlinIcon( "refugeRoom16.png", 16 );
    public static final Icon	importedGeometry2DIcon	= guiUtil.loadMerlinIcon( "2Dgeometry16.png", 16 );
    public static final Icon	importedGeometry3DIcon	= guiUtil.loadMerlinIcon( "block16_2.gif", 16 );
    public static final Icon	importedGeometryGroupIcon= guiUtil.loadMerlinIcon( "composite16.png", 16 );
    public static final Icon	floorGroupIcon			= guiUtil.loadMerlinIcon( "mesh16.png", 16 );
    public static final Icon	backgroundImageIcon		= guiUtil.loadMerlinIcon( "backgroundImage16.gif", 16 );

    // Behavior Icons
    public static final Icon	blankIcon				= null;

    public static final Icon	behaviorIcon			= guiUtil.loadMerlinIcon( "script16.png", 16 );
    public static final Icon	gotoIcon				= guiUtil.loadMerlinIcon( "flag16.png", 16 );
    public static final Icon	attractorIcon			= guiUtil.loadMerlinIcon( "attractor16.png", 16 );
    public static final Icon	attractorGroupIcon		= getManagerIcon( attractorIcon );
    public static final Icon	abandonOccTargetsIcon	= guiUtil.loadMerlinIcon( "abandon_occloc16.png", 16 );
    public static final Icon	occTargetIcon			= guiUtil.loadMerlinIcon( "occloc16.png", 16 );
    public static final Icon	gotoOccTargetIcon		= occTargetIcon;
    public static final Icon	gotoOccIcon				= occupantIcon;
    public static final Icon	gotoCurrentAttractorIcon= attractorIcon;
    public static final Icon	occTargetGroupIcon		= getManagerIcon( occTargetIcon );
    public static final Icon	waitIcon				= guiUtil.loadMerlinIcon( "clock16.png", 16 );
    public static final Icon	waitUntilEndIcon		= waitIcon;
    public static final Icon	elevatorIcon			= guiUtil.loadMerlinIcon( "elevator16.png", 16 );
    public static final Icon	measurementRegionGroupIcon = guiUtil.loadMerlinIcon( "measure-area16.png", 16 );
    public static final Icon	measurementRegionIcon = guiUtil.loadMerlinIcon( "measure-area-obj16.png", 16 );
    public static final Icon	occupantSourceGroupIcon = guiUtil.loadMerlinIcon( "occ_source_group16.png", 16 );




/////////////////////////////////////////////////////////////////////////
// Default Entry Points
/////////////////////////////////////////////////////////////////////////


    static {
        // Fallback implementations used when no class-specific function is registered. A null
        // deletion error means deletion is allowed, and a null conflict means no conflicting
        // object was found.
        registerDefault( FuncType.GetDeletionErr,			new ConstantGetter<>( null ));
        registerDefault( FuncType.GetConflict,				new ConstantGetter<>( null ));
        // By default Delete does nothing and reports false, so a type must register its own Delete
        // to be removable this way.
        registerDefault( FuncType.Delete,					new NullAction<>( false ));
        registerDefault( FuncType.IsAutoDeleteGroup,		new ConstantGetter<>( false ));
        registerDefault( FuncType.IsDelUndoable,			always(true));
        registerDefault( FuncType.DomainRequiredType,		always(null));
        registerDefault( FuncType.IsVisible,				new ConstantGetter<>( true ));
        registerDefault( FuncType.SetVisible,				new NullSetter<>());
        registerDefault( FuncType.GetCompositeRoot,			new ConstantSupplier<>( null ));
        registerDefault( FuncType.GetNameGenerator,			new ConstantGetter<>( null ));
        registerDefault( FuncType.GetUniqueNameGroup,		new ConstantGetter<>( null ));
        registerDefault( FuncType.IsIndexed,				new ConstantGetter<>( false ));
        registerDefault( FuncType.IsMovable,				new ConstantGetter<>( true ));
        registerDefault( FuncType.ShowBounds,				new ConstantGetter<>( true ));
        // The type string is derived from the category name of the same object, so a type that
        // registers only a category name still gets a matching type string.
        registerDefault( FuncType.TypeString,				new EntryPoint.Getter<>()
        {
            @Override
            public String get(MerlinData md, Object obj) {
                // Dispatches through get(obj) instead of reading a fixed value, so a
                // class-specific CategoryName override, such as the ones for GeomComposite or
                // IEgressConnector, shapes the type string too.
                return makeValidType(EntryPointFactory.get( obj).getCategoryName( md, obj));
            }
        });
        registerDefault( FuncType.CategoryName,				new ConstantGetter<>( ""));
        registerDefault( FuncType.CanShowInReferencingLists,always(true));
        // The shared empty list is returned for every type without error generators; callers must
        // not add to it.
        registerDefault( FuncType.GetErrorGens,				new ConstantGetter<>( Collections.EMPTY_LIST));

        registerDefault( FuncType.TV_GetName,				new ConstantGetter<>( "" ));
        registerDefault( FuncType.TV_SetName,				new NullSetter<>());
        registerDefault( FuncType.TV_CanRename,				new ConstantGetter<>( false ));
        // The icon default is asynchronous; a null icon leaves the tree row without an icon.
        registerDefault( FuncType.TV_GetIcon,				new ConstantAsyncGetter<>( null ));
        registerDefault( FuncType.TV_GetBaseFont,			new ConstantGetter<>( s_plain ));
        registerDefault( FuncType.TV_IsVisible,				new ConstantGetter<>( true ));
        registerDefault( FuncType.TV_IsEnabled,				new ConstantGetter<>( true ));
        registerDefault( FuncType.TV_GetForcedAutoexpand,	new ConstantGetter<>( false ));
        registerDefault( FuncType.TV_IsLeaf,				new ConstantGetter<>( true ));
        registerDefault( FuncType.TV_GetChildren,			new ConstantGetter<>( Collections.emptyList()));
        registerDefault( FuncType.TV_GetParent,				new ConstantGetter<>( null ));


        // The order of this list is the order of the root's children in the tree view.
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


        // INamed and IMerlinObj entries cover every implementing class that registers nothing more
        // specific.
        register( INamed.class,				FuncType.TV_GetName,			new EntryPoint.Getter<>()
        {
            @Override
            public String get( MerlinData md, INamed obj) {
                return obj.getName();
            }
        });
        register( INamed.class,				FuncType.TV_SetName,			new EntryPoint.Setter<>()
        {
            // Renames go through RenameAction instead of obj.setName, so a tree-view rename
            // follows the same path as other renames.
            @Override public void set(MerlinData md, INamed obj, String arg )
            {
                RenameAction.rename( md, null, Arrays.asList( obj), arg );
            }
        });
        register( INamed.class,				FuncType.TV_CanRename,			new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get( MerlinData md, INamed obj) {
                return obj.isSetNameSupported();
            }
        });
        register( INamed.class,				FuncType.GetNameFormatRules,	new EntryPoint.Getter<>()
        {
            @Override
            public Predicate<String> get( MerlinData md, INamed obj )
            {
                // By default any name text is accepted; Tag and Scenario register stricter rules
                // further down.
                return Predicates.alwaysTrue();
            }
        });

        // A tree node is a leaf exactly when getChildren() is empty, matching the children shown
        // for it.
        register( IMerlinObj.class,			FuncType.TV_GetChildren,		(md,obj) -> obj.getChildren() );
        // The parent comes from md.hierarchy, not from the object, so it reflects where the object
        // currently sits in the model.
        register( IMerlinObj.class,			FuncType.TV_GetParent,			(md,obj) -> md.hierarchy.getParent( obj ) );
        register( IMerlinObj.class,			FuncType.TV_IsLeaf,				(md,obj) -> obj.getChildren().isEmpty());


/////////////////////////////////////////////////////////////////////////
// Animation
/////////////////////////////////////////////////////////////////////////

        register( Animation.class,			FuncType.GetCompositeRoot,		md -> md.animations );
        register( Animation.class,			FuncType.GetNameGenerator,		(md,obj) -> md.animNameGen );
        // Deleting an animation cannot be undone.
        register( Animation.class,			FuncType.IsDelUndoable,			always( false ) );
        registerType( Animation.class,		Intl.intl("Animation") );

        // A null parent makes the animation database a top-level node outside the MerlinData
        // children list.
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
        register( OccProfile.class,			FuncType.GetUniqueNameGroup,	nameGroup( md -> md.profiles.<OccProfile>flatten(OccProfile.class) ) );
        registerIcon( OccProfile.class,		occupantProfileIcon );
        registerType( OccProfile.class,		Intl.intl("Occupant Profile"), Intl.intl("Profile") );
        // Everything that works with OccProfiles requires OccProfiles.
        register( OccProfile.class,			FuncType.DomainRequiredType,	always(OccProfile.class) ); // everything that works with OccProfiles requires OccProfiles
        register( OccProfile.class,         FuncType.TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)));
        // The NO_CHANGE placeholder matches only itself. Any other profile goes through the
        // standard conflict lookup for OccProfile.
        register( OccProfile.class, FuncType.GetConflict, new EntryPoint.Getter<>()
        {
            @Override
            public OccProfile get( MerlinData md, OccProfile comparable )
            {
                if ( theUtil.equal( comparable, md.profiles.NO_CHANGE ))
                {
                    return md.profiles.NO_CHANGE;
                }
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
        // The boolean argument is passed straight to registerErrors. The event predicate,
        // QueueObject.testValidateDirty, decides when queue validation reruns; any problem is
        // reported at MODERATE level.
        registerErrors( QueueObject.class,	true, Set.of(), (events) -> QueueObject.testValidateDirty( events ),
                (md,analysis,obj,errors) -> obj.validate( md, SimError.Level.MODERATE, errors ));
        register( QueueObject.class, FuncType.GetConflict, getStandardConflictGetter( QueueObject.class ));

        register( IQueueElement.class,		FuncType.GetCompositeRoot,		md -> md.queues );
        register( IQueueElement.class,		FuncType.TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)  ));
        registerType( IQueueElement.class,	Intl.intl("Queue Element") );

        register( QueuePath.class,			FuncType.GetCompositeRoot,		md -> md.queues );
        register( QueuePath.class,			FuncType.GetNameGenerator,		(md,obj) -> md.queuePathNameGen );
        registerIcon( QueuePath.class,		queuePathIcon );
        registerType( QueuePath.class,		Intl.intl("Queue Path"), Intl.intl("Path") );

        registerIcon( QueuePathNode.class,	queuePathNodeIcon );
        registerType( QueuePathNode.class,	Intl.intl("Queue Path Node"), Intl.intl("Node") );
        // Path nodes are indexed, so their position within the parent is significant.
        register( QueuePathNode.class,		FuncType.IsIndexed,				new ConstantGetter( Boolean.valueOf(true)  ));
        registerBasicErrors( QueuePathNode.class, false, Set.of(), (md,analysis,obj) -> _lambda$static$26( md, analysis, obj ));

        register( QueueService.class,		FuncType.GetNameGenerator,		(md,obj) -> md.queueServiceNameGen );
        registerIcon( QueueService.class,	queueServiceIcon );
        registerType( QueueService.class,	Intl.intl("Queue Service"), Intl.intl("Service") );
        registerBasicErrors(QueueService.class, false, Set.of(), (md,analysis,obj) -> _lambda$static$28( md, analysis, obj ));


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
        registerBasicErrors( OccTarget.class, false, Set.of(), (md,analysis,obj) -> _lambda$static$35( md, analysis, obj ));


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
        // The Placed Triggers group, md.attractors, can never be deleted. Any other group can be
        // deleted only if every child passes its own testDelete; the first child exception is
        // returned as the reason.
        register( AttractorComp.class, FuncType.GetDeletionErr, new EntryPoint.Getter<>()
        {
            @Override
            public Exception get( MerlinData md, AttractorComp obj )
            {
                // Compared by identity, so only the exact root group instance is protected.
                if ( obj == md.attractors )
                {
                    return new Exception(Intl.intl("Cannot delete Placed Triggers group."));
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

        register( AttractorTemplateComp.class,		FuncType.GetCompositeRoot,		md -> md.attractorsRoot );
        register( AttractorTemplateComp.class,		FuncType.GetNameGenerator,		(md,obj) -> md.attractorsNameGen );
        registerIcon( AttractorTemplateComp.class,	attractorGroupIcon );
        registerType( AttractorTemplateComp.class,	Intl.intl("Trigger Template Group"));
        // Same rule as trigger groups, applied to the Trigger Templates root,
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
        // Triggers do not show bounds, unlike the default.
        register( Attractor.class, FuncType.ShowBounds, new ConstantGetter( Boolean.valueOf(false) ));
        registerBasicErrors( Attractor.class, false, Set.of(), (md,analysis,obj) -> _lambda$static$44( md, analysis, obj ));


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
        // Every ICompElement without a more specific generator shares this single generator
        // instance, so names continue one sequence across those types.
        register( ICompElement.class,		FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "Geom", 2 ) ));
        // Removal only works when the hierarchy parent is a Composite; otherwise false is returned
        // and nothing changes. The result is whatever parent.remove reports.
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
                return parent.remove( obj );
            }
        });
        // The object is visible only when its own VISIBILITY flag allows it and the display filter
        // does not hide it. A missing or non-Boolean flag counts as visible.
        register( ICompElement.class,		FuncType.IsVisible,				new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get( MerlinData md, ICompElement obj )
            {
                Object value = obj.getProperty( MerlinData.VISIBILITY );
                boolean basevis = value instanceof Boolean ? (Boolean) value : true;

                return basevis
                        && !md.displayFilter.filter( obj );
            }
        });
        // A missing or non-Boolean ENABLED property counts as enabled.
        register( ICompElement.class,		FuncType.TV_IsEnabled,			new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get(MerlinData md, ICompElement obj) {
                Object val = obj.getProperty( MerlinData.ENABLED );
                return val instanceof Boolean ? (Boolean) val : true;
            }
        });
        register( ICompElement.class,		FuncType.SetVisible,			new EntryPoint.Setter<>()
        {
            @Override public void set(MerlinData md, ICompElement obj, Boolean arg)
            {
                obj.setProperty( MerlinData.VISIBILITY, arg );
            }
        });
        // Unlike IsVisible, the tree-view flag ignores the display filter, so filtered objects
        // still show as checked in the tree.
        register( ICompElement.class,		FuncType.TV_IsVisible,			new EntryPoint.Getter<>()
        {
            @Override
            public Boolean get(MerlinData md, ICompElement obj) {
                Object value = obj.getProperty( MerlinData.VISIBILITY );
                return value instanceof Boolean ? (Boolean) value : true;
            }
        });

        // A composite directly under MerlinData is a root and can never be deleted. Any other
        // composite can be deleted only if every child passes testDelete; the first failure is
        // returned.
        register( Composite.class,			FuncType.GetDeletionErr,		(EntryPoint.Func) new EntryPoint.Getter<Composite<?>,Exception>()
        {
            @Override
            public Exception get( MerlinData md, Composite<?> obj )
            {
                if ( md.hierarchy.getParent( obj ) == md )
                {
                    return new Exception(Intl.intl("Cannot delete a root object."));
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
        register( Composite.class,			FuncType.TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)  ));


        // The active floor's working geometry group is drawn in italics. Every other group falls
        // back to the font registered for GeomComposite's superclass.
        register(GeomComposite.class,		FuncType.TV_GetBaseFont,		(EntryPoint.Func) new EntryPoint.Getter<GeomComposite<?>,Font>(){
            @Override
            public Font get(MerlinData md, GeomComposite<?> obj) {
                if ( md.floors.getActive().getWorkingGeomGroup() == obj )
                {
                    return s_italic;
                }
                else
                {
                    return EntryPointFactory.get( GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont( md, obj);
                }
            }
        });

        // The icon depends on which root the group descends from. The checks run in order, so
        // scene geometry wins over floors, and floors win over elevators.
        register( GeomComposite.class,		FuncType.TV_GetIcon,			new EntryPoint.AsyncGetter<>()
        {
            @Override
            public Icon get( MerlinData md, GeomComposite<?> obj, Consumer<Icon> whenReady )
            {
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

        // Floor and scene-geometry groups share one label; only elevator groups are distinguished.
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
        // Every occupant shares one name generator instance, so generated names continue a single
        // sequence.
        register( EgressAgent.class,		FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "Occupant", 2) ));
        registerIcon( EgressAgent.class,	occupantIcon );
        registerType( EgressAgent.class,	Intl.intl("Occupant"));
        // Occupant errors are recomputed when any listed type changes, because the checks below
        // read location, profile, behavior, vehicle, elevator, queue, blockage and simulation
        // parameters.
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

                    OccLocation location = obj.getLocation();

                    // Disabled occupants are never checked.
                    if ( !obj.isEnabled())
                    {
                        return;
                    }

                    // A room that is a disabled AEgressComp counts the same as no room.
                    if ( location.room == null || ( location.room instanceof AEgressComp &&
                            !((AEgressComp) location.room).isEnabled() ))
                    {
                        String error = String.format(Intl.intl("%s is not in a room."), guiUtil.escapeHTML( obj.getName()));
                        String fix = Intl.intl("Delete or move to a room.");
                        errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
                    }

                    if ( location.isOverlappingAgents() )
                    {
                        String error = String.format(Intl.intl("%s is overlapping other occupants."), guiUtil.escapeHTML( obj.getName() ));
                        String fix = Intl.intl("Delete or move to avoid overlap.");
                        errors.accept( new SimError( SimError.Level.MODERATE, error, fix, obj ));
                    }
                    if ( location.overlapsWalls )
                    {
                        String error = String.format(Intl.intl("%s is overlapping a room boundary."), guiUtil.escapeHTML( obj.getName() ));
                        String fix = Intl.intl("Delete or move to avoid overlap.");
                        errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
                    }
                    if ( location.failsFilter )
                    {
                        String error = String.format(Intl.intl("%s is placed in a rejected component."), guiUtil.escapeHTML( obj.getName() ));
                        String fix = Intl.intl("Delete or move to another location, or change rejected components.");
                        errors.accept( new SimError( SimError.Level.MODERATE, error, fix, obj ));
                    }

                    getInsidePreventingBlockageErrors( md, location, errors, obj );

                    getResolvedProfileErrors( obj, obj.getProfile(), errors,
                            Intl.intl("Change shape or change profile so the occupant can move without assistance.") );

                    getAssistedEvacErrors( analysis, obj, obj.getProfile(), obj.getBehavior(), errors );

                    getNotEnoughAssistingErrors( errors, md, analysis, obj );

                    getVehicleNotFitInElevatorErrors( errors, md, analysis, obj );

                    // For each GotoQueue in the behavior, the occupant must be allowed into at
                    // least one listed queue.
                    for ( GotoQueue gotoQueue : obj.getBehavior().flatten( GotoQueue.class ))
                    {
                        List<QueueObject> naughtyQueues = new ArrayList<>();
                        boolean allowedIn = false;
                        // The loop stops at the first queue that admits the profile. The queues
                        // rejected before it are collected only to point at them in the error.
                        // Example: with queues A (rejects), B (admits), C, only A is collected and
                        // no error is raised.
                        for ( QueueObject q : gotoQueue.getQueues() )
                        {
                            ObjsFilter<OccProfile> filter = q.getRestrictedProfiles();

                            // The restriction filter is tested against the profile's parent, not
                            // the profile itself.
                            boolean allowedHere = filter.test( obj.getProfile().getProfParent() );
                            allowedIn = allowedIn || allowedHere;
                            if ( allowedIn )
                            {
                                break;
                            }

                            if ( !allowedHere )
                            {
                                naughtyQueues.add( q );
                            }
                        }

                        // Also raised when the GotoQueue lists no queues, because allowedIn starts
                        // false.
                        if (!allowedIn)
                        {
                            String error = String.format(Intl.intl("%s is being directed to a queue their Profile restricts them from."), guiUtil.escapeHTML( obj.getName() ));
                            String fix = Intl.intl("Allow this occupant's profile in the target queue, or uncheck the queue in the Behavior's GoToQueue action.");

                            ArrayList<IMerlinObj> errObjs = new ArrayList<>( Arrays.asList( obj, gotoQueue ));
                            errObjs.addAll( naughtyQueues );

                            errors.accept( new SimError( SimError.Level.MODERATE, error, fix, errObjs ));
                        }
                    }
                    getBadDirectBehaviorErrors( errors, obj, obj.getBehavior() );
                });
        register( EgressAgent.class, FuncType.GetConflict, getStandardConflictGetter( EgressAgent.class ));

        register( EgressAgentComp.class,	FuncType.GetCompositeRoot,		md -> md.agents );
        register( EgressAgentComp.class,	FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "OccupantGroup", 2 ) ));
        registerIcon( EgressAgentComp.class,occupantGroupIcon );
        registerType( EgressAgentComp.class,Intl.intl("Occupant Group"));
        // Every occupant group except the root, md.agents, is auto-deleted.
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
        // Every view group except the root camera list is auto-deleted.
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

        registerCameraTour();

        register( ICameraObj.class,			FuncType.GetCompositeRoot, 		md -> md.cameras );
        register( ICameraObj.class,			FuncType.GetNameGenerator,		(md,obj) -> md.cameraNameGen );
        register( ICameraObj.class,			FuncType. TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)  ));


/////////////////////////////////////////////////////////////////////////
// Floors
/////////////////////////////////////////////////////////////////////////


        register( Floor.class,			    FuncType.GetCompositeRoot, 		md -> md.floors);
        register( Floor.class,				FuncType.GetNameGenerator, 		(md,obj) -> new ConstantGetter<>( new SequentialNameGen( "Floor", 2 ) ));
        // Floors cannot be moved.
        register( Floor.class,              FuncType.IsMovable,             new ConstantGetter( Boolean.valueOf(false)));
        register( Floor.class, FuncType.GetConflict, getStandardConflictGetter( Floor.class ));
        registerIcon( Floor.class,          floorIcon );
        registerType( Floor.class,          Intl.intl("Floor"));

        // The active floor is bold. A floor that is also the working geometry group is italic, and
        // one that is both is bold italic. Other floors use the superclass font.
        register( Floor.class,              FuncType.TV_GetBaseFont,        new EntryPoint.Getter<>()
        {
            @Override
            public Font get( MerlinData md, Floor obj )
            {
                boolean active = ( md.floors.getActive() == obj );
                // Assumes an active floor exists; getActive() is dereferenced without a null
                // check.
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
                    return EntryPointFactory.get( Floor.class.getSuperclass()).tvEntryPoint.getFont( md, obj );
                }
            }
        });
        register( Floor.class,              FuncType.GetDeletionErr,        new EntryPoint.Getter<>()
        {
            @Override
            public Exception get( MerlinData md, Floor obj )
            {
                // Only the active floor is protected from deletion; every other floor has no
                // deletion error.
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

        registerBasicErrors( IEgressComp.class, false, Set.of(), (md,analysis,obj) -> _lambda$static$75( md, analysis, obj ));

        registerIcon( IEgressOccupiable.class, roomIcon );
        register( IEgressOccupiable.class, FuncType.GetConflict, getStandardConflictGetter( IEgressOccupiable.class ));

        register( IEgressConnector.class,	FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<>()
        {
            @Override
            public Icon get( MerlinData md, IEgressConnector obj, Consumer<Icon> whenReady )
            {
                // The same connector type shows as an exit or a door depending on isExit(), and
                // CategoryName below follows the same rule.
                return obj.isExit() ? exitIcon : doorIcon;
            }
        });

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


        registerIcon( EgressCorridor.class, rampIcon );
        registerType( EgressCorridor.class, Intl.intl("Ramp"));
        // Stairs and ramps are rechecked when any occupiable component changes, because the check
        // reads the rooms at both ends.
        registerErrors( EgressCorridor.class, false, List.of( IEgressComp.class ),
                (events) -> isModified( events, IEgressOccupiable.class ),
                (md,analysis,obj,errors) ->
                {
                    // Disabled corridors produce no errors.
                    if (obj.isEnabled())
                    {
                        IEgressOccupiable d_conn1 = obj.getDoor1().getRoom();
                        IEgressOccupiable d_conn2 = obj.getDoor2().getRoom();
                        // If neither end is connected, only the "not connected" error is raised
                        // from this chain. The elevator check runs only when at least one end is
                        // connected.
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

                        // This runs independently of the chain above, so a corridor with no rooms
                        // at all gets both the "not connected" and the "disconnected" messages.
                        if ( d_conn1 == null || d_conn2 == null )
                        {
                            String msg = obj instanceof EgressStair ? Intl.intl("Disconnected Stairway") : Intl.intl("Disconnected Ramp");
                            errors.accept( new SimError(SimError.Level.MODERATE, msg,
                                    Intl.intl("Modify geometry or add a landing."), obj ));
                        }
                    }
                });
        register( EgressCorridor.class, FuncType.GetConflict, getStandardConflictGetter( EgressCorridor.class ));


        registerType( EgressDoor.class, Intl.intl("Door"));
        registerBasicErrors( EgressDoor.class, false, List.of( IEgressComp.class ), (md,analysis,obj) -> _lambda$static$78( md, analysis, obj ));
        register( EgressDoor.class, FuncType.GetConflict, getStandardConflictGetter( EgressDoor.class ));


        registerType( EgressRoom.class, Intl.intl("Room"));
        register( EgressRoom.class, FuncType.GetConflict, getStandardConflictGetter( EgressRoom.class ));


        registerType( Elevator.class, Intl.intl("Elevator"));
        register( Elevator.class, FuncType.GetCompositeRoot,  md -> md.elevators );
        register( Elevator.class, FuncType.GetNameGenerator,  new ConstantGetter( new SequentialNameGen( "Elevator", 2 )));
        // Elevator groups are auto-deleted, and deleting an elevator never reports an error.
        register( Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter( Boolean.valueOf( true )));
        register( Elevator.class, FuncType.GetDeletionErr,  new ConstantGetter( null ));
        registerErrors( Elevator.class, true, Set.of(), (events) ->
                isModified( events, Elevator.class )
                        || isModified( events, ElevatorRoom.class )
                ,
                (md,analysis,obj,errors) ->
                {
                    Floor dischargeFloor = obj.getDischargeFloor();
                    if ( dischargeFloor == null )
                    {
                        // A missing discharge floor is an error unless ENABLED is explicitly
                        // false. A missing or non-Boolean property counts as enabled.
                        Object enabled = obj.getProperty( MerlinData.ENABLED );
                        if (( enabled instanceof Boolean && (Boolean) enabled ) || !( enabled instanceof Boolean ))
                        {
                            errors.accept( new SimError(SimError.Level.CRITICAL,
                                    Intl.intl("Elevator is not connected at its discharge floor."),
                                    Intl.intl("Make sure the elevator's doors are enabled at the discharge floor or change the elevator's discharge floor."),
                                    obj ));
                        }
                    }

                    // The delays are compared without units. Example: open 0.4 plus close 0.5
                    // gives 0.9, which is below 1.0 and so raises the warning.
                    if ( obj.getCloseDelay().getValueNoUnit() + obj.getOpenDelay().getValueNoUnit() < 1.0 )
                    {
                        errors.accept( new SimError(SimError.Level.MODERATE,
                                Intl.intl("Combined open delay and close delay is less than 1 second."),
                                Intl.intl("Make sure either open delay or close delay are at least 1 second."),
                                obj ));
                    }

                    getDoubleDeckElevatorWarnings( errors, md, obj );
                });
        register( Elevator.class, FuncType.GetConflict, getStandardConflictGetter( Elevator.class ));

        registerType( ElevatorGroup.class, Intl.intl("Elevator Group"));
        register( ElevatorGroup.class, FuncType.GetCompositeRoot, md -> md.elevators );
        register( ElevatorGroup.class, FuncType.GetDeletionErr,  new ConstantGetter( null ));
        registerErrors( ElevatorGroup.class, true, Set.of(), (events) -> isModified( events, Elevator.class ),
                (md,analysis,obj,errors) ->
        {
            // Elevators without a discharge floor are skipped. The first non-null floor is the
            // reference, and floors are compared by identity. At most one warning is raised per
            // group because of the break.
            Optional<Floor> dischargeFloor = Optional.empty();
            for ( Elevator elevator : obj.flatten( Elevator.class ))
            {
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
                    errors.accept( new SimError(SimError.Level.MODERATE,
                            Intl.intl("Elevators in the same group (call set) should have the same discharge floor. Different floors may produce unknown behavior."),
                            Intl.intl("Set all elevators in the group to the same discharge floor."),
                            obj ));
                    break;
                }
            }
        });

        // Elevator rooms and doors can never be deleted on their own; only their whole elevator
        // can.
        register( IElevatorComp.class, FuncType.GetDeletionErr,  (md,obj) -> new Exception(Intl.intl("Elevator rooms and doors cannot be individually deleted.")));
        registerType( ElevatorRoom.class, Intl.intl("Room"));
        register( ElevatorRoom.class, FuncType.GetCompositeRoot,  md -> md.elevators );
        // The elevator's discharge level is shown bold. Every other level uses the superclass
        // font.
        register( ElevatorRoom.class, FuncType.TV_GetBaseFont,        new EntryPoint.Getter<>()
        {
            @Override
            public Font get( MerlinData md, ElevatorRoom obj )
            {
                Object parent = md.hierarchy.getParent( obj );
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
        registerErrors( ElevatorRoom.class, true, Set.of(), (events) ->
                isModified( events, ElevatorDoor.class )
                        || isModified( events, ElevatorRoom.class ),
                (md,analysis,obj,errors) ->
                {
                    // Identity set, so the same floor reached through several doors counts once.
                    Set<Floor> connectedFloors = new LinkedIdentityHashSet<>();
                    for ( ElevatorDoor door : obj.getElevatorDoors() )
                    {
                        Floor floor = ElevatorUtil.getFloor( md, obj, door );
                        if ( floor != null )
                        {
                            connectedFloors.add( floor );
                        }
                    }

                    // Floors are counted through this level's doors. More than one distinct floor
                    // is an error, and zero floors skips the remaining checks.
                    if ( connectedFloors.size() > 1 )
                    {
                        errors.accept( new SimError(SimError.Level.CRITICAL,
                                String.format(Intl.intl("Elevator level is connected to %d floors.  It must only be connected to one."), connectedFloors.size()),
                                Intl.intl("Move all rooms connected to the elevator level to the same floor."),
                                obj ));
                    }

                    if ( connectedFloors.size() >= 1 )
                    {
                        // The cast assumes a level's parent is always an Elevator.
                        Elevator elev = (Elevator) obj.getParent();
                        if ( elev != null )
                        {
                            // Counts how many levels of this elevator sit on each floor, keyed by
                            // floor identity. Levels with no floor are skipped.
                            Map<Floor,Integer> floorUseCounts = new IdentityHashMap<>();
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
                                    floorUseCounts.put( floor, ++count );
                                }
                            }
                            // Only the first connected floor is looked up. When more than one
                            // floor is connected, the error above has already been raised.
                            Integer count = floorUseCounts.get( connectedFloors.iterator().next() );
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
        registerBasicErrors( ElevatorDoor.class, true, Set.of(), (md,analysis,obj) -> _lambda$static$90( md, analysis, obj ));
        // A door conflicts with an elevator door only when theUtil.equal matches it. The search
        // covers the doors of every elevator room and returns the first match, or null.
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
        registerBasicErrors( EgressBlockage.class, false, Set.of(), (md,analysis,obj) -> _lambda$static$95( md, analysis, obj ));


/////////////////////////////////////////////////////////////////////////
// Imported Geom
/////////////////////////////////////////////////////////////////////////

        registerType( ImportedGeom.class,	Intl.intl("Imported Geometry"), Intl.intl("Imported") );
        register( ImportedGeom.class,		FuncType.GetCompositeRoot, 		md -> md.sceneGeom );
        register( ImportedGeom.class,		FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "Imported", 2 )));
        register( ImportedGeom.class,		FuncType.TV_GetIcon,			new EntryPoint.AsyncGetter<>()
        {
            @Override
            public Icon get(MerlinData md, ImportedGeom obj, Consumer<Icon> whenReady) {
                // Geometry with any dimension-1 primitives gets the 3D icon; otherwise the 2D icon
                // is used.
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
        // Two generators are registered. The first checks profile, behavior, assist, elevator,
        // flow-rate and overlap problems. The second only checks sources attached to exit doors.
        registerErrors( OccSourceObj.class,		false, Set.of(),
                new ErrorAnalysis.ErrorGenerator ( objSourceFromRoot( OccSourceObj.class ),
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
                        // The sets of profiles and behaviors are the keys of each distribution's
                        // weights, so a listed entry counts whatever its weight.
                        Set<OccProfile> profs = ((IUrn<OccProfile>) obj.getProperty( OccSourceObj.PROP_PROFILE_DIST )).getWeights().keySet();
                        Set<Behavior> behaviors = ((IUrn<Behavior>) obj.getProperty( OccSourceObj.PROP_BEHAVIOR_DIST )).getWeights().keySet();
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

                        profs.forEach( prof -> getResolvedProfileErrors( obj, prof, errors,
                                Intl.intl("Change profile or remove profile from occupant source.") ));

                        // Assisted-evac checks run for every profile and behavior pair, so the
                        // work grows as profiles times behaviors.
                        for ( OccProfile profile : profs )
                        {
                            for (Behavior behavior : behaviors )
                            {
                                getAssistedEvacErrors( analysis, obj, profile, behavior, errors );
                            }
                        }

                        getNotEnoughAssistingErrors( errors, md, analysis, obj );

                        getVehicleNotFitInElevatorErrors( errors, md, analysis, obj );

                        // A component-type source whose component property is null has lost its
                        // component. This error is attached to no object.
                        if ( obj.getType() == OccSourceObj.OccSourceType.EGRESS_COMPONENT && Objects.equals( obj.getProperty( OccSourceObj.PROP_COMPONENT ), null ))
                        {
                            SimError e = new SimError(SimError.Level.CRITICAL,
                                    Intl.intl("Component of this occupant source was deleted."),
                                    Intl.intl("Assign this occupant source to an existing component."),
                                    Collections.emptyList()
                            );
                            errors.accept(e);
                        }

                        boolean inMovementGroup = obj.isGrouped( md );
                        ( (IUrn<Behavior>) obj.get( OccSourceObj.PROP_BEHAVIOR_DIST )).forEach( behavior ->
                        {
                            getBadDirectBehaviorErrors( errors, obj, behavior );
                            getGotoOccTargetErrors( errors, analysis, obj, inMovementGroup, behavior );
                        });

                        // Warns only when no enforce-flow-rate sample is true and the flow rate is
                        // an impulse function, randomized or not.
                        if (( (IUrn<Boolean>) obj.get( OccSourceObj.PROP_ENFORCE_FLOWRATE )).stream().noneMatch( b -> (boolean) b ) &&
                            ( obj.get( OccSourceObj.PROP_FLOW_RATE ) instanceof RandomizedImpulseFunction1d ||
                            obj.get( OccSourceObj.PROP_FLOW_RATE ) instanceof ImpulseFunction1d))
                        {
                            errors.accept( new SimError(SimError.Level.MODERATE,
                                    Intl.intl("The flowrate is not being enforced. The occupant source might not produce the desired number of occupants."),
                                    "<html>" + Intl.intl("Set <b>Enforce Flow Rate</b> to <b>Yes</b>."),
                                    obj ));
                        }

                        getOverlappingOccSourceAndObstaclesErrors( errors, md, obj );
                    }),
                new ErrorAnalysis.ErrorGenerator( objSourceFromRoot( OccSourceObj.class ), (events) ->
                {
                    Predicate<Class<?>> isModified = ( type ) -> isModified( events, type );
                    return  isModified.test( OccSourceObj.class ) ||
                            isModified.test( Behavior.class ) ||
                            isModified.test( EgressDoor.class ) ||
                            isModified.test( GotoExits.class );
                },(md,analysis,occSource,errors) ->
                {
                    // Disabled sources are skipped.
                    if ( !occSource.isEnabled())
                    {
                        return;
                    }
                    IEgressComp comp = occSource.getComponent();
                    if ( comp != null && comp instanceof EgressDoor && ((EgressDoor) comp).isExit() )
                    {
                        for ( Behavior b : ((IUrn<Behavior>) occSource.getProperty( OccSourceObj.PROP_BEHAVIOR_DIST )).getWeights().keySet() )
                        {
                            // Only the first action of each behavior is checked. An empty behavior
                            // is never flagged.
                            Collection<IBehaviorAction> goals = b.flatten( IBehaviorAction.class );
                            IBehaviorAction firstGoal = goals.isEmpty() ? null : goals.iterator().next();
                            if ( firstGoal != null && firstGoal instanceof GotoExits )
                            {
                                GotoExits gotoExits = (GotoExits) firstGoal;
                                // Flags the behavior when GotoExits accepts any exit or lists the
                                // exact door this source is attached to, since occupants would
                                // then leave as soon as they appear.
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
        // Movement groups are auto-deleted.
        register( OccGroupObj.class,		FuncType.IsAutoDeleteGroup,		new ConstantGetter( Boolean.valueOf(true)  ));
        // Movement groups and their templates share the same error generator.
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
        registerErrors( OccGroupTypeObj.class,	false, Set.of(), getOccGroupObjErrorGenerator() );
        // The NO_GROUP_TYPE placeholder matches only itself. Any other template uses the standard
        // conflict lookup.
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

        register( Proxy.class,		FuncType.CategoryName,		(md,obj) ->
        {
            String baseName = get( obj.getObj() ).getCategoryName( md, obj.getObj() );
            return String.format(Intl.intl("%s Reference"), baseName);
        });

        // Proxies live under the occupant-group root.
        register( Proxy.class,		FuncType.GetCompositeRoot, 				md -> md.occGroups );
        // A proxy node is forced open in the tree only while the proxy is selected.
        register( Proxy.class,		FuncType.TV_GetForcedAutoexpand,(EntryPoint.Func) new EntryPoint.Getter<Proxy<? extends ICompElement>,Boolean>() {
            @Override public Boolean get(MerlinData md, Proxy<? extends ICompElement> obj) {
                return md.selection.isSelected( obj );
            }
        });
        register( Proxy.class,		FuncType.TV_GetIcon,					new EntryPoint.AsyncGetter<Proxy<? extends ICompElement>,Icon>() {
            @Override
            public Icon get( MerlinData md, Proxy<? extends ICompElement> proxy, Consumer<Icon> whenReady )
            {
                ICompElement obj = proxy.getObj();
                // The icon is looked up by the wrapped object's runtime class, so a reference
                // shows the same icon as its target.
                return (Icon) ((EntryPoint.AsyncGetter) findFunc(obj.getClass(), FuncType.TV_GetIcon)).get( md, obj, whenReady );
            }
        });
        // Rechecked when movement groups change. An occupant whose proxies sit under more than one
        // OccGroupObj ancestor is a critical error.
        registerErrors( Proxy.class, true, List.of(), (events) -> isModified( events, OccGroupObj.class ),
                (md,analysis,proxy,errors) ->
        {
            ICompElement proxiedObj = proxy.getObj();
            if ( proxiedObj instanceof EgressAgent )
            {
                EgressAgent a = (EgressAgent) proxiedObj;
                Set<Proxy<? extends ICompElement>> proxies = md.proxies.getProxies( a );
                // A supplier is used because a Stream can be consumed only once, and the groups
                // are streamed twice: once to count and once to list the names.
                Supplier<Stream<OccGroupObj>> getGroups = () -> proxies.stream()
                        .map( (p) -> (OccGroupObj) md.hierarchy.getAncestor( p, OccGroupObj.class ) )
                        .filter( (group) -> group != null );

                if ( getGroups.get().count() > 1 )
                {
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
        // Tag names must be unique among all tags, and their format is limited by the tag-name
        // predicate.
        register( Tag.class,				FuncType.GetUniqueNameGroup, 	nameGroup( md -> md.tags.<Tag>flatten(Tag.class)));
        registerIcon( Tag.class,			changeTagsIcon);
        register( Tag.class, FuncType.GetConflict, getStandardConflictGetter( Tag.class ));
        register( Tag.class,				FuncType.GetNameFormatRules,    (md, obj) -> StringTagsUtil.getValidTagNamePredicate() );


/////////////////////////////////////////////////////////////////////////
// Behaviors
/////////////////////////////////////////////////////////////////////////


        registerType( BehaviorRoot.class,	Intl.intl("Behavior Root"));
        register( BehaviorRoot.class,		FuncType.GetCompositeRoot,		md -> md.behaviors );

        register( Behavior.class,			FuncType.GetCompositeRoot,		md -> md.behaviors );
        register( Behavior.class,			FuncType.GetNameGenerator,		new ConstantGetter( new SequentialNameGen( "Behavior", 2 ) ));
        registerIcon( Behavior.class,		behaviorIcon );
        registerType( Behavior.class,		Intl.intl("Behavior"));
        register( Behavior.class,			FuncType.DomainRequiredType,	always(Behavior.class) );
        // A behavior must end with an action that must be last, or be terminal by MerlinUtil's
        // test; otherwise it has no ending. A behavior that does end is still flagged when its
        // only member is an immediate final action and its initial delay is a constant 0.
        registerErrors( Behavior.class,		true, Set.of(), (events) ->
                isModified( events, ChangeBehavior.class ) ||
                isModified( events, Behavior.class ),
                (md,analysis,obj,errors) ->
                {
                    Optional<IBehaviorAction> last = obj.getLastAction();
                    if ( last.isPresent() && ( last.get().mustBeLast() || MerlinUtil.isBehaviorTerminal( obj ) ))
                    {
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
                        String error = String.format(Intl.intl("Behavior, %s, does not have an ending action."), guiUtil.escapeHTML( obj.getName()));
                        String fix = Intl.intl("Add an ending action to the behavior, such as Goto Exit.");
                        errors.accept( new SimError( SimError.Level.MODERATE, error, fix, obj ));
                    }
                });
        // The NO_CHANGE placeholder matches only itself. Any other behavior uses the standard
        // conflict lookup.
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

        register( IBehaviorAction.class,			FuncType.GetCompositeRoot,		md -> md.behaviors );
        register( IBehaviorAction.class,			FuncType.TV_GetForcedAutoexpand,new ConstantGetter( Boolean.valueOf(true)  ));
        // Behavior actions are indexed, because their order within a behavior is significant.
        register( IBehaviorAction.class,			FuncType.IsIndexed,				new ConstantGetter( Boolean.valueOf( true )  ));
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
        registerBasicErrors( GotoWaypoint.class, true, List.of( IBehaviorAction.class ), (md,analysis,obj) -> _lambda$static$147( md, analysis, obj ));


        registerIcon( GotoExits.class,	exitIcon);
        registerType( GotoExits.class,	Intl.intl("Go To Exit"));
        registerErrors( GotoExits.class, true, List.of( IBehaviorAction.class ),
                (events) -> isModified( events, EgressDoor.class ),
                (md,analysis,obj,errors) ->
        {
            // One non-exit door among the listed exits is enough to raise a single critical error.
            boolean invalidExits = false;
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
        registerBasicErrors( GotoQueue.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> _lambda$static$150( md, analysis, obj ));

        registerType( GotoRooms.class,	Intl.intl("Goto Rooms"));
        register( GotoRooms.class,	FuncType.TV_GetIcon,					new EntryPoint.AsyncGetter<GotoRooms,Icon>() {
            @Override
            public Icon get( MerlinData md, GotoRooms obj, Consumer<Icon> whenReady )
            {
                // A GotoRooms that must be last shows as a refuge room.
                return obj.mustBeLast() ? refugeRoomIcon : roomIcon;
            }
        });
        registerErrors( GotoRooms.class, true, List.of( IBehaviorAction.class ), (events) ->
                isModified( events, IEgressOccupiable.class ) ||
                        isModified( events, Behavior.class ) ||
                        isModified( events, GotoRooms.class ) ||
                        isModified( events, EgressAgent.class ),
                (md,analysis,obj,errors) ->
        {
            // An empty room list is an error only when the filter does not allow any room.
            if ( obj.getRooms().isEmpty() && !GotoRooms.getAnyAllowed( obj.getFilter() ))
            {
                String error = Intl.intl("No rooms are selected.");
                String fix = Intl.intl("Specify target rooms.");
                errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
            }
            // Each listed room that the filter rejects gets its own error; the filter's text is
            // used as the message.
            obj.getRooms().stream()
                .filter( obj.getFilter().negate())
                .forEach( room ->
                {
                    String error1 = obj.getFilter().toString();
                    String fix1 = Intl.intl("Choose valid target rooms.");
                    errors.accept( new SimError( SimError.Level.CRITICAL, error1, fix1, obj, room ));
                });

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
        registerBasicErrors( GotoOccTarget.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> _lambda$static$159( md, analysis, obj ));

        registerIcon( GotoOcc.class, gotoOccIcon );
        registerType( GotoOcc.class, Intl.intl("Goto Occupant"), Intl.intl("Goto_Occ"));



        registerIcon( GotoCurrentAttractor.class,	gotoCurrentAttractorIcon );
        registerType( GotoCurrentAttractor.class,   Intl.intl("Goto Current Trigger"));

        registerIcon( AssistOccupants.class,	assistIcon );
        registerType( AssistOccupants.class,	Intl.intl("Assist Occupants"));
        registerBasicErrors( AssistOccupants.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> _lambda$static$160( md, analysis, obj ));

        registerIcon( WaitForAssistance.class,	waitForAssistanceIcon );
        registerType( WaitForAssistance.class,	Intl.intl("Wait for Assistance"));

        registerIcon( DetachAssistants.class,	detachIcon );
        registerType( DetachAssistants.class,	Intl.intl("Detach from Assistants"));

        registerIcon( AbandonOccTargets.class,	abandonOccTargetsIcon );
        registerType( AbandonOccTargets.class,	Intl.intl("Abandon Occupant Targets"), Intl.intl("Abandon_Occ_Targets"));

        registerIcon( JoinOccGroup.class,	joinGroupIcon );
        registerType( JoinOccGroup.class,	Intl.intl("Join Occupant Group"), Intl.intl("Join_Occ_Group"));
        registerErrors( JoinOccGroup.class, true, List.of( IBehaviorAction.class ),
                (events) -> isModified( events, OccGroupObj.class ),
                (md,analysis,obj,errors) ->
        {
            // A missing group is checked first, so the leader check below never reads a null
            // group.
            if ( obj.getGroup() == null )
            {
                String error = Intl.intl("No movement group is selected.");
                String fix = Intl.intl("Specify a movement group to join.");
                errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
            }
            else if ( obj.type.equals( JoinOccGroup.Type.LEAD_GROUP ) &&
                    !(Boolean) obj.getGroup().getProperty( OccGroupObj.PROP_REQUIRES_GROUP_LEADER ))
            {
                String error = Intl.intl("This action must be used with a movement group or a movement group template that follows a leader.");
                String fix = String.format(Intl.intl("Check the Follow Leader checkbox in the dialog for %s"), guiUtil.escapeHTML( obj.getGroup().getName()));
                errors.accept( new SimError( SimError.Level.CRITICAL, error, fix, obj ));
            }
        });


        registerIcon( ChangeBehavior.class, behaviorIcon );
        registerType( ChangeBehavior.class, Intl.intl("Change Behavior"));

        registerIcon( ChangeProfile.class, occupantProfileIcon );
        registerType( ChangeProfile.class, Intl.intl("Change Profile"));
        registerErrors( ChangeProfile.class,     false, List.of( IBehaviorAction.class ),
                (events) -> isModified( events, OccProfile.class ) || isModified( events, ChangeProfile.class ),
                (md,analysis,obj,errors) ->
        {
            for ( OccProfile prof : obj.getAllTargetProfiles() )
            {
                getResolvedProfileErrors( obj, prof, errors,
                        Intl.intl("Change profile or remove profile from target profiles list."));
            }
        });

        registerIcon( ChangeProfileProp.class, changeOccProfilePropIcon );
        registerType( ChangeProfileProp.class, Intl.intl("Change Profile Property"));
        registerBasicErrors( ChangeProfileProp.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> _lambda$static$166( md, analysis, obj ));


        registerIcon( RevertProfileProp.class, revertOccProfilePropIcon );
        registerType( RevertProfileProp.class, Intl.intl("Reset Profile Property"));
        registerBasicErrors( RevertProfileProp.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> _lambda$static$167( md, analysis, obj ));


        registerIcon( ChangeTags.class, changeTagsIcon );
        registerType( ChangeTags.class, Intl.intl("Change Tags"));
        registerBasicErrors( ChangeTags.class, false, List.of( IBehaviorAction.class ), (md,analysis,obj) -> _lambda$static$168( md, analysis, obj ));


        registerIcon( LookAt.class, lookAtIcon );
        registerType( LookAt.class, Intl.intl("Look At"));

        registerIcon( LookAhead.class, lookAheadIcon );
        registerType( LookAhead.class, Intl.intl("Look Ahead"));


        registerIcon( CreateAttractor.class, createAttractorIcon);
        registerType( CreateAttractor.class, Intl.intl("Create Trigger"));
        registerBasicErrors( CreateAttractor.class, true, List.of( IBehaviorAction.class ), (md,analysis,obj) -> _lambda$static$169( md, analysis, obj ));


        registerIcon( DestroyAttractor.class, destroyAtttractorIcon);
        registerType( DestroyAttractor.class, Intl.intl("Destroy Trigger"));
        registerBasicErrors( DestroyAttractor.class, true, List.of( IBehaviorAction.class ), (md,analysis,obj) -> _lambda$static$170( md, analysis, obj ));



        registerIcon( BehaviorRoot.class, behaviorIcon );
        registerType( BehaviorRoot.class, Intl.intl("Behavior Root"));

/////////////////////////////////////////////////////////////////////////
// Materials
/////////////////////////////////////////////////////////////////////////


        registerType( MaterialDB.class,		Intl.intl("Material Database"));
        register( MaterialDB.class,			FuncType.TV_GetParent,			(md,obj) -> null );

        registerType( Material.class,		Intl.intl("Material"));
        register( Material.class,			FuncType.GetCompositeRoot,		md -> md.materials);
        // Permanent materials are deleted without undo.
        register( Material.class,			FuncType.IsDelUndoable,			(md,obj) -> !md.materials.isPermanent(obj) );
        register( Material.class,			FuncType.Delete,				new EntryPoint.Action<>()
        {
            @Override public Boolean perform(MerlinData md, Material obj, Object arg)
            {
                MaterialDB db = md.materials;
                // The true flag is passed through to MaterialDB.remove.
                return db.remove( obj, true );
            }
        } );
        register( Material.class,			FuncType.TV_GetIcon,			new EntryPoint.AsyncGetter<>() {
            @Override
            public Icon get(MerlinData md, Material obj, Consumer<Icon> whenReady) {
                // The icon may load later. The first entry of the returned array is shown now, and
                // whenReady receives the finished icon.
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
        register( ScenarioRoot.class,			FuncType.TV_GetParent,		(md,obj) -> null );

        registerType( Scenario.class,			Intl.intl("Scenario"));
        registerIcon( Scenario.class,			scenariosIcon );
        register( Scenario.class,				FuncType.GetCompositeRoot,	md -> md.scenarios);
        // The default scenario is shown bold.
        register( Scenario.class,               FuncType.TV_GetBaseFont,    (md, obj) -> obj.isDefault() ? s_bold : s_plain);
        register( Scenario.class,				FuncType.TV_GetIcon,		new EntryPoint.AsyncGetter<>() {
            @Override
            public Icon get(MerlinData md, Scenario obj, Consumer<Icon> whenReady) {
                return obj.newDecaratorIcon();
            }
        } );
        // The default scenario never appears in referencing lists and can never be deleted.
        register( Scenario.class,               FuncType.CanShowInReferencingLists, (md, scenario) -> !scenario.isDefault() );
        register( Scenario.class,				FuncType.GetUniqueNameGroup, 	    nameGroup( md -> md.scenarios.<Scenario>flatten(Scenario.class)));
        register( Scenario.class,               FuncType.GetNameFormatRules,        (md, obj) -> ScenarioUtil.getValidScenarioNamePredicate() );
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
        // Monte Carlo settings and inferno action properties never appear in referencing lists.
        register( MonteCarlo.class,         FuncType.CanShowInReferencingLists, (md, obj) -> false );

        register( RunInferno.ActionProps.class, FuncType.CanShowInReferencingLists, (md, props) -> false );


        // run the sets through to build out classes
        for ( Pair<Class<?>,FuncType> funcEntry : s_funcs.keySet() )
        {
            get( funcEntry.v1);
        }
    }

}
