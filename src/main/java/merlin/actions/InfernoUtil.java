/*
 * Converts the editor model (MerlinData) into the simulator's Param settings and knowledge base
 * (KB) for one run. mkInfernoParam copies simulation settings into a Param. mkInfernoKB builds the
 * navigation mesh, nodes and elevators first, then adds queues, teams, targets, behaviors,
 * attractors, profiles, occupants, goals, groups, sources and JSON in a fixed order. Maps from
 * editor objects to their simulator counterparts are passed forward, so each later step can
 * resolve references made by earlier ones. One TagGenerator per build hands out a single Tag per
 * name and commits new tags to the KB, and problems found along the way are collected as SimError
 * entries instead of aborting the build. InfernoGetter reuses the mesh-building step to measure
 * path lengths and to run clustering work on several threads.
 */
package merlin.actions;

import common.data.ClientAwareness;
import common.data.SpeedInSmoke;
import common.data.WaitMode;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.IOccFilter;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.CreateAttractorGoal;
import inferno.data2.ai.DestroyAttractorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.DynamicTargetGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IEventTime;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.ITargetPtSupplier;
import inferno.data2.ai.LookAheadGoal;
import inferno.data2.ai.LookAtGoal;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.QueueGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.SetOccPropToProfileGoal;
import inferno.data2.ai.SetTagGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.elevator.ElevatorGoal;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ITimeEstimate;
import inferno.geom.Inter;
import inferno.parse2.SimpleParser;
import inferno.sim.BehaviorSim;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.PathGen;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import javax.vecmath.Color4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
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
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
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
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.scripting.ScriptObj;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IFunction1d;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.mv.MerlinColors;
import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class InfernoUtil {

	/**
	 * Units used when turning editor quantities into the plain doubles the simulator expects:
	 * lengths in meters, times in seconds and speeds in meters per second.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit TIME_UNIT = SI.SECOND;
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	/**
	 * Occupants per square meter, formed by dividing the dimensionless unit by meters squared.
	 */
	public static final Unit OCC_DENSITY_UNIT = Unit.ONE.divide(SI.METER.pow(2));

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(InfernoUtil.class.getName());

	/**
	 * Types whose references the dependency snapshot records. getProfilesInUse, addBehaviors and
	 * addAssistedEvacTeams query that snapshot to learn which profiles, behaviors and teams
	 * something in the active scenario points at.
	 */
	private static final Class<?>[] REFERENCED_TYPES = new Class<?>[] { Behavior.class, AssistedEvacTeam.class,	OccProfile.class };

	/**
	 * Tolerance in meters used by findMeshLoc. A point is raised by a quarter of it (0.125 m)
	 * before projection, and a projection landing more than 0.5 m away is reported; the check
	 * compares squared distances against 0.25.
	 */
	private static final double PROJECTED_DIST_TOL = 0.5;

	/**
	 * Result of mkInfernoKB: the populated KB plus the lookups a caller needs after conversion to
	 * relate simulator nodes, geometry, queues and attractors back to editor objects.
	 */
	public static class KBInfo {
		public final KB kb;
		/**
		 * Identity-keyed map from each egress component that produced geometry to its simulator
		 * node, in node creation order.
		 */
		public final Map<IEgressComp, ANode> nodeMap;
		public final InfernoGeomInfo igeoms;
		/**
		 * Queues and attractors as flattened from the model's roots, with no enabled or placement
		 * filter applied here, so an attractor that addAttractors skipped still appears in
		 * attractorList.
		 */
		public final Collection<QueueObject> queueList;
		public final Collection<Attractor> attractorList;

		public KBInfo(KB kb, Map<IEgressComp, ANode> nodeMap, InfernoGeomInfo igeoms, Collection<QueueObject> queueList,
				Collection<Attractor> attractorList) {
			this.kb = kb;
			this.nodeMap = nodeMap;
			this.igeoms = igeoms;
			this.queueList = queueList;
			this.attractorList = attractorList;
		}

	}

	/**
	 * Geometry gathered from the enabled egress components before meshing.
	 */
	public static class InfernoGeomInfo {
		/**
		 * Every geometry piece from every component, in component order. A component may
		 * contribute several pieces, and mkNodeMap uses only the first piece per source when
		 * creating nodes.
		 */
		public final List<InfernoGeom> igeoms = new ArrayList<InfernoGeom>();
		/**
		 * Component to its geometry pieces, holding only components that produced at least one
		 * piece. addCompRestrictions and addNodes test these keys to know whether a component
		 * produced geometry.
		 */
		public final Map<IEgressComp, List<InfernoGeom>> finalComps = new LinkedIdentityHashMap<IEgressComp, List<InfernoGeom>>();
	}

	/**
	 * Reduces a path file name to its bare root. Everything up to the last forward or back slash
	 * is dropped, then .pth and .txt suffixes are removed, ignoring case, until neither remains.
	 * Example: runs\case1/Model.PTH.txt becomes Model.PTH.txt, then Model.PTH, then Model. A name
	 * with no slash and no such suffix is returned unchanged.
	 */
	public static String rootFn(String pthFn) {
		int ixSlash = Math.max(pthFn.lastIndexOf('\\'), pthFn.lastIndexOf('/'));
		if (ixSlash > -1)
			pthFn = pthFn.substring(ixSlash + 1);
		// strip any number of trailing ".pth"/".txt" extensions
		while (pthFn.toLowerCase().endsWith(".pth") || pthFn.toLowerCase().endsWith(".txt"))
			pthFn = pthFn.substring(0, pthFn.length() - 4);
		return pthFn;
	}

	/**
	 * Builds the Param for a run from the model's SimParams. It sets the run, scenario and output
	 * locations first, then the steering, flow, time-step, output and smoke-data settings, each
	 * read in the unit the simulator expects. File names for visual geometry and views are derived
	 * from dir and pthFn through FileUtil.
	 */
	public static Param mkInfernoParam(MerlinApp app, MerlinData md, File dir, String pthFn, File simulationList, boolean debug) {
		SimParams sp = md.simParams;

		// The simulation list path is passed as an empty string when no list file is given. The
		// scenario name comes from the active scenario.
		Param p = new Param(pthFn, simulationList != null ? simulationList.getAbsolutePath() : "", md.scenarios.getActive().getName(), dir.getAbsolutePath());

		Unit invOccDensityu = SIUS.unit(3);

		// The maximum run time is taken from RUNTIME_MAX only when its flag is set; otherwise 0.0
		// is stored.
		p.max_time = sp.get(SimParams.RUNTIME_MAX_FLAG) ? ((UnitDouble) sp.get(SimParams.RUNTIME_MAX)).getValue(SI.SECOND) : 0.0;

		p.show_vis 							= sp.get(SimParams.SHOW_RUNTIME_VIS);
		// One reactive-steering switch drives three flags. With it on, inertia is on and velocity
		// does not come from density; with it off, velocity comes from density and inertia is off.
		// The same switch chooses the specific flow rate limit below: 1.32 without reactive
		// steering, the SPECIFIC_FLOW_STEERING value when door queues are used, and no limit
		// otherwise.
		p.reactive_steering 				= sp.get(SimParams.REACTIVE_STEERING);
		p.inertia 							= sp.get(SimParams.REACTIVE_STEERING);
		p.vel_from_density 					= !sp.get(SimParams.REACTIVE_STEERING);

		// special flow rate limit for non-reactive steering
		if (!sp.get(SimParams.REACTIVE_STEERING))
			p.specific_flowrate_max = 1.32;
		else if (sp.get(SimParams.USE_DOOR_QUEUES))
			p.specific_flowrate_max = ((UnitDouble) sp.get(SimParams.SPECIFIC_FLOW_STEERING)).getValue(SIUS.unit(12));
		else
			p.specific_flowrate_max = Double.POSITIVE_INFINITY;  // No limit
		p.door_flow_from_density 				= sp.get(SimParams.DOOR_FLOW_DENSITY_FLAG);
		p.density_max 						= ((UnitDouble) sp.get(SimParams.DENSITY_MAX)).getValue(invOccDensityu);
		p.handle_collisions 				= sp.get(SimParams.HANDLE_COLLISIONS);
		p.force_separation 					= sp.get(SimParams.FORCE_SEPARATION);
		p.boundary_layer 					= ((UnitDouble) sp.get(SimParams.DOOR_BOUNDARY_LAYER)).getValue(SI.METER);
		p.dt_csv_data 						= ((UnitDouble) sp.get(SimParams.DT_CSV)).getValue(SI.SECOND);
		p.dt_init 							= ((UnitDouble) sp.get(SimParams.DT_SIM)).getValue(SI.SECOND);
		p.dt_vis 							= ((UnitDouble) sp.get(SimParams.DT_VIS)).getValue(SI.SECOND);
		p.dt_wall_meta 						= ((UnitDouble) sp.get(SimParams.DT_STATUS)).getValue(SI.SECOND);
		p.dt_snapshot 						= ((UnitDouble) sp.get(SimParams.DT_SNAPSHOT)).getValue(SI.SECOND);
		p.social_distance_csv_output 		= sp.get(SimParams.WRITE_SOCIAL_DISTANCE);
		p.social_distance_value 			= ((UnitDouble) sp.get(SimParams.SOCIAL_DISTANCE)).get(SI.METER);
		p.min_flowrate_factor 				= (Double) sp.get(SimParams.MIN_FLOWRATE_FACTOR);

		p.imported_geom = FileUtil.getVisFn(dir, pthFn).getPath();
		p.views = FileUtil.getViewsFn(dir, pthFn).getPath();

		p.max_trim_error 					= ((UnitDouble) sp.get(SimParams.MAX_TRIM_ERROR)).getValue(SI.METER);

		// todo user needs to set in preferences
		p.show_vis = debug;

		p.low_speed_threshold = ((UnitDouble) sp.get(SimParams.LOW_SPEED_THRESHOLD)).getValue(SI.METER.divide(SI.SECOND));
		p.low_speed_averaging_time = ((UnitDouble) sp.get(SimParams.LOW_SPEED_AVERAGING_TIME)).getValue(SI.SECOND);

		p.occ_csv_file_as_one 				= sp.get(SimParams.OCC_CSV_FILE_MERGE);
		p.write_occ_params_file 			= sp.get(SimParams.WRITE_OCCUPANT_PARAMS_FILE);
		p.measurement_region_seekspeed 		= sp.get(SimParams.MEASUREMENT_REGION_SEEK_SPEED);

		// Defaults for when smoke data is disabled: no path and a zero timestamp. The block below
		// replaces both, and sets the hypoxia limit, only when smoke data is enabled.
		p.smvDataEnable 					= sp.get(SimParams.SMV_DATA_ENABLE);
		p.smvDataFilePath 					= null;
		p.smvDataLastModified 				= 0;
		if (sp.get(SimParams.SMV_DATA_ENABLE)) {
			final File smvFile;
			// A relative smoke-data file name is resolved against the saved model file. For an
			// unsaved model the name is used as given.
			if (md.filename != null)
				smvFile = IOUtil.resolvePath(sp.get(SimParams.SMV_DATA_FILE_NAME), new File(md.filename), true);
			else
				smvFile = new File(sp.get(SimParams.SMV_DATA_FILE_NAME));

			// The path is stored relative to the output directory, and the file's modification
			// time is recorded alongside it.
			p.smvDataFilePath = FilenameManager.getRelativeFilename(dir, smvFile, false);
			p.smvDataLastModified = smvFile != null ? smvFile.lastModified() : 0;
			p.smvHypoxiaLimit = ((UnitDouble) sp.get(SimParams.HYPOXIA_LIMIT)).get(Unit.ONE);
		}

		p.attr_default_idle_time = ((UnitDouble) sp.get(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME)).get(SI.SECOND);
		p.occtarget_conflict_resolve_time = ((UnitDouble) sp.get(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME)).get(SI.SECOND);
		p.dynamictarget_search_dt = ((UnitDouble) sp.get(SimParams.DYNAMIC_TARGET_SEARCH_DT)).get(SI.SECOND);

		p.enable_json_output = sp.get(SimParams.WRITE_JSON_FILES);

		return p;
	}

	/**
	 * Builds the complete simulator KB for the active scenario. The step order follows data
	 * dependencies. The mesh must exist before anything is placed on it, and behavior shells
	 * before the attractors and profiles that refer to them. Vehicle bodies and restrictions come
	 * before profiles, profiles before occupants, and occupants before team assist orders and
	 * groups. Problems are appended to errors rather than thrown.
	 */
	public static KBInfo mkInfernoKB(MerlinData md, Param p, List<SimError> errors, ITaskProgress progress) {
		progress.setMessage(Intl.intl("Preparing simulator"));
		KB kb = new KB(p);

		// Records references among objects in the active scenario, limited to REFERENCED_TYPES, so
		// later steps can ask which behaviors, profiles and teams are referenced and by whom.
		MerlinDepSnapshot deps = new MerlinDepSnapshot(md, MerlinDepSnapshot.ACTIVE_SCENARIO, new TypeFilter(REFERENCED_TYPES));
		deps.start(md, md.getChildren());
		progress.check();

		// Created before the mesh because addNodes already resolves occupant tag names. It must
		// stay in use until commitToKb at the end, after every step that can create tags.
		TagGenerator tags = new TagGenerator(kb);
		Map<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap<>();
		Map<Elevator, inferno.elevator.Elevator> elevatorMap = new HashMap<>();
		Map<Floor, Integer> floorIDMap = new HashMap<>();

		// Fills nodeMap, elevatorMap and floorIDMap as side effects, and nearly every later step
		// reads at least one of them.
		InfernoGeomInfo igeoms = buildMesh(progress, md, kb, tags, errors, nodeMap, elevatorMap, floorIDMap);
		progress.check();

		addAnimatedGeoms(md, kb);
		progress.check();

		// Must run before addBehaviors. Attractors that wait at themselves get a newly built
		// behavior here, and those behaviors have to be counted as used so they receive a
		// BehaviorSim.
		Map<Attractor, Behavior> attractors = finalizeAttractors(md);
		Collection<Attractor> attractorList = md.attractorsRoot.flatten(Attractor.class);

		// Queue service points and path points are placed on the mesh built above; points that
		// cannot be placed are reported and dropped.
		Map<QueueObject, QBaseQueue> qMap = addQueueSubUnits(md, kb, errors);
		Collection<QueueObject> qList = md.queues.flatten(QueueObject.class);
		progress.check();

		// Teams are created with empty assist orders, which finishAETeams fills once occupants
		// have IDs.
		Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeams = addAssistedEvacTeams(md, kb, deps);
		progress.check();

		// Targets are placed on the mesh built above. Targets that cannot be placed are reported
		// and left out of the map, which later goal building relies on when it drops them.
		Map<OccTarget, inferno.data2.OccTarget> occTargets = addOccTargets(md, kb, errors);
		progress.check();

		Map<OccGroupObj, OccGroup> occGroups = new LinkedIdentityHashMap<>();
		Map<OccGroupObj, OccGroupType> occGroupTypes = new LinkedIdentityHashMap<>();

		// Creates BehaviorSim shells with no goals, so attractors, profiles and ChangeBehavior
		// goals can refer to any behavior before its goals exist. finishBehaviors fills the goals
		// later.
		Map<Behavior, BehaviorSim> behaviorMap = addBehaviors(md, deps, kb, errors, tags, attractors);
		progress.check();

		Map<Attractor, AttractorSim> attrMap = addAttractors(md, kb, attractors, behaviorMap, nodeMap, tags, errors);
		progress.check();

		// Depends on behaviorMap because profiles reachable through ChangeProfile actions count as
		// in use.
		Set<OccProfile> profilesInUse = getProfilesInUse(md, deps, behaviorMap);
		Set<Behavior> behaviorsInUse = behaviorMap.keySet();
		// Only enabled agents become occupants. The restriction, vehicle and profile steps below
		// scan this same collection.
		Collection<EgressAgent> occsInUse = md.agents.flatten(EgressAgent.class, a -> a.isEnabled());

		// Shared by profiles and occupants: each distinct attractor restriction filter is
		// converted once into a predicate over AttractorSim.
		Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrSuscp = addAttrRestrictions(md, attrMap, occsInUse,
				profilesInUse, behaviorsInUse);
		progress.check();

		// Vehicle bodies are made before profiles because converting a polygon shape property
		// looks up its body in vehicleMap.
		Map<VehicleShape, VehicleBody> vehicleMap = addVehicleBodies(md, kb, profilesInUse, behaviorMap.keySet());
		progress.check();

		Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap = addCompRestrictions(md,
				nodeMap, igeoms, elevatorMap, occsInUse, behaviorsInUse, profilesInUse);
		progress.check();

		// One OccProfileSim per in-use profile. Occupants, ChangeProfile goals, groups and sources
		// all look profiles up here.
		Map<OccProfile, OccProfileSim> profMap = addProfiles(profilesInUse, md, kb, vehicleMap, compRestrictionsMap,
				attrSuscp, tags);
		progress.check();

		Map<EgressAgent, Occupant> occMap = addOccs(md, kb, nodeMap, occsInUse, errors, vehicleMap, elevatorMap,
				profMap, behaviorMap, compRestrictionsMap, attrSuscp, tags);
		progress.check();

		// Goals are built after every map a goal may reference is complete: nodes, elevators,
		// floors, teams, queues, targets, attractors, vehicles, restrictions, behaviors and
		// profiles.
		finishBehaviors(md, kb, errors, tags, behaviorMap,
				new GoalObjMaps(nodeMap, elevatorMap, floorIDMap, aeTeams, qMap, occTargets, attrMap, vehicleMap,
						compRestrictionsMap, attrSuscp, behaviorMap, profMap));
		progress.check();

		finishAETeams(aeTeams, occMap);
		progress.check();

		// Fills occGroupTypes, which addOccSources reads right after, so the two calls must stay
		// in this order.
		addOccGroups(md, kb, occGroups, occGroupTypes, profMap, occMap);
		progress.check();

		addOccSources(md, kb, profMap, behaviorMap, nodeMap, occGroupTypes);
		progress.check();

		addJson(md, kb);
		progress.check();

		// Commits every tag created during the build that is neither predefined nor already
		// committed. It must come after the last step that can create a tag.
		tags.commitToKb(kb);
		progress.check();

		return new KBInfo(kb, nodeMap, igeoms, qList, attractorList);
	}

	/**
	 * Pairs each enabled or template attractor with the behavior its occupants run. The
	 * WAIT_AT_ATTRACTOR_BEHAVIOR marker is replaced by a new two-action behavior for each
	 * attractor. The occupant first goes to the current attractor within the wait radius, waiting
	 * if it is unreachable, and then waits for the attractor's wait time. Any other behavior is
	 * used as set, so several attractors may share one.
	 */
	private static Map<Attractor, Behavior> finalizeAttractors(MerlinData md) {
		Map<Attractor, Behavior> result = new LinkedIdentityHashMap<Attractor, Behavior>();
		for (Attractor attr : md.attractorsRoot.flatten(Attractor.class,
				attr -> attr.isEnabled() || attr.isTemplate())) {
			Behavior behavior = attr.get(Attractor.BEHAVIOR);
			// Identity test against the marker instance, not an equality test.
			if (behavior == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR) {
				behavior = new Behavior(String.format(Intl.intl("Goto %s"), attr.getName()));
				behavior.add(new GotoCurrentAttractor(null, attr.get(Attractor.WAIT_RADIUS),
						GotoCurrentAttractor.TargetUnreachable.WAIT));
				behavior.add(new Wait(attr.get(Attractor.WAIT_TIME)));
			}
			result.put(attr, behavior);
		}

		return result;
	}

	/**
	 * Places an editor point on the navigation mesh. A point inside a triangle is used as is;
	 * otherwise it is raised and projected. When no projection exists, a MODERATE error is
	 * reported, null is returned and callers drop the object. A projection more than 0.5 m away is
	 * kept but reported. Example: a shift of 0.3 m (0.09 < 0.25) passes silently, while one of 0.8
	 * m (0.64 > 0.25) is kept with a warning naming the distance and the new location.
	 */
	private static TriPoint findMeshLoc(KB kb, Consumer<? super SimError> errors, IMerlinObj sourceObj,
			String objectTypeName, String objectName, Point3d location) {
		Tri tri = kb.getMesh().getTri(location);
		if (tri != null)
			return new TriPoint(tri, location);

		// The point is raised by PROJECTED_DIST_TOL/4 = 0.125 m along z before projection. The
		// distance checked below is measured from the unraised location.
		TriPoint result = kb.getMesh().projectToMesh(Util3D.add(location, new Vector3d(0, 0, PROJECTED_DIST_TOL / 4)));
		if (result == null) {
			errors.accept(new SimError(SimError.Level.MODERATE,
					String.format(
							Intl.intl(
									"The %1$s, \"%2$s\", could not be found on the navigation mesh at %3$s."),
							objectTypeName, objectName, format(location, 1)),
					String.format(Intl.intl(
							"Adjust the location of the %s or ignore to exclude the object from the simulation."),
							objectTypeName),
					sourceObj));
			return null;
		}

		if (result.p.distanceSquared(location) > PROJECTED_DIST_TOL * PROJECTED_DIST_TOL) {
			errors.accept(new SimError(SimError.Level.MODERATE,
					String.format(Intl.intl("The location for \"%1$s\" was adjusted %2$.1f m to %3$s."),
							merlin.util.MerlinUtil.getName(sourceObj), result.p.distance(location),
							InfernoUtil.format(result.p, 1)),
					Intl.intl("Check that the adjusted location makes sense."),
					sourceObj));
		}

		return result;
	}

	/**
	 * Creates one AttractorSim per attractor that can be placed and sensed, registers it in the KB
	 * and maps the editor attractor to it. An attractor is skipped when it needs a location that
	 * findMeshLoc cannot place. It is also skipped when it senses by rooms and none of its rooms
	 * is both enabled and has a node. Skipped attractors are absent from the result, so later
	 * lookups of them return null.
	 */
	private static Map<Attractor, AttractorSim> addAttractors(MerlinData md, KB kb,
			Map<Attractor, Behavior> attractors,
			Map<Behavior, BehaviorSim> behaviors,
			Map<IEgressComp, ANode> nodeMap, TagGenerator tags, List<SimError> errors) {
		Map<Attractor, AttractorSim> result = new LinkedIdentityHashMap<>();
		for (Map.Entry<Attractor, Behavior> attrEntry : attractors.entrySet()) {
			Attractor attr = attrEntry.getKey();
			TriPoint tloc = null;
			if (attr.requiresLocation()) {
				Point3d location = attr.get(Attractor.LOCATION);
				tloc = findMeshLoc(kb, errors::add, attr, Intl.intl("Trigger"), attr.getName(), location);
				if (tloc == null)
					continue;
			}

			// Attractors that do not sense by rooms get an empty room set.
			Set<ANode> rooms = Collections.emptySet();
			if (attr.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS) {
				rooms = new LinkedIdentityHashSet<ANode>();
				for (IEgressOccupiable room : attr.get(Attractor.ROOMS)) {
					if (!room.isEnabled())
						continue;
					ANode node = nodeMap.get(room);
					if (node == null)
						continue;
					rooms.add(node);
				}

				// If there is no accessible room to sense, the attractor is useless so skip it.
				if (rooms.isEmpty())
					continue;
			}

			// addBehaviors added every behavior value in attractors to its used set, so a
			// BehaviorSim exists for it.
			BehaviorSim behavior = behaviors.get(attrEntry.getValue());
			assert behavior != null;

			// Enums are translated by ordinal, so the editor and simulator enums must list their
			// constants in the same order.
			AttractorSim.PlaceType type = AttractorSim.PlaceType.values()[attr.get(Attractor.TYPE).ordinal()];
			AttractorSim.Awareness awareness = AttractorSim.Awareness.values()[attr.get(Attractor.AWARENESS).ordinal()];
			AttractorSim.InfluenceFrom influenceFrom = AttractorSim.InfluenceFrom.values()[attr.get(Attractor.ATTR_INFLUENCE_FROM).ordinal()];

			IVariant<UnitDouble> influence = attr.get(Attractor.ATTR_INFLUENCE);
			// Influence over time as (seconds, dimensionless value) pairs taken from the discrete
			// entries. The initial value is passed separately below.
			List<Pair<Double, Double>> influenceCurve = influence
					.getDiscreteValues(true).stream()
					.map(entry -> new Pair<Double, Double>(
							entry.t.getValue(SI.SECOND),
							entry.val.getValue(Unit.ONE)))
					.collect(Collectors.toList());

			// Tag names become shared Tag objects through the TagGenerator, which creates tags
			// that do not exist yet.
			ObjsFilter<Tag> tagFilter = attr.get(Attractor.OCC_TAG_FILTER).mapTo(tagName->tags.getTag(tagName));
			Predicate<Occupant> occFilter = filterOccsByTag(tagFilter);

			AttractorSim attrSim = new AttractorSim(
					new AttractorSim.Props(attr.getResultsId(), attr.getName(), type, attr.get(Attractor.RANK),
							behavior, attr.get(Attractor.REQUIRES_COMPLETION),
							awareness, attr.get(Attractor.AWARENESS_COUNT),
							attr.get(Attractor.AWARENESS_TIME).get(SI.SECOND),
							attr.get(Attractor.REMEMBER_OUTSIDE_AWARENESS),
							attr.get(Attractor.INFLUENCE_RADIUS).get(Geometry.LENGTH_UNIT),
							influence.getInitialValue().getValue(Unit.ONE),
							influenceCurve, influenceFrom,
							attr.get(Attractor.IGNORE_OCC_SUSC),
							rooms, attr.get(Attractor.OCC_REACT_TIME).toSim(), 
							occFilter),
					tloc);
			kb.addAttractor(attrSim);
			result.put(attr, attrSim);
		}
		return result;
	}

	/**
	 * Turns a tag filter into an occupant predicate. ALL matches everyone and NONE matches no one.
	 * FROM_LIST matches occupants with any of the listed tags or, when the list is marked
	 * rejected, occupants with none of them. Example: a rejected list {A, B} excludes an occupant
	 * tagged B and admits one tagged only C.
	 */
	private static Predicate<Occupant> filterOccsByTag(ObjsFilter<Tag> tagFilter) {
		switch (tagFilter.mode) {
		case ALL:
			return Predicates.alwaysTrue();
		case FROM_LIST: {
			IOccFilter.ByTag.Logic logic = tagFilter.rejected ? IOccFilter.ByTag.Logic.NONE
					: IOccFilter.ByTag.Logic.ANY;
			return new IOccFilter.ByTag(logic, tagFilter.objects);
		}
		case NONE:
			return Predicates.alwaysFalse();
		default:
			assert false;
			return Predicates.alwaysTrue();
		}

	}

	/**
	 * Adds each enabled occupant target that can be placed on the mesh and maps it to its
	 * simulator target. IDs count placed targets only: with three targets where the second cannot
	 * be placed, the other two get IDs 0 and 1. The orientation is the +x axis turned about +z by
	 * the target's angle, or null when no angle is set.
	 */
	private static Map<OccTarget, inferno.data2.OccTarget> addOccTargets(MerlinData md, KB kb, List<SimError> errors) {
		int locid = 0;
		Map<OccTarget, inferno.data2.OccTarget> result = new LinkedIdentityHashMap<>();
		for (OccTarget target : md.occTargets.flatten(OccTarget.class, OccTarget::isEnabled)) {
			Point3d location = target.get(OccTarget.LOCATION);
			TriPoint meshLoc = findMeshLoc(kb, errors::add, target, Intl.intl("Occupant Target"), target.getName(), location);
			if (meshLoc == null)
				continue;

			UnitDouble angle = target.get(OccTarget.ORIENT);
			Vector3d orient = angle != null
					? Util3D.rotate(GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, angle.get(Geometry.ANGLE_UNIT))
					: null;

			inferno.data2.OccTarget targetSim;
			targetSim = new inferno.data2.OccTarget(
					locid++, target.getName(), meshLoc, orient, target.get(OccTarget.PRIORITY));
			kb.getOccTargets().add(targetSim);

			result.put(target, targetSim);
		}
		// Called once, after all targets are added, so initialization sees the full set.
		kb.getOccTargets().initTargets();

		return result;
	}

	/**
	 * A profile is in use when any object references it, where a reference from an agent or an
	 * occupant source counts only if that agent or source is enabled. Every profile that a
	 * ChangeProfile action in a used behavior can switch to is added as well.
	 */
	private static Set<OccProfile> getProfilesInUse(MerlinData md, MerlinDepSnapshot deps,
			Map<Behavior, BehaviorSim> behaviorMap) {

		Set<OccProfile> inUseProfs = new LinkedHashSet<>();
		deps.getObjReferences(IMerlinObj.class, OccProfile.class, Filters.<IMerlinObj>acceptAll(), //
				(source, link, target) -> {
					// Enabled is true if the source object does not implement IEnableable
					if ((!(source instanceof EgressAgent) || ((EgressAgent) source).isEnabled())
							&& (!(source instanceof OccSourceObj) || ((OccSourceObj) source).isEnabled())) {
						inUseProfs.add(target);
					}
				});

		// Include the profiles that ChangeProfile actions can switch to
		for (Behavior behavior : behaviorMap.keySet()) {
			Collection<ChangeProfile> changeProfileActions = behavior.flatten(ChangeProfile.class);
			changeProfileActions.forEach(a->inUseProfs.addAll(a.getAllTargetProfiles()));
		}
		return inUseProfs;
	}

	/**
	 * Display settings used when extracting geometry for the simulator. Rooms take their set color
	 * and occupant targets the default color, and the door and stair options are fixed. buildMesh
	 * and the public collectInfernoGeom use the same settings.
	 */
	private static MerlinDispProps getDisplayProps(MerlinData md) {
		MerlinDispProps props = new MerlinDispProps(md, new MerlinColors(), Predicates.alwaysFalse());
		props.setColorRoomsBy(MerlinDispProps.ColorRoomsBy.SET_COLOR);
		props.setColorOccTargetsBy(MerlinDispProps.ColorOccTargetsBy.DEFAULT);
		props.setDoorDrawOptions(-1, false);
		props.setStairDrawOptions(-1, false);
		return props;
	}

	/**
	 * Builds the navigation mesh and node structure in nine progress units, one per
	 * incrementParent call. The steps are: collect geometry, create nodes, create materials, fill
	 * node data, add security cameras, construct meshes, create the global mesh, add elevators and
	 * connect triangles. nodeMap, elevatorMap and floorIDMap are filled for the caller. Only the
	 * first mesh from constructMeshes becomes the KB mesh.
	 */
	private static InfernoGeomInfo buildMesh(ITaskProgress progress, MerlinData md, KB kb, TagGenerator tags, List<SimError> errors,
			Map<IEgressComp, ANode> nodeMap, Map<Elevator, inferno.elevator.Elevator> elevatorMap,
			Map<Floor, Integer> floorIDMap) {

		try (SplitProgress sprog = progress.split(9)) {

			IMerlinDispProps dispProps = getDisplayProps(md);
			InfernoGeomInfo infernoGeom = collectInfernoGeom(sprog, dispProps, collectEnabledComps(md));

			sprog.incrementParent();
			List<InfernoGeom> igeoms = infernoGeom.igeoms;
			// Nodes exist before materials and before mesh creation, so triangles and edges can be
			// assigned to their nodes.
			nodeMap.putAll(mkNodeMap(sprog, md, igeoms));

			sprog.incrementParent();
			Map<IMaterial, Material> matMap = mkMatMap(sprog, md, kb, igeoms);

			sprog.incrementParent();
			addNodes(sprog, md, kb, infernoGeom, nodeMap, matMap, tags);

			sprog.incrementParent();
			Map<Camera, Integer> camIdMap = new HashMap<>();
			addSecurityCameras(md, kb, camIdMap);

			sprog.incrementParent();
			InfernoGeomBuilder[] meshes = InfernoUtil.constructMeshes(sprog, md, igeoms, errors);

			sprog.incrementParent();
			Mesh mesh = InfernoUtil.createInfernoMesh(sprog, kb, igeoms, dispProps, nodeMap, matMap, meshes[0], errors);

			sprog.incrementParent();
			// The mesh is set on the KB before addElevators runs, and the elevator model's
			// triangle connections are built from the mesh's triangles afterwards.
			kb.setMesh(mesh);

			addElevators(sprog, md, kb, nodeMap, elevatorMap, floorIDMap);

			sprog.incrementParent();
			sprog.setMessage(Intl.intl("Initializing triangle connections"));
			kb.getElevatorModel().initTriSearchConnections(mesh.getTris());

			sprog.incrementParent();
			return infernoGeom;
		}
	}

	/**
	 * Converts every distinct restricted-components setting, compared by identity, into a
	 * simulator restriction over nodes. Settings come from in-use profiles, agents that override
	 * the property locally, and ChangeProfileProp actions in used behaviors. computeIfAbsent
	 * converts each setting once. Only components that produced geometry, or enabled elevators,
	 * take part.
	 */
	private static Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> addCompRestrictions(
			MerlinData md, Map<IEgressComp, ANode> nodeMap, InfernoGeomInfo igeoms,
			Map<Elevator, inferno.elevator.Elevator> elevatorMap, Collection<EgressAgent> occsInUse,
			Collection<Behavior> behaviorsInUse, Collection<OccProfile> profilesInUse) {
		Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> map = new LinkedIdentityHashMap<>();

		Function<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> mapRestrictions = merlinComps -> {
			Set<ANode> restrictedNodes = new LinkedHashSet<>();

			// Take the smaller of the accept and reject lists when converting to inferno
			// comps.

			Predicate<IMerlinObj> filter = c -> igeoms.finalComps.containsKey(c)
					|| (c instanceof Elevator) && ((Elevator) c).isEnabled();
			// Accepted components with geometry are expanded to the sources of their geometry
			// pieces. An enabled elevator, which has no entry in finalComps, stays as itself.
			Set<IMerlinObj> rejectedComps = theUtil.filter(merlinComps.getAllRejected(md), filter);
			Set<?> acceptedComps = new LinkedIdentityHashSet(theUtil.flatMap(
					theUtil.filter(merlinComps.getAllAccepted(md), filter),
					obj -> {
						List<InfernoGeom> objIGeoms = igeoms.finalComps.get(obj);
						if (objIGeoms == null)
							return Collections.singletonList(obj);
						return theUtil.map(objIGeoms, igeom -> igeom.source);
					}));

			// Keeps whichever list is shorter, with ties going to the reject list. Example: 2
			// rejected and 10 accepted keeps the 2 as a reject list, while 5 rejected and 1
			// accepted keeps the 1 as an accept list. The boolean records which of the two
			// meanings the node set has.
			boolean reject = rejectedComps.size() <= acceptedComps.size();
			Collection<?> comps = reject ? rejectedComps : acceptedComps;
			for (Object comp : comps) {
				// An elevator expands to the pickup node of each of its levels.
				if (comp instanceof Elevator) {
					inferno.elevator.Elevator elevator = elevatorMap.get(comp);
					for (ElevatorLevel level : elevator.getLevels())
						restrictedNodes.add(level.pickupNode);
				} else {
					ANode node = nodeMap.get(comp);
					// Probably occurs when not enabled, ignore.
					if (node != null)
						restrictedNodes.add(node);
				}
			}

			// The third argument is true when the elevator restriction mode is FROM_BEHAVIOR.
			return new OccProfileSim.CompRestrictions(restrictedNodes, reject,
					OccProfile.CompRestrictions.Mode.FROM_BEHAVIOR
							.equals(merlinComps.getTypeInfo(OccProfile.CompRestrictions.Type.ELEVATOR).mode));
		};

		// Collect the restrictions of profiles, local agent overrides and behavior
		// property changes.

		Consumer<OccProfile.CompRestrictions> add = cr -> map.computeIfAbsent(cr, mapRestrictions);

		for (OccProfile prof : profilesInUse)
			add.accept(prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS));

		for (EgressAgent a : occsInUse) {
			EgressAgent.AgentValue<OccProfile.CompRestrictions> rcompsVal = a.getStoredProfileVal(OccProfile.PROP_RESTRICTED_COMPONENTS);
			if (rcompsVal.isLocal())
				add.accept(rcompsVal.value());
		}

		for (ChangeProfileProp<?> changeProp : MerlinUtil.flatten(behaviorsInUse, ChangeProfileProp.class)) {
			IProfileProp<?, ?> prop = changeProp.getProp();

			if (prop == OccProfile.PROP_RESTRICTED_COMPONENTS)
				add.accept((OccProfile.CompRestrictions) changeProp.get(ChangeProfileProp.VALUE));
		}

		return map;
	}

	/**
	 * Maps each distinct attractor restriction filter to a predicate over AttractorSim. Filters
	 * come from in-use profiles, agents whose profile defines the restriction locally, and
	 * ChangeProfileProp actions that set it. The map compares keys with equals, so equal filters
	 * share one predicate. Each filter's attractors are mapped through attrMap before the
	 * predicate is formed.
	 */
	private static Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> addAttrRestrictions(MerlinData md,
			Map<Attractor, AttractorSim> attrMap, Collection<EgressAgent> occsInUse,
			Collection<OccProfile> profilesInUse, Collection<Behavior> behaviorsInUse) {
		Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> map = new LinkedHashMap<>();

		Function<ObjsFilter<Attractor>, Predicate<AttractorSim>> mapRestrictions = restr -> {
			ObjsFilter<AttractorSim> restrSim = restr.mapTo(attrMap::get);
			return restrSim.getFilter();
		};
		Consumer<ObjsFilter<Attractor>> mapFilter = f -> map.computeIfAbsent(f, mapRestrictions);
		Consumer<OccProfile> mapProfile = p -> mapFilter.accept(p.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS));

		// Phase 1: Get all restrictors for profiles and agents
		for (OccProfile prof : profilesInUse)
			mapProfile.accept(prof);

		for (EgressAgent a : occsInUse) {
			OccProfile prof = a.getProfile();
			if (prof.isDefinedLocally(OccProfile.PROP_ATTRACTOR_RESTRICTIONS))
				mapProfile.accept(prof);
		}

		// Phase 2: Get restrictions from behavior property changes.
		for (Behavior behavior : behaviorsInUse) {
			for (ChangeProfileProp change : behavior.flatten(ChangeProfileProp.class)) {
				if (change.getProp() == OccProfile.PROP_ATTRACTOR_RESTRICTIONS) {
					ObjsFilter<Attractor> filter = (ObjsFilter<Attractor>) change.get(ChangeProfileProp.VALUE);
					mapFilter.accept(filter);
				}
			}
		}

		return map;
	}

	/**
	 * Works out which behaviors the run needs and creates an empty BehaviorSim for each. A
	 * behavior is used when anything references it, with agents and occupant sources counting only
	 * if enabled, or when an attractor runs it. Behaviors reported by getReferencedBehaviors for
	 * these are added too. Shells come first so references can resolve before any goals are built.
	 */
	private static Map<Behavior, BehaviorSim> addBehaviors(MerlinData md, MerlinDepSnapshot deps, KB kb,
			List<SimError> errors, TagGenerator tags, Map<Attractor, Behavior> attractors) {
		Set<Behavior> usedBehaviors = new LinkedHashSet<>();
		deps.getObjReferences(IMerlinObj.class, Behavior.class, Predicates.alwaysTrue(), //
				(source, link, target) -> {
					// Enabled is true if the source object does not implement IEnableable
					if ((!(source instanceof EgressAgent) || ((EgressAgent) source).isEnabled())
							&& (!(source instanceof OccSourceObj) || ((OccSourceObj) source).isEnabled())) {
						usedBehaviors.add(target);
					}
				});
		usedBehaviors.addAll(attractors.values());

		// We need to also include all behaviors that could be switched to by one of
		// these behaviors.
		Set<Behavior> allUsedBehaviors = new LinkedHashSet<>(usedBehaviors);
		usedBehaviors.forEach(b -> b.getReferencedBehaviors(allUsedBehaviors));

		// Create the simBehavior structures. This allows attractors to refer to
		// behaviors
		// and the goals to fill in the behavior objects later.
		Map<Behavior, BehaviorSim> result = new LinkedIdentityHashMap<>();
		Consumer<Behavior> createBehavior = behavior -> result.put(behavior,
				new BehaviorSim(behavior.getName(), behavior.getColor(), Collections.emptyList()));
		allUsedBehaviors.forEach(createBehavior::accept);
		return result;
	}

	/**
	 * Builds the goal list for every behavior shell and installs it as an unmodifiable list. One
	 * GoalBuilder serves all behaviors, so a goal equal to one already built for any behavior
	 * reuses that instance.
	 */
	private static void finishBehaviors(MerlinData md, KB kb, List<SimError> errors, TagGenerator tags,
			Map<Behavior, BehaviorSim> behaviors, GoalObjMaps maps) {

		GoalBuilder goals;

		// Add the goals. Do this second to ensure all behaviors exist so they can be
		// targeted.
		goals = new GoalBuilder();
		for (Map.Entry<Behavior, BehaviorSim> entry : behaviors.entrySet()) {
			List<IGoal> goalList = generateGoals(md, kb, errors, tags, entry.getKey(), goals, maps);
			goalList = Collections.unmodifiableList(goalList);
			entry.getValue().initGoals(goalList);
		}
	}

	/**
	 * Converts each in-use profile into an OccProfileSim. One override profile is reparented onto
	 * each profile in turn, and conversion reads every property through it. Because the same
	 * object is reused, the conversions must run one after another.
	 */
	private static Map<OccProfile, OccProfileSim> addProfiles(Set<OccProfile> inUseProfs, MerlinData md, KB kb,
			Map<VehicleShape, VehicleBody> vehicleMap,
			Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap,
			Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrRestrMap,
			TagGenerator tags) {

		Map<OccProfile, OccProfileSim> profMap = new LinkedIdentityHashMap<>();
		OccProfile advancedOverride = getAdvancedOverrideProfile(md);

		for (OccProfile prof : inUseProfs) {
			advancedOverride.setProfParent(prof);
			OccProfileSim simProf = convertProfile(md, advancedOverride, vehicleMap, compRestrictionsMap, attrRestrMap, tags);
			profMap.put(prof, simProf);
		}
		return profMap;
	}

	/**
	 * Builds the override profile that is reparented onto each converted profile. Without reactive
	 * steering, unless the profile's own fundamental diagram is requested, the fundamental
	 * property is set to the curve OccProfile builds from the minimum velocity fraction. Also
	 * without reactive steering, unless advanced profile speeds are requested, the eight ramp and
	 * stair speed and fundamental properties are set to their defaults. With reactive steering
	 * nothing is set.
	 */
	private static OccProfile getAdvancedOverrideProfile(MerlinData md) {
		OccProfile advancedOverride = new OccProfile();

		if (!md.simParams.get(SimParams.REACTIVE_STEERING) && !md.simParams.get(SimParams.USE_PROFILE_FUNDAMENTAL))
			advancedOverride.setProperty(OccProfile.PROP_FUNDAMENTAL, OccProfile.getSFPEFundamentalCurve(md.simParams.get(SimParams.MIN_SFPE_VELOCITY_FRACTION)));

		if (!md.simParams.get(SimParams.REACTIVE_STEERING) && !md.simParams.get(SimParams.USE_ADVANCED_PROFILE_SPEEDS)) {
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_UP);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_UP);
		}
		return advancedOverride;
	}

	/**
	 * Creates a simulator team for each team that anything in the snapshot references, numbered
	 * from 0 in snapshot order, with an empty occupant list. finishAETeams fills the assist order
	 * once occupants exist.
	 */
	private static Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> addAssistedEvacTeams(MerlinData md, KB kb,
			MerlinDepSnapshot deps) {
		Set<AssistedEvacTeam> usedTeams = deps.getTargets(IMerlinObj.class, Filters.<IMerlinObj>acceptAll(), //
				AssistedEvacTeam.class, Filters.acceptAll());

		Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> result = new LinkedIdentityHashMap<>();
		int ix = 0;
		for (AssistedEvacTeam team : usedTeams) {
			List<Integer> occIDs = Collections.emptyList();

			String teamName = team.getName();
			inferno.data2.ai.AssistedEvacTeam iteam = new inferno.data2.ai.AssistedEvacTeam(teamName, occIDs, ix++);
			result.put(team, iteam);
		}
		kb.setAssistedEvacTeams(result.values());
		return result;
	}

	/**
	 * Copies each team's assist order into occupant IDs, skipping disabled agents and keeping the
	 * editor order. Example: agents [A, disabled B, C] give [id(A), id(C)].
	 */
	private static void finishAETeams(Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> teams,
			Map<EgressAgent, Occupant> occMap) {
		for (Map.Entry<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> entry : teams.entrySet()) {
			List<EgressAgent> assistOrder = entry.getKey().getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);

			ArrayList<Integer> occIDs = new ArrayList<>();
			assistOrder.forEach(a -> {
				if (a.isEnabled())
					occIDs.add(occMap.get(a).id);
			});
			entry.getValue().setAssistOrder(occIDs);

		}
	}

	/**
	 * Converts explicit occupant groups and group templates into simulator objects. Explicit
	 * groups come first, then group types, then the built-in no-group type, each kind numbered by
	 * its own counter. A group with no enabled members is dropped without using an ID, so groups
	 * [G1, empty G2, G3] get IDs 0 and 1. Only explicit groups are added to the KB here; group
	 * types reach it through addOccSources.
	 */
	private static void addOccGroups(MerlinData md, KB kb, Map<OccGroupObj, OccGroup> occGroups,
			Map<OccGroupObj, OccGroupType> occGroupTypes, Map<OccProfile, OccProfileSim> profMap,
			Map<EgressAgent, Occupant> occMap) {
		// The counters live in an array so the lambda below can increment them.
		int[] groupIDs = new int[] { 0, 0 }; // 0->OccGroup, 1->OccGroupType

		java.util.function.Consumer<OccGroupObj> processGroup = (group) -> {
			double maxDistance = ((UnitDouble) group.getProperty(OccGroupObj.PROP_MAX_DISTANCE)).get(LENGTH_UNIT);
			double slowdownTime = ((UnitDouble) group.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME)).get(SI.SECOND);
			boolean requiresLeader = group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
			boolean respectSocialDist = group.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP);

			Collection<Proxy> proxies = group.flatten(Proxy.class);
			List<Occupant> members = new ArrayList<>();

			// A member counts only when its proxy's ENABLED property is true and the referenced
			// agent is enabled.
			for (Proxy<?> proxy : proxies) {
				Object enabled = proxy.getProperty(MerlinData.ENABLED);
				if (enabled instanceof Boolean && (Boolean) enabled) {
					ICompElement obj = proxy.getObj();
					if (obj instanceof EgressAgent && ((EgressAgent) obj).isEnabled())
						members.add(occMap.get(obj));
				}
			}

			if (group instanceof OccGroupTypeObj) {
				ICurve minNumMembers = group.getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS);
				ICurve prefNumMembers = group.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS);
				// Whether or not the group is allowed to create groups which are smaller than
				// min group size.
				boolean allowSmallerGroups = group.getProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS);
				boolean useExactCalc = group.getProperty(OccGroupTypeObj.PROP_USE_EXACT_DIST_CALCULATION);
				double heightMultiplier = group.getProperty(OccGroupTypeObj.PROP_HEIGHT_MULTIPLIER).getValue(Unit.ONE);
				Map<OccProfileSim, OccGroupType.GroupCreationData> infernoProfMap = null;
				OccProfileSim leaderProfile = null;
				if (group.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
					Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> merlinProfMap = group
							.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
					infernoProfMap = new LinkedHashMap<>();

					for (Map.Entry<OccProfile, OccGroupTypeObj.GroupCreationDataObj> entry : merlinProfMap.entrySet()) {
						OccProfile prof = entry.getKey();
						OccGroupTypeObj.GroupCreationDataObj merlinGroupData = entry.getValue();

						// A profile entry is kept only when its preferred or minimum member count
						// can exceed zero. Entries where both are absent or zero are dropped.
						if ((merlinGroupData.prefNumberOfMembers != null
								&& merlinGroupData.prefNumberOfMembers.getMax().get(Unit.ONE) > 0)
								|| (merlinGroupData.minNumberOfMembers != null
										&& merlinGroupData.minNumberOfMembers.getMax().get(Unit.ONE) > 0))
							infernoProfMap.put(
									profMap.get(prof),
									new OccGroupType.GroupCreationData(merlinGroupData.prefNumberOfMembers,
											merlinGroupData.allowSmallerGroups, merlinGroupData.minNumberOfMembers));
					}
					OccProfile leaderProf = group.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
					if (leaderProf != null)
						leaderProfile = profMap.get(leaderProf);
				}

				Color c = group.getProperty(OccGroupObj.PROP_COLOR);
				OccGroupType groupType = new OccGroupType(groupIDs[1]++, //
						group.getName(), maxDistance, slowdownTime, requiresLeader,
						minNumMembers, prefNumMembers, allowSmallerGroups, //
						useExactCalc, heightMultiplier, //
						group.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES),
						infernoProfMap, leaderProfile, false, c, group == md.occGroupTypes.NO_GROUP_TYPE,
						respectSocialDist);
				occGroupTypes.put(group, groupType);
			} else {
				// Has no members enabled, skip it
				if (members.isEmpty())
					return;

				Color c = group.getProperty(OccGroupObj.PROP_COLOR);
				Color tc = group.getProperty(OccGroupObj.PROP_TEMPLATE_COLOR);
				OccGroup igroup = new OccGroup(groupIDs[0]++, group.getName(), //
						maxDistance, slowdownTime, requiresLeader, respectSocialDist, c, tc);
				for (Occupant occ : members)
					igroup.addOccOnInit(occ);
				// The leader is resolved through occMap, the same map used for the members.
				if (requiresLeader) {
					EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
					igroup.addLeaderOnInit(occMap.get(leader));
				}
				occGroups.put(group, igroup);
			}
		};

		for (OccGroupObj group : md.occGroups.flatten(OccGroupObj.class))
			processGroup.accept(group);
		for (OccGroupObj groupType : md.occGroupTypes.flatten(OccGroupTypeObj.class))
			processGroup.accept(groupType);
		processGroup.accept(md.occGroupTypes.NO_GROUP_TYPE);

		kb.addOccupantGroups(occGroups.values());

	}

	/**
	 * Creates an OccSource in the KB for every enabled occupant source. Its flow rate is converted
	 * with the source's seed, and the editor profiles, behaviors and group templates in its weight
	 * tables are replaced by their simulator counterparts. Group types named by any source are
	 * collected and handed to the KB sorted by ID.
	 */
	private static void addOccSources(MerlinData md, KB kb, Map<OccProfile, OccProfileSim> profMap,
			Map<Behavior, BehaviorSim> behaviorMap, Map<IEgressComp, ANode> nodeMap,
			Map<OccGroupObj, OccGroupType> occGroupTypesMap) {
		Set<OccGroupType> usedGroupTypes = new LinkedIdentityHashSet<>();
		for (OccSourceObj merlinOccSource : md.occSources.flatten(OccSourceObj.class)) {
			if (!merlinOccSource.isEnabled())
				continue;

			long sourceSeed = merlinOccSource.getSeed();

			IOccSourceFlowrate flowRate = ((IFunction1d) merlinOccSource.get(OccSourceObj.PROP_FLOW_RATE))
					.toInfernoOccSourceFlowrate(sourceSeed);
			boolean enforceFlowrate = ((IUrn<Boolean>) merlinOccSource.get(OccSourceObj.PROP_ENFORCE_FLOWRATE)).getValue(new Random());
			boolean emitMaxVel = ((IUrn<Boolean>) merlinOccSource.get(OccSourceObj.PROP_EMIT_AT_MAX_VEL)).getValue(new Random());
			// The initial orientation curve is passed only when the source overrides it, and null
			// otherwise.
			ICurve initialOrient = merlinOccSource.isOccProfilePropOverridden(OccProfile.PROP_INIT_ORIENT)
					? merlinOccSource.get(OccProfile.PROP_INIT_ORIENT)
					: null;

			IUrn<OccProfile> profUrn = merlinOccSource.get(OccSourceObj.PROP_PROFILE_DIST);
			Map<OccProfile, Double> profWeights = profUrn.getWeights();
			Map<OccProfileSim, Double> simProfWeights = new LinkedIdentityHashMap<>();
			for (OccProfile prof : profWeights.keySet())
				simProfWeights.put(profMap.get(prof), profWeights.get(prof));

			IUrn<Behavior> behaviorUrn = merlinOccSource.get(OccSourceObj.PROP_BEHAVIOR_DIST);
			Map<Behavior, Double> behaviorWeights = behaviorUrn.getWeights();
			Map<BehaviorSim, Double> simBehaviorWeights = new LinkedIdentityHashMap<BehaviorSim, Double>();
			for (Behavior behavior : behaviorWeights.keySet())
				simBehaviorWeights.put(behaviorMap.get(behavior), behaviorWeights.get(behavior));

			Map<OccGroupType, Double> simGroupTemplateWeights = null;
			IUrn<OccGroupTypeObj> groupTemplateUrn = merlinOccSource.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST);
			Map<OccGroupTypeObj, Double> groupTemplateWeights = groupTemplateUrn.getWeights();
			simGroupTemplateWeights = new LinkedIdentityHashMap<>();
			for (OccGroupTypeObj groupTemplate : groupTemplateWeights.keySet()) {
				simGroupTemplateWeights.put(occGroupTypesMap.get(groupTemplate), groupTemplateWeights.get(groupTemplate));
				usedGroupTypes.add(occGroupTypesMap.get(groupTemplate));
			}
			// A source without a component passes a null node.
			IEgressComp component = merlinOccSource.get(OccSourceObj.PROP_COMPONENT);
			ANode comp = null;
			if (component != null)
				comp = nodeMap.get(component);

			List<Point3d> spawnLocs = merlinOccSource.get(OccSourceObj.PROP_SPAWN_LOCS);

			OccSource occSource = new OccSource(kb, merlinOccSource.getName(), merlinOccSource.getBounds(), flowRate,
					UrnUtil.newUrn(simProfWeights), UrnUtil.newUrn(simBehaviorWeights), sourceSeed, enforceFlowrate,
					initialOrient, emitMaxVel, comp,
					simGroupTemplateWeights != null ? UrnUtil.newUrn(simGroupTemplateWeights) : null,
					spawnLocs);
			kb.addOccSource(occSource);
		}

		List<OccGroupType> usedGroupTypesList = new ArrayList<>(usedGroupTypes);
		// Sorting by ID restores the creation order from addOccGroups; for example IDs {3, 0, 2}
		// become [0, 2, 3].
		Collections.sort(usedGroupTypesList, (g1, g2) -> g1.getID() - g2.getID());
		kb.setOccupantGroupTypes(usedGroupTypesList);
	}

	/**
	 * Parses user JSON objects, enabled measurement regions and custom scripts into the KB, in
	 * that order. A failure is logged at SEVERE with the object's class name and the object is
	 * skipped, so the remaining objects are still added.
	 */
	private static void addJson(MerlinData md, KB kb) {
		// Add user-defined JSON text to the KB
		Collection<IGetJson> stuffToWriteAsJson = new ArrayList<>();
		stuffToWriteAsJson.addAll(md.json.flatten(JsonObj.class));
		stuffToWriteAsJson.addAll(md.regions.flatten(MeasurementRegionObj.class, r -> r.isEnabled()));
		stuffToWriteAsJson.addAll(md.customScripts.flatten(ScriptObj.class));
		for (IGetJson obj : stuffToWriteAsJson) {
			String str = obj.getJson();
			try {
				SimpleParser.parseJSON(kb, str);
			} catch (Throwable e) {
				String name = obj.getClass().getName();
				LOGGER.log(java.util.logging.Level.SEVERE, "Error adding JSON object type=" + name);
				LOGGER.log(java.util.logging.Level.SEVERE, e.toString(), e);
			}
		}
	}

	/**
	 * Creates one base queue per queue object, registers it in the KB and maps the object to it.
	 * Its service points and paths are converted to mesh positions first. Services that cannot be
	 * placed are dropped, and an error is added only when services exist and none could be placed.
	 * Paths with no placeable points are dropped.
	 */
	private static Map<QueueObject, QBaseQueue> addQueueSubUnits(MerlinData md, KB kb, List<SimError> errors) {
		Map<QueueObject, QBaseQueue> qMap = new LinkedHashMap<>();
		for (QueueObject qo : md.queues.flatten(QueueObject.class)) {

			List<QServicePoint> infernoServs = new ArrayList<>();
			Collection<QueueService> services = qo.flatten(QueueService.class);
			for (QueueService serv : services) {
				QServicePoint servSim = convertQueueService(serv, kb, errors::add);
				if (servSim == null)
					continue;
				infernoServs.add(servSim);
			}
			if (infernoServs.isEmpty() && !services.isEmpty()) {
				errors.add(new SimError(SimError.Level.MODERATE,
						String.format(Intl.intl("Could not find a location for any services in %s."), qo.getName()),
						Intl.intl("Adjust the locations of the services."),
						qo));
			}

			List<QPath> infernoPaths = new ArrayList<>();
			for (QueuePath path : qo.flatten(QueuePath.class)) {
				QPath simPath = convertQueuePath(path, kb, errors);
				if (simPath != null)
					infernoPaths.add(simPath);
			}

			QBaseQueue sub;
			// Queues without a color use the default queue color, and balancing is by time.
			sub = new QBaseQueue(qo.getName(), qo.getColor() != null ? qo.getColor() : MerlinDispProps.QUEUE_COLOR,
					qo.getRestrictedProfiles_Strings(), infernoServs,
					infernoPaths, null, QMetaQueue.QBalancingType.TIME, null);

			sub.setResultsID(qo.getResultsId());

			qMap.put(qo, sub);
			kb.addBaseQueue(sub);
		}

		return qMap;
	}

	/**
	 * Places a service on the mesh. Returns null when it cannot be placed, and findMeshLoc has
	 * then already reported the error.
	 */
	private static QServicePoint convertQueueService(QueueService service, KB kb, Consumer<SimError> errors) {
		Point3d serviceP3d = service.getLocation();
		TriPoint serviceTri = InfernoUtil.findMeshLoc(kb, errors,
				service, Intl.intl("Queue Service"), service.getName(), serviceP3d);
		if (serviceTri == null)
			return null;
		return new QServicePoint(service.getName(), serviceTri, service.getServiceTime());
	}

	/**
	 * Converts a queue path's points to mesh positions, dropping points that cannot be placed. The
	 * label in a placement error is the count of points placed so far plus one. If no point can be
	 * placed, a CRITICAL error is added and null is returned.
	 */
	private static QPath convertQueuePath(QueuePath path, KB kb, List<SimError> errors) {
		List<TriPoint> nodes = new ArrayList<>();
		List<String> pointNames = new ArrayList<>();
		for (QueuePathNode node : path.getMembers(QueuePathNode.class)) {
			Point3d loc = node.getLocation();
			TriPoint meshLoc = findMeshLoc(kb, errors::add, node,
					Intl.intl("Path point"), Integer.toString(nodes.size() + 1), loc);
			if (meshLoc == null)
				continue;
			nodes.add(meshLoc);
			pointNames.add(node.getName());
		}
		if (nodes.isEmpty()) {
			errors.add(new SimError(SimError.Level.CRITICAL,
					Intl.intl("None of the path's points could be found on the navigation mesh."),
					Intl.intl("Adjust the path so it lies on the navigation mesh."),
					Collections.singleton(path)));
			return null;
		}

		// The mesh points are passed to inferno in reverse order.
		Collections.reverse(nodes);

		QPath simPath = new QPath(path.getName(), kb, nodes, pointNames);
		simPath.setForceFollowPath(path.isForceFollowPath());
		simPath.setCustomSpacing(path.getCustomSpacing());
		simPath.setRestrictedProfiles(path.getRestrictedProfiles_Strings());

		return simPath;
	}

	/**
	 * Collect the enabled egress components of all floors, plus the rooms and
	 * enabled doors of elevators that have at least one enabled door.
	 * 
	 * @param md
	 * @return
	 */
	public static Set<IEgressComp> collectEnabledComps(MerlinData md) {
		// Elevator components are inserted before floor components. This order carries into the
		// geometry list, the node map and the order in which nodes are created.
		Set<IEgressComp> enabledComps = new LinkedIdentityHashSet<IEgressComp>();

		// Only include components of elevators that have enabled doors.
		Collection<Elevator> elevators = md.elevators.getDeepMembers(Elevator.class);
		Collection<IEgressComp> elevatorComps = new LinkedHashSet<>();
		for (Elevator el : elevators) {
			Collection<ElevatorDoor> elDoors = el.getDeepMembers(ElevatorDoor.class);
			elDoors = theUtil.filter(elDoors, c -> c.isEnabled());
			if (!elDoors.isEmpty()) {
				elevatorComps.addAll(el.getDeepMembers(ElevatorRoom.class));
				elevatorComps.addAll(elDoors);
			}
		}
		enabledComps.addAll(elevatorComps);

		// This collects all enabled components on all floors.
		collectAllComponents(md, md.floors.getDeepMembers(IEgressComp.class), enabledComps);
		return enabledComps;
	}

	/**
	 * Asks each component for its geometry pieces under the given display settings. Components
	 * yielding no pieces are left out of both igeoms and finalComps, so later steps test
	 * finalComps to see whether a component produced geometry.
	 */
	private static InfernoGeomInfo collectInfernoGeom(ITaskProgress progress, IMerlinDispProps dprops, Set<IEgressComp> comps) {

		progress.setMessage(Intl.intl("Collecting geometry"));
		InfernoGeomInfo result = new InfernoGeomInfo();
		progress.reset(0, comps.size());

		for (IEgressComp comp : comps) {
			progress.incrementAndCheck();
			List<InfernoGeom> compGeoms = new ArrayList<>(3);
			comp.getInfernoGeom(compGeoms, dprops);
			if (!compGeoms.isEmpty()) {
				result.igeoms.addAll(compGeoms);
				result.finalComps.put(comp, compGeoms);
			}
		}

		return result;
	}

	/**
	 * Gathers geometry the same way buildMesh does, with the same display settings and enabled
	 * components, for callers that need geometry without building a KB.
	 */
	public static InfernoGeomInfo collectInfernoGeom(ITaskProgress progress, MerlinData md) {
		return collectInfernoGeom(progress, getDisplayProps(md), collectEnabledComps(md));
	}

	/**
	 * Adds the members of objs that getEnabledMembers keeps for this model.
	 */
	private static void collectAllComponents(MerlinData md, Collection<? extends IEgressComp> objs,
			Set<IEgressComp> result) {

		objs = MerlinUtil.getEnabledMembers(md, objs, IEgressComp.class);
		for (IEgressComp obj : objs) {
			result.add(obj);
		}

	}

	/**
	 * Width used to size mesh refinement: the occupant's diameter or, for a vehicle profile, twice
	 * the radius computed from the body points around the pivot. Example: a radius of 0.6 m gives
	 * 1.2 m.
	 */
	private static UnitDouble getOccWidth(EgressAgent occ) {
		UnitDouble width = (UnitDouble) occ.toOccValue(OccProfile.PROP_DIAMETER);
		VehicleShape vehicleShape = occ.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		if (vehicleShape != null) {
			Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
			Point3d[] points = vehicleShape.getBodyPoints();
			double widthD = 2 * VehicleBody.computeRadius(pivot, points);
			width = new UnitDouble(widthD, Geometry.LENGTH_UNIT);
		}
		return width;
	}

	/**
	 * Registers every enabled elevator with the elevator model. Floor IDs are positions in the
	 * floor list (0, 1, 2, ...). maxDensity is the nominal load divided by the discharge room's
	 * area, so a load of 16 over an area of 8 gives 2. Each elevator room becomes a level on its
	 * floor. After all elevators are added, each enabled group with more than one enabled elevator
	 * is linked.
	 */
	private static void addElevators(ITaskProgress progress, MerlinData md, KB kb, Map<IEgressComp, ANode> nodeMap,
			Map<Elevator, inferno.elevator.Elevator> elevatorMap, Map<Floor, Integer> floorIDMap) {
		progress.setMessage(Intl.intl("Adding elevators"));
		{
			for (Floor floor : md.floors.getMembers(Floor.class))
				floorIDMap.put(floor, floorIDMap.size());
		}

		Collection<Elevator> elevators = MerlinUtil.getEnabledMembers(md, md.elevators, Elevator.class, true);
		progress.reset(0, elevators.size());
		for (Elevator elevator : elevators) {
			progress.incrementAndCheck();
			ANode discharge = nodeMap.get(elevator.getDischargeRoom());
			UnitDouble area = elevator.getDischargeRoom().getArea();
			double pers = elevator.getNominalLoad().getValue(SIUS.unit(9));
			double szFactor = Elevator.getSizeFactorFromLoad(area, pers);
			double maxDensity = pers / area.getValue(SIUS.unit(4));
			ANode initRoom = nodeMap.get(elevator.getInitRoom());
			boolean isDoubleDeck = elevator.isDoubleDeck();
			double callDistance = elevator.getCallDistance().getValue(LENGTH_UNIT);

			List<ElevatorLevel> levels = new ArrayList<>();

			for (ElevatorRoom ev : elevator.getDeepMembers(ElevatorRoom.class)) {
				// A room found by the first lookup makes an enabled level, and one found only by
				// the second lookup makes a disabled level. A room found by neither is skipped.
				Floor floor = ElevatorUtil.getFloor(md, ev, false);
				boolean enabled = floor != null;
				if (!enabled) {
					floor = ElevatorUtil.getFloor(md, ev, true);
				}
				if (floor == null)
					continue;

				int floorid = floorIDMap.get(floor);
				ANode node = nodeMap.get(ev);

				Elevator.LevelData ld = elevator.getLevelData(ev);
				ElevatorLevel ilevel = new ElevatorLevel(floorid, node,
						ld.openTime.getValue(SI.SECOND), ld.closeTime.getValue(SI.SECOND),
						ld.delay.getValue(SI.SECOND), enabled);
				levels.add(ilevel);
			}

			List<Floor> floorPriority = elevator.getFloorPriority();
			List<Integer> ifloorPriority = new ArrayList<>(floorPriority.size());
			if (!floorPriority.isEmpty()) {
				for (Floor floor : floorPriority)
					ifloorPriority.add(floorIDMap.get(floor));
			}

			// A discharge room without a node is passed as an empty Optional.
			inferno.elevator.Elevator ielevator = kb.getElevatorModel().addElevator(elevator.getName(),
					elevator.getType(), Optional.ofNullable(discharge), levels, ifloorPriority,
					elevator.getOpenDelay().getValue(SI.SECOND), elevator.getCloseDelay().getValue(SI.SECOND),
					szFactor, maxDensity, initRoom, callDistance, isDoubleDeck, elevator.getTimingModel());
			elevatorMap.put(elevator, ielevator);
		}
		// Process the elevator groups
		progress.reset();
		for (ElevatorGroup eg : MerlinUtil.getEnabledMembers(md, md.elevators, ElevatorGroup.class, false)) {
			List<inferno.elevator.Elevator> linkedElevators = new ArrayList<>();
			for (Elevator elevator : MerlinUtil.getEnabledMembers(md, eg, Elevator.class, true))
				linkedElevators.add(getNonNull(elevatorMap, elevator));
			// A group with a single enabled elevator is not linked.
			if (linkedElevators.size() > 1)
				kb.getElevatorModel().linkElevators(linkedElevators);
		}
	}

	/**
	 * The assert runs only with assertions enabled; otherwise a missing key yields null.
	 */
	private static <K, V> V getNonNull(Map<K, V> map, K key) {
		V result = map.get(key);
		assert result != null;
		return result;
	}

	/**
	 * Creates one ANode per distinct source component, taking the first geometry piece and
	 * skipping later pieces of the same source. Sources that are not egress components are marked
	 * as seen but get no node. Each node gets a short name (the last path element) and an
	 * annotated path, both relative to getStopParent.
	 */
	private static Map<IEgressComp, ANode> mkNodeMap(ITaskProgress progress, MerlinData md, List<InfernoGeom> igeoms) {
		progress.setMessage(Intl.intl("Creating nodes"));
		Set<IEgressObj> closed = new IdentityHashSet<IEgressObj>();
		Map<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap<IEgressComp, ANode>();

		progress.reset(0, igeoms.size());

		for (InfernoGeom ig : igeoms) {
			progress.incrementAndCheck();
			if (!closed.add(ig.source))
				continue;

			if (!(ig.source instanceof IEgressComp))
				continue;

			IEgressComp node = (IEgressComp) ig.source;
			String name = getPathName(md, getStopParent(md, node), node, false);
			String annotatedName = getPathName(md, getStopParent(md, node), node, true);
			ANode anode = new ANode(name, annotatedName);
			anode.setResultsID(node.getResultsId());
			nodeMap.put(node, anode);
		}
		return nodeMap;
	}

	/**
	 * Path names start below the floors container or the elevators container when the component
	 * sits under one, and below the model root otherwise.
	 */
	private static Object getStopParent(MerlinData md, IEgressComp obj) {
		if (md.hierarchy.isDescendent(md.floors, obj)) {
			return md.floors;
		} else if (md.hierarchy.isDescendent(md.elevators, obj)) {
			return md.elevators;
		}
		return md;
	}

	/**
	 * Only a Limited flow rate yields a simulator rate: an infinite value becomes UNLIMITED and a
	 * finite one a fixed rate. Any other kind, or null, returns null.
	 */
	private static IDoorFlowrate getFlowrate(MerlinData md, IEgressConnector door) {
		IEgressFlowrate flowrate = door.getFlowrate();
		if (flowrate != null && flowrate instanceof IEgressFlowrate.Limited) {
			IEgressFlowrate.Limited lflow = (IEgressFlowrate.Limited) flowrate;
			double flowVal = lflow.maxVal.getValue(SIUS.unit(13));
			if (Double.isInfinite(flowVal))
				return IDoorFlowrate.UNLIMITED;
			else
				return new IDoorFlowrate.Fixed(flowVal);
		}
		return null;
	}

	/**
	 * Fills in each node in node-map order. It adds the node to the KB, then attaches door queue
	 * data, stair geometry, animation IDs, capacity, occupant tags, elevator restrictions, and
	 * display color and material as the component's type calls for.
	 */
	private static void addNodes(ITaskProgress progress, MerlinData md, KB kb, InfernoGeomInfo igeoms,
			Map<IEgressComp, ANode> nodeMap, Map<IMaterial, Material> materials, TagGenerator tags) {
		progress.setMessage(Intl.intl("Adding nodes"));
		SimParams merP = md.simParams;
		Param params = kb.getParams();
		int animId = 0;

		Map<Set<String>, List<Tag>> tagsCache = new HashMap<>();

		progress.reset(0, nodeMap.size());

		for (Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
			progress.incrementAndCheck();
			IEgressComp comp = entry.getKey();
			ANode node = entry.getValue();
			kb.addNode(node);
			if (comp instanceof IEgressConnector) {
				IEgressConnector connector = (IEgressConnector) comp;
				IEgressComp[] conns = connector.getConnectedComps();
				UnitDouble wid = connector.getUDWidth();

				double dWid = wid.getValue(LENGTH_UNIT);

				double boundaryLayer = 0.;
				if (merP.get(SimParams.USE_DOOR_QUEUES)) {
					boundaryLayer = ((UnitDouble) merP.get(SimParams.DOOR_BOUNDARY_LAYER)).getValue(LENGTH_UNIT);
				}
				// With door queues, a boundary layer is taken off both sides and the result is
				// floored at zero. Example: with 0.15 m layers a 1.0 m door gives 0.7 m, while a
				// 0.25 m door gives 0.
				dWid -= 2.0 * boundaryLayer;
				if (dWid < 0)
					dWid = 0.0;

				IDoorFlowrate flowrate = getFlowrate(md, connector);
				IDistributedVal<UnitDouble> waitTime = connector.getWaitTime();
				// A constant wait time within 1e-6 of zero counts as no wait time.
				if (waitTime instanceof ConstantCurve && theUtil.eq0(((ConstantCurve<UnitDouble>) waitTime).getAvg().getValueNoUnit(), 1e-6)) {
					waitTime = null;
				}

				// The first two connected components are the connector's two sides.
				ANode connNode1 = nodeMap.get(conns[0]);
				ANode connNode2 = nodeMap.get(conns[1]);
				node.createDoorQueueData(kb, params, //
						connNode1, connNode2, flowrate, dWid, waitTime);
			}
			if (comp instanceof EgressStair) {
				EgressStair stair = (EgressStair) comp;
				node.createStairData(kb, stair.getTreadRise().getValue(LENGTH_UNIT), stair.getTreadRun().getValue(LENGTH_UNIT));
			}

			// Animation IDs are handed out in node order to several kinds of node: discharge
			// rooms, the top discharge room of a double-deck elevator, doors that close at any
			// time, and doors touching an elevator room.
			if (comp instanceof ElevatorRoom) {
				Elevator parent = (Elevator) md.hierarchy.getParent(comp);
				if (parent != null && parent.getDischargeRoom() == comp)
					node.setAnimationId(animId++);
				else if (parent != null && parent.isDoubleDeck() && findDoubleDeckTopDischargeRoom(parent) == comp)
					node.setAnimationId(animId++); // Discharge room for the top of a double-deck elevator
			}

			if (comp instanceof EgressDoor) {
				EgressDoor door = (EgressDoor) comp;
				IVariant<EgressDoorDir> state = door.getState();
				List<DiscreteVariant.Entry<EgressDoorDir>> vals = VariantUtil.getDiscreteValues(state, true);
				boolean willClose = false;
				for (DiscreteVariant.Entry<EgressDoorDir> entryVal : vals) {
					if (entryVal.val == EgressDoorDir.NONE) {
						willClose = true;
						break;
					}
				}
				if (willClose || door.getRoom1()instanceof ElevatorRoom || door.getRoom2()instanceof ElevatorRoom)
					node.setAnimationId(animId++);
			}

			// Set node capacity.
			if (comp instanceof IEgressOccupiable) {
				IEgressOccupiable room = (IEgressOccupiable) comp;
				if (room.getCapacityEnabled()) {
					IOccCount occCount = room.getCapacity();
					ANode.Capacity capacity = null;
					// A count capacity is a fixed number. An area capacity is stored as a density,
					// one over the area per occupant, so 0.5 becomes 2.
					if (occCount instanceof ConstOccCount)
						capacity = new ANode.Count(((ConstOccCount) occCount).count);
					else if (occCount instanceof IOccArea)
						capacity = new ANode.Density(1.0 / ((IOccArea) occCount).getArea().getValue(SIUS.unit(2)), node);
					else
						assert false;

					node.setCapacity(capacity);
				}
			}

			Set<String> occTagNames = comp.getOccTags();
			// Tag lists are cached by name set, so components with equal tag names share one list.
			// An empty name set maps to the shared empty list.
			List<Tag> occTags = tagsCache.computeIfAbsent(occTagNames, names -> {
				Set<Tag> tagsSet = names.stream().map(name -> tags.getTag(name))
						.collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<Tag>()));
				return tagsSet.isEmpty() ? Collections.emptyList() : new ArrayList<>(tagsSet);
			});

			node.setOccTags(occTags);

			node.calcElevatorRestrictions(kb.getElevatorModel());

			List<InfernoGeom> geoms = igeoms.finalComps.getOrDefault(comp, Collections.emptyList());

			Predicate<InfernoGeom> igtest;
			// Color and material come from the first door piece for door nodes and from the first
			// face piece for all other nodes. A node with no matching piece keeps its defaults.
			if (node.isDoor())
				igtest = ig -> ig.type.door;
			else
				igtest = ig -> ig.type.face;

			Optional<InfernoGeom> nodeGeom = geoms.stream().filter(igtest).findFirst();
			if (nodeGeom.isPresent()) {
				IPrimProps dprops = nodeGeom.get().displayProps;
				node.setColor(dprops.getColor());
				node.setMaterial(materials.get(dprops.getMaterial()));
			}
		}
	}

	// Returns the elevator room that follows the discharge room of a double-deck elevator.
	private static IEgressComp findDoubleDeckTopDischargeRoom(Elevator elevator) {
		List<ElevatorRoom> elevatorRooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
		// This function should only be used on double decks
		int dischargeIndex = elevatorRooms.indexOf(elevator.getDischargeRoom());
		assert dischargeIndex < elevatorRooms.size() - 1;
		return elevatorRooms.get(dischargeIndex + 1);
	}

	/**
	 * Creates one simulator material per distinct display material, compared by identity, from
	 * blockage display materials and from every geometry piece. Its world size is 1 by 1 unless
	 * the source is an editor Material with a width and height. Texture images are saved next to
	 * the results output. Null materials are ignored.
	 */
	private static Map<IMaterial, Material> mkMatMap(ITaskProgress progress, MerlinData md, KB kb, List<InfernoGeom> components) {
		progress.setMessage(Intl.intl("Creating materials"));
		File outDir = new File(kb.getParams().out_results).getParentFile();
		Map<IMaterial, Material> mats = new LinkedIdentityHashMap<>(); // Map from Material to inferno-version
		Consumer<IMaterial> createMat = mat -> {
			if (mat == null)
				return;
			mats.computeIfAbsent(mat, m->{
				double width = 1;
				double height = 1;
				if (m instanceof merlin.data.material.Material) {
					merlin.data.material.Material pmat = (merlin.data.material.Material) m;
					width = pmat.getWidth().get(LENGTH_UNIT);
					height = pmat.getHeight().get(LENGTH_UNIT);
				}
				IMatAttrs newAttrs = m.getAttributes().saveImagesTo(outDir);
				return new Material(newAttrs, width, height);
			});
		};

		Collection<EgressBlockage> blockages = MerlinUtil.flatten(md.floors.getMembers(), EgressBlockage.class);
		progress.reset(0, blockages.size() + components.size());

		for (EgressBlockage blkg : blockages) {
			progress.incrementAndCheck();
			createMat.accept(blkg.getSimpleDisplayMaterial());
		}
		for (InfernoGeom obj : components) {
			progress.incrementAndCheck();
			createMat.accept(obj.displayProps.getMaterial());
		}
		return mats;
	}

	/**
	 * Builds the simulator mesh from the first constructed triangle set. It adds triangles with
	 * their node, terrain and optional texture coordinates, then door, exit and boundary edges,
	 * and finishes the mesh. Afterwards it adds door and speed-modifier events and blockages, and
	 * reports mesh errors against the editor objects behind them. It also reports components left
	 * without a node and doors whose mesh edges do not join the rooms they are meant to join.
	 */
	private static Mesh createInfernoMesh(ITaskProgress progress, KB kb, List<InfernoGeom> igeoms,
			IMerlinDispProps dispProps, Map<IEgressComp, ANode> nodeMap, Map<IMaterial, Material> matMap,
			InfernoGeomBuilder triMesh, List<SimError> errors) {
		progress.setMessage(Intl.intl("Constructing global mesh"));
		List<Point3d> allPoints = triMesh.getPoints();
		MeshBuilder mb = new MeshBuilder(allPoints);

		Map<MeshBuilder.MTri, InfernoGeomBuilder.NavTriangle> triMap = new LinkedIdentityHashMap<>();
		Map<MeshBuilder.MEdge, InfernoGeomBuilder.MarkedEdge> edgeMap = new LinkedIdentityHashMap<>();
		Map<EgressBlockage, List<MeshBuilder.MTri>> blockageMap = new LinkedIdentityHashMap<>();

		// Texture coordinates are planar projections from the origin, scaled by each material's
		// world width and height.
		PlanarCoordMapper texMapper = new PlanarCoordMapper(mat -> {
			Material imat = (Material) mat;
			return new Point2d(imat.worldWidth, imat.worldHeight);
		}, GeomConstants.PNT3D_ORIGIN);
		Map<Material, Boolean> matHasTex = new IdentityHashMap<>();
		Function<Material, Boolean> getMatHasTex = mat->mat.attrs.hasTexture();

		for (InfernoGeomBuilder.NavTriangle tri : triMesh.getTriangles()) {
			progress.check();
			// Triangles whose best source is missing or is not an egress component are left out of
			// the mesh.
			InfernoGeom ig = tri.getBestSource();
			if (ig == null || !(ig.source instanceof IEgressComp))
				continue;
			ANode triNode = getNode(nodeMap, (IEgressComp) ig.source);

			Point2f[] uv;
			// Texture coordinates are generated only for textured materials, with the texture test
			// cached per material; all other triangles pass null.
			if (triNode.getMaterial() != null && matHasTex.computeIfAbsent(triNode.getMaterial(), getMatHasTex)) {
				// create good texture coords
				Triangle gtri = new Triangle(allPoints.get(tri.i1), allPoints.get(tri.i2), allPoints.get(tri.i3));
				uv = new Point2f[3];
				// The generator reports the three vertices in turn, filling uv[0], uv[1] and
				// uv[2].
				MutableInt uvix = new MutableInt();
				texMapper.generate(Point2d.class, gtri, Elements.Orient.CCW, new IPrimProps.Face(triNode.getColor(), triNode.getMaterial(), 0),
						vuv-> uv[uvix.postInc()] = new Point2f((float) vuv.x, (float) vuv.y));
			} else {
				uv = null;
			}

			// addTri may refuse a triangle and return null. Such triangles are absent from triMap
			// and belong to no blockage.
			MeshBuilder.MTri t = mb.addTri(triNode, mkTerrain((IEgressComp) ig.source), tri.i1, tri.i2, tri.i3, uv);
			if (t == null)
				continue;

			triMap.put(t, tri);

			// Removable pieces come only from blockages, and their triangles are grouped per
			// blockage for addBlockages.
			for (InfernoGeom igeom : tri.igeoms) {
				if (igeom.type == InfernoType.REMOVABLE) {
					assert igeom.source instanceof EgressBlockage;
					EgressBlockage eb = (EgressBlockage) igeom.source;
					List<MeshBuilder.MTri> tris = blockageMap.get(eb);
					if (tris == null) {
						tris = new ArrayList<>();
						blockageMap.put(eb, tris);
					}
					tris.add(t);
				}
			}
		}

		for (InfernoGeomBuilder.MarkedEdge bedge : triMesh.getMarkedEdges()) {
			progress.check();
			ANode node = getNode(nodeMap, bedge.igeom.source);
			MeshBuilder.MEdge medge = null;
			// Only exit doors, internal doors and boundaries become mesh edges; other marked edges
			// are dropped.
			switch (bedge.igeom.type) {
			case EXIT_DOOR:
				medge = mb.addExitDoorEdge(node, bedge.i1, bedge.i2);
				break;
			case INTERNAL_DOOR:
				medge = mb.addDoorEdge(node, bedge.i1, bedge.i2);
				break;
			case BOUNDARY:
				medge = mb.addBoundaryEdge(bedge.i1, bedge.i2);
				break;
			default:
				medge = null;
				break;
			}
			if (medge != null)
				edgeMap.put(medge, bedge);
		}

		List<MeshBuilder.Error> mbErrors = new ArrayList<>();
		Mesh mesh = mb.finish(kb.getParams(), mbErrors, UnitSystem.getType(0, false));

		// Events are added after finish. addSpeedModifierEvents reads each node's triangle list
		// and does nothing for a node whose list is empty.
		for (Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet()) {
			progress.check();
			IEgressComp comp = entry.getKey();
			addEvents(kb, comp, entry.getValue());
		}

		// Triangle indexes are read only once the mesh is finished.
		ToIntFunction<MeshBuilder.MTri> getTriIx = mb.getTriIndexes();
		for (Map.Entry<EgressBlockage, List<MeshBuilder.MTri>> entry : blockageMap.entrySet()) {
			progress.check();
			addBlockages(kb, mb, matMap, dispProps, getTriIx, entry.getKey(), entry.getValue());
		}

		// LIGHT mesh errors are only logged. Heavier ones are traced back to editor objects and
		// reported.
		for (MeshBuilder.Error error : mbErrors) {
			if (error.level == MeshBuilder.ErrorLevel.LIGHT) {
				LOGGER.log(java.util.logging.Level.WARNING, "Error: " + error.msg);
				LOGGER.log(java.util.logging.Level.WARNING, "Fix:   " + error.fix);
			} else {
				// Assign errors to source objects.

				java.util.Set<IMerlinObj> offendingObjs = new LinkedIdentityHashSet<>();

				// Walks the offending mesh objects. A marked edge maps straight to its source, an
				// unmarked edge pushes its adjacent triangles to the front, and a triangle maps
				// through triMap to its best source. Example: an unmarked edge between triangles
				// of rooms A and B reports both rooms.
				Deque<MeshBuilder.MObj> mbObjs = new ArrayDeque<>(error.offendingObjs);
				while (!mbObjs.isEmpty()) {
					progress.check();
					MeshBuilder.MObj mobj = mbObjs.removeFirst();
					if (mobj instanceof MeshBuilder.MEdge) {
						MeshBuilder.MEdge iedge = (MeshBuilder.MEdge) mobj;

						InfernoGeomBuilder.MarkedEdge se = edgeMap.get(iedge);
						if (se != null) {
							if (se.igeom.source instanceof IMerlinObj) {
								offendingObjs.add((IMerlinObj) se.igeom.source);
							}
						} else {
							// Unmarked edge, check its adjacent triangles instead
							for (MeshBuilder.MTri mtri : mb.getAdjTris(iedge))
								mbObjs.addFirst(mtri);
						}
					} else if (mobj instanceof MeshBuilder.MTri) {
						MeshBuilder.MTri mtri = (MeshBuilder.MTri) mobj;
						InfernoGeomBuilder.NavTriangle nt = triMap.get(mtri);
						InfernoGeom igeom = nt.getBestSource();
						if (igeom.source instanceof IMerlinObj) {
							offendingObjs.add((IMerlinObj) igeom.source);
						}
					}
				}
				if (!offendingObjs.isEmpty()) {
					SimError.Level level;
					// CRITICAL stays CRITICAL, and every other non-LIGHT level becomes MODERATE.
					// Nothing is reported when no source object was found.
					switch (error.level) {
					case CRITICAL:
						level = SimError.Level.CRITICAL;
						break;
					default:
						level = SimError.Level.MODERATE;
						break;
					}

					errors.add(new SimError(level, error.msg, error.fix, offendingObjs));
				}
			}
		}

		// Reverse lookup from node to component, used to name the adjacent component in connection
		// errors.
		Map<ANode, IEgressComp> compMap = new IdentityHashMap<>();
		for (Map.Entry<IEgressComp, ANode> entry : nodeMap.entrySet())
			compMap.put(entry.getValue(), entry.getKey());
		// Reports every piece whose component has no node, once per piece, so a component with two
		// such pieces yields two errors.
		for (InfernoGeom ig : igeoms) {
			progress.check();
			if (!(ig.source instanceof IEgressComp))
				continue;

			ANode node = nodeMap.get(ig.source);
			if (node == null) {
				String name = ig.source instanceof INamed ? ((INamed) ig.source).getName()
						: ig.source.getClass().getSimpleName();
				String err = String
						.format(Intl.intl("Component, \"%s\", could not be represented in the simulation."), name);
				String fix = Intl.intl("Check the geometry of the component.");
				errors.add(new SimError(SimError.Level.MODERATE, err, fix, ig.source));
			}
		}
		for (InfernoGeom ig : igeoms) {
			if (!(ig.source instanceof IEgressComp))
				continue;
			IEgressComp comp = (IEgressComp) ig.source;

			progress.check();
			ANode node = nodeMap.get(ig.source);
			// For each door node, the nodes its door edges touch are compared with its logical
			// neighbors. Example: a door meant to join rooms A and B whose edges touch A and C
			// yields "did not connect to B" and "unexpectedly connected to C". A door with several
			// pieces is checked once per piece.
			if (node != null && node.isDoor()) {
				// Compare physical and logical connections.
				Set<ANode> logicallyAdjNodes = new LinkedIdentityHashSet<>(node.getAdjacentNodes());
				Set<ANode> physicallyAdjNodes = new LinkedIdentityHashSet<>();

				for (WingedEdge we : node.getDoorEdges()) {
					ANode node1 = we.getNode1();
					ANode node2 = we.getNode2();
					if (node2 != null)
						physicallyAdjNodes.add(node2);
					if (node1 != null)
						physicallyAdjNodes.add(node1);
				}

				Set<ANode> missingLogical = new LinkedIdentityHashSet<>(logicallyAdjNodes);
				Set<ANode> unexpectedPhysical = new LinkedIdentityHashSet<>(physicallyAdjNodes);

				missingLogical.removeAll(physicallyAdjNodes);
				unexpectedPhysical.removeAll(logicallyAdjNodes);

				for (ANode lanode : missingLogical) {
					IEgressComp adjComp = compMap.get(lanode);
					assert adjComp != null;
					if (adjComp == null)
						continue;

					String err = String.format(Intl.intl("Component, \"%1$s\", did not connect to \"%2$s\"."),
							comp.getName(), adjComp.getName());
					String fix = Intl.intl(
							"Check the geometry of the two components where they connect and adjust if necessary.");
					errors.add(new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, adjComp)));
				}

				for (ANode panode : unexpectedPhysical) {
					IEgressComp adjComp = compMap.get(panode);
					assert adjComp != null;
					if (adjComp == null)
						continue;

					String err = String.format(
							Intl.intl("Component, \"%1$s\", unexpectedly connected to \"%2$s\"."), comp.getName(),
							adjComp.getName());
					String fix = Intl.intl(
							"Check the geometry of the two components where they connect and adjust if necessary.");
					errors.add(new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, adjComp)));
				}
			}
		}

		return mesh;
	}

	/**
	 * Places each enabled agent as an occupant and maps the agent to it. For each agent, the
	 * override profile is reparented onto the agent's profile and the start point is shifted for a
	 * vehicle pivot. OccAdder then places the occupant using the converted parent profile. Agents
	 * that cannot be placed are reported and skipped. A per-agent profile is then converted and
	 * applied with the occupant's own seeds, and adder.finish runs once after all agents.
	 */
	private static Map<EgressAgent, Occupant> addOccs(MerlinData md, KB kb, Map<IEgressComp, ANode> nodeMap,
			Collection<EgressAgent> occsInUse, List<SimError> errors,
			Map<VehicleShape, VehicleBody> vehicleMap, Map<Elevator, inferno.elevator.Elevator> elevatorMap,
			Map<OccProfile, OccProfileSim> profMap,
			Map<Behavior, BehaviorSim> behaviorMap,
			Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap,
			Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrSuscpMap,
			TagGenerator tags) {
		Map<EgressAgent, Occupant> occMap = new LinkedIdentityHashMap<>();

		OccAdder adder = new OccAdder(kb.getMesh());

		// A single rng shared by all occupants when applying their profiles.
		Random rnd = new Random();

		theTimer timer = new theTimer();

		OccProfile advancedOverride = getAdvancedOverrideProfile(md);

		for (EgressAgent a : occsInUse) {
			BehaviorSim behavior = behaviorMap.get(a.getBehavior());

			advancedOverride.setProfParent(a.getProfile());

			PropGetter props = new PropGetter(a);

			Point3d shiftedLoc = getShiftedLoc(advancedOverride, props, a);
			// The placement profile is the in-use profile that the agent's profile inherits from;
			// the assert expects addProfiles to have converted it.
			OccProfileSim parentProfile = profMap.get(a.getProfile().getProfParent());
			assert parentProfile != null;
			Occupant occ = adder.add(a.getName(), a.getProfileSeed(), a.getOrientSeed(), parentProfile, behavior, shiftedLoc,
					kb);
			if (occ == null) {
				String error = String.format(
						Intl.intl("Invalid occupant, \"%1$s\", being added to simulation at%nlocation %2$s."),
						a.getName(), format(a.getLocPoint()));
				String fix = Intl.intl(
						"The navigation mesh may not have triangulated correctly or\nthe occupant may need to be moved.");
				errors.add(new SimError(SimError.Level.MODERATE, error, fix, a));
				continue;
			}

			// Conversion may create tags for this agent's values, so they are committed before the
			// profile is applied.
			OccProfileSim profile = convertProfile(md, advancedOverride, vehicleMap, compRestrictionsMap, attrSuscpMap, tags);
			tags.commitToKb(kb);
			// This first pass applies every property with the profile seed, including the initial
			// orientation that the next call applies again.
			profile.applyToOcc(occ, rnd, occ.rseed, Filters.<OccProfileSim.IOccProp<?>>acceptAll(), kb);
			// Init orient uses its own seed.
			profile.applyToOcc(occ, rnd, occ.orientSeed, OccProfileSim.PROP_INIT_ORIENT, kb);
			occ.name = a.getName();
			occMap.put(a, occ);
		}

		adder.finish(kb);
		LOGGER.log(java.util.logging.Level.FINE, String.format("Convert occs: %g%n", timer.curr()));
		return occMap;
	}

	/**
	 * Create a vehicle body for every unique polygon vehicle shape used by anything
	 * in the simulation.
	 */
	private static Map<VehicleShape, VehicleBody> addVehicleBodies(MerlinData md, KB kb,
			Set<OccProfile> profilesInUse, Set<Behavior> behaviorsInUse) {

		Map<VehicleShape, VehicleBody> vehicleMap = new LinkedIdentityHashMap<>();
		Set<VehicleShape> usedVehicles = new IdentityHashSet<>();

		// Only polygon shapes need a body; cylinder and null shapes are ignored. Shapes are
		// gathered from enabled agents' effective values, in-use profiles, and shape changes in
		// used behaviors.
		Consumer<OccProfile.OccShape> addVehicle = (occShape) -> {
			if (occShape != null && occShape.type.equals(VehicleShape.ShapeType.POLYGON))
				usedVehicles.add(occShape.vehicleShape);
		};
		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			if (!agent.isEnabled())
				continue;
			OccProfile.OccShape shape = (OccProfile.OccShape) agent.toOccValue(OccProfile.PROP_SHAPE);
			addVehicle.accept(shape);
		}

		for (OccProfile profile : profilesInUse)
			addVehicle.accept(profile.getProperty(OccProfile.PROP_SHAPE));

		for (ChangeProfileProp<?> changeProp : MerlinUtil.flatten(behaviorsInUse, ChangeProfileProp.class)) {
			IProfileProp<?, ?> prop = changeProp.getProp();

			if (prop == OccProfile.PROP_SHAPE)
				addVehicle.accept((OccProfile.OccShape) changeProp.get(ChangeProfileProp.VALUE));
		}

		for (VehicleShape vehicleShape : usedVehicles) {
			Point3d[] bodyShapePoints = PolyUtil.getLoop(vehicleShape.getProperty(VehicleShape.PROP_POINTS), 0,
					false);
			UnitDouble height = vehicleShape.getProperty(VehicleShape.PROP_HEIGHT);
			Point3d[] attachedAgentsPositions = vehicleShape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);

			Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);

			Set<String> iAnimTags = vehicleShape.getProperty(VehicleShape.PROP_ANIM_TAGS);

			IAvatar model = vehicleShape.getProperty(VehicleShape.PROP_MODEL);
			String modelFile = getAvatarId(model);
			Point3d avatarOffset = ((UnitPoint3D) vehicleShape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET))
					.getPoint3dValue(Geometry.LENGTH_UNIT);

			// shift the points so that their origin is at the pivot, rather than the avatar
			Point3d origin = new Point3d(-pivot.x, -pivot.y, -pivot.z);
			// Example: with pivot (0.5, 0, 0) the origin is (-0.5, 0, 0), and a body point (1, 0,
			// 0) becomes (0.5, 0, 0). Attached positions and the avatar offset are moved the same
			// way. Lateral movement display needs both the simulation setting and the shape's own
			// flag.
			VehicleBody vehicleBody = new VehicleBody(vehicleShape.getName(), origin,
					translatePoints(bodyShapePoints, origin), height.get(LENGTH_UNIT),
							md.simParams.get(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS) && vehicleShape.getProperty(VehicleShape.PROP_ALLOW_LATERAL),
							attachedAgentsPositions != null ? Arrays.asList(translatePoints(attachedAgentsPositions, origin)) : Collections.emptyList(),
									iAnimTags, Util3D.add(avatarOffset, origin), modelFile);

			vehicleMap.put(vehicleShape, vehicleBody);
		}
		return vehicleMap;
	}

	/**
	 * Puts each point plus the offset into a new array of the same length.
	 */
	private static Point3d[] translatePoints(Point3d[] points, Point3d offset) {
		Point3d[] translated = new Point3d[points.length];
		for (int i = 0; i < points.length; i++)
			translated[i] = Util3D.add(points[i], offset);
		return translated;
	}

	/**
	 * Stores the property's declared default as an explicit value on the profile.
	 */
	private static <T> void setToDefault(OccProfile profile, IPropertySet.Prop<T> prop) {
		profile.setProperty(prop, prop.defVal);
	}

	/**
	 * Resource avatars are identified by their path and shape avatars by an empty id. Any other
	 * value, including null, gives null. Used as the model key for occupant avatars and vehicle
	 * bodies.
	 */
	public static String getAvatarId(IAvatar avatar) {
		if (avatar instanceof ResourceAvatar) {
			return ((ResourceAvatar) avatar).path;
		} else if (avatar instanceof ShapeAvatar) {
			return "";
		}
		return null;
	}

	// Because we want the occupants to use the pivot position drawn by Merlin,
	// we need to adjust the occupant position if their initial orientation
	// is not equal to the orientation set in the occupant library.
	// Note that this only affects the initial placement of the occupants.
	private static Point3d getShiftedLoc(OccProfile prof, PropGetter props, EgressAgent a) {
		// A profile without a vehicle keeps the agent's point. Otherwise the pivot offset is
		// rotated in the plane by the initial orientation in radians and then added. Example: a
		// pivot of (1, 0, 0) at a quarter turn becomes an offset of length 1 along y.
		VehicleShape vehicleShape = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);

		if (vehicleShape == VehicleShape.NONE)
			return a.getLocPoint();

		Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
		double angleRad = props.getCurved(OccProfile.PROP_INIT_ORIENT, SI.RADIAN);
		Vector3d rotatedPivot = new Vector3d(pivot);
		Inter.rotateTuple2D(rotatedPivot, angleRad, new Point3d(0, 0, 0));
		Point3d loc = new Point3d(a.getLocPoint());

		loc.add(rotatedPivot);
		return loc;
	}

	/**
	 * Copies every profile property that has a simulator counterpart, found by its sim key,
	 * through convertProfileProp. Properties without a counterpart, or whose conversion is empty,
	 * stay unset. The reaction time is always set last, from the steering update interval in
	 * seconds, as a float.
	 */
	private static OccProfileSim convertProfile(MerlinData md, OccProfile profile,
			Map<VehicleShape, VehicleBody> vehicleMap,
			Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap,
			Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrSuscpMap,
			TagGenerator tags) {
		OccProfileSim simProf = new OccProfileSim();

		Predicate<IProfileProp<?, ?>> propFilter = Filters.acceptAll();

		Map<Object, IPropertySet.Prop<?>> simPropsMap = OccProfileSim.PROFILE_PROPS_MAP;
		OccProfile.streamProfileProps().filter(propFilter).forEach(uiProp -> {
			Object uiVal = profile.getProperty(uiProp.asProp());
			Object simKey = uiProp.getSimKey();
			IPropertySet.Prop<?> simProp = simPropsMap.get(simKey);

			if (simProp == null)
				return;

			Optional<? extends Nullable<?>> simVal = convertProfileProp(vehicleMap, compRestrictionsMap, attrSuscpMap,
					tags, (IPropertySet.Prop<Object>) uiProp.asProp(), simProp, uiVal);
			if (simVal.isEmpty())
				return;

			//@formatter:off
			@SuppressWarnings("unchecked")
			IPropertySet.Prop<Object> simPropT = (IPropertySet.Prop<Object>)simProp;
			//@formatter:on
			simProf.setProperty(simPropT, simVal.get().val);
		});
		simProf.setProperty(OccProfileSim.PROP_REAC_TIME,
				(float) ((UnitDouble) md.simParams.get(SimParams.DT_STEER_UPDATE)).getValue(TIME_UNIT));
		return simProf;
	}

	/**
	 * Converts one profile value into its simulator form. Identity checks on the simulator
	 * property come before the value-type checks, because attractor restrictions and the
	 * social-distance filter are ObjsFilter values that need their own mapping. The result is
	 * empty only when an attractor restriction has no converted predicate or a shape type is
	 * unknown. Otherwise the value, possibly null, is wrapped in Nullable. Values of any unlisted
	 * kind pass through unchanged.
	 */
	private static <UiT, SimT> Optional<Nullable<SimT>> convertProfileProp(
			Map<VehicleShape, VehicleBody> vehicleMap,
			Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictionsMap,
			Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrSuscpMap, TagGenerator tags,
			IPropertySet.Prop<UiT> uiProp, IPropertySet.Prop<SimT> simProp, UiT uiVal) {
		Object simVal;
		if (simProp == OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS) {
			assert uiProp == null || ObjsFilter.class.isInstance(uiVal);
			@SuppressWarnings("unchecked")
			ObjsFilter<Attractor> restr = (ObjsFilter<Attractor>) uiVal;
			simVal = attrSuscpMap.get(restr);
			if (simVal == null) {
				// No converted restriction exists, so leave the property unset.
				return Optional.empty();
			}
		} else if (simProp == OccProfileSim.PROP_SOCIAL_DIST_FILTER) {
			assert uiVal instanceof ObjsFilter;
			@SuppressWarnings("unchecked")
			ObjsFilter<merlin.data.tag.Tag> stringFilter = (ObjsFilter<merlin.data.tag.Tag>) uiVal;
			ObjsFilter<Tag> tagFilter = stringFilter.mapTo(tags::getTag);
			simVal = filterOccsByTag(tagFilter);
		} else if (uiVal instanceof IFunction1d) {
			assert uiProp instanceof ProfileProps.ProfileFunction1dProp;
			ProfileProps.ProfileFunction1dProp fop = (ProfileProps.ProfileFunction1dProp) uiProp;
			// Function values are converted with the x and y units declared on the profile
			// property.
			simVal = ((IFunction1d) uiVal).toInfernoFunction(SIUS.unit(fop.fprop.x.unitType),
					SIUS.unit(fop.fprop.y.unitType));
		} else if (uiVal instanceof OccProfile.FromLevelFundamental) {
			simVal = OccProfileSim.FromLevelFundamental.INSTANCE;
		} else if (uiVal instanceof OccProfile.ConstProfileFunction) {
			assert uiProp instanceof ProfileProps.ProfileFunctionProp;
			ProfileProps.ProfileFunctionProp pfp = (ProfileProps.ProfileFunctionProp) uiProp;
			IFunction1d func = ((OccProfile.ConstProfileFunction) uiVal).function;
			simVal = new OccProfileSim.ConstProfileFunction(
					func.toInfernoFunction(SIUS.unit(pfp.fprop.x.unitType), SIUS.unit(pfp.fprop.y.unitType)));
		} else if (uiVal instanceof OccProfile.Spacing) {
			OccProfile.SpacingType type = ((OccProfile.Spacing) uiVal).type;
			inferno.sim.OccProfileSim.SpacingType newType = null;
			// Spacing types map by name, and an unmatched type becomes null.
			switch (type) {
			case AREA:
				newType = OccProfileSim.SpacingType.AREA;
				break;
			case COMFORT_DIST:
				newType = OccProfileSim.SpacingType.COMFORT_DIST;
				break;
			case DENSITY:
				newType = OccProfileSim.SpacingType.DENSITY;
				break;
			default:
				break;
			}
			simVal = new OccProfileSim.Spacing(newType, ((OccProfile.Spacing) uiVal).val);
		} else if (uiVal instanceof OccProfile.SpeedInSmokeConfig) {
			OccProfile.SpeedInSmokeConfig uiData = ((OccProfile.SpeedInSmokeConfig) uiVal);
			Unit customFuncX = LENGTH_UNIT;
			// The custom visibility function's x axis is length. Its y axis is a speed when the
			// function is given as-is and dimensionless otherwise.
			Unit customFuncY = uiData.customFuncVisType == SpeedInSmoke.FuncType.AS_GIVEN ? VEL_UNIT : Unit.ONE;
			simVal = new SpeedInSmokeSim(uiData.mode, uiData.customFuncVisThreshold,
					uiData.customFuncVisType,
					uiData.customFuncVis != null
							? uiData.customFuncVis.toInfernoFunction(customFuncX, customFuncY)
							: null);
		} else if (simProp == OccProfileSim.PROP_OCCMODEL) {
			@SuppressWarnings("unchecked")
			Map<IAvatar, Double> map = ((IUrn<IAvatar>) uiVal).getWeights();
			// Avatar weights are re-keyed by avatar id. Avatars that share an id collapse into one
			// entry holding the weight put last.
			Map<String, Double> stringMap = new LinkedHashMap<>();
			for (Map.Entry<IAvatar, Double> entry : map.entrySet())
				stringMap.put(getAvatarId(entry.getKey()), entry.getValue());
			simVal = UrnUtil.newUrn(stringMap);
		} else if (simProp == OccProfileSim.PROP_RESTRICTED_COMPONENTS) {
			// addCompRestrictions converted restrictions earlier from the same objects.
			simVal = compRestrictionsMap.get(uiVal);
			assert simVal != null;
		} else if (simProp == OccProfileSim.PROP_SHAPE) {
			OccProfile.OccShape shape = (OccProfile.OccShape) uiVal;

			switch (shape.type) {
			case CYLINDER:
				simVal = new OccProfileSim.CylShapeGen(shape.shoulderWidth, shape.geomShoulderWidth, shape.height);
				break;
			case POLYGON:
				simVal = new OccProfileSim.PolyShapeGen(vehicleMap.get(shape.vehicleShape));
				break;
			default:
				assert false;
				return Optional.empty();
			}
		} else if (simProp == OccProfileSim.PROP_TAGS) {
			@SuppressWarnings("unchecked")
			Set<merlin.data.tag.Tag> uiTagSet = (Set<merlin.data.tag.Tag>) uiVal;
			Set<Tag> tagSet;
			// The whole tag set becomes the only outcome of an urn, so every draw yields that same
			// set. Empty and single-element sets use compact collections.
			if (uiTagSet.isEmpty()) {
				tagSet = Collections.emptySet();
			} else if (uiTagSet.size() == 1) {
				tagSet = Collections.singleton(tags.getTag(uiTagSet.iterator().next()));
			} else {
				tagSet = new LinkedIdentityHashSet<>(uiTagSet.size());
				uiTagSet.forEach(s -> tagSet.add(tags.getTag(s)));
			}
			simVal = new Urn<>(Collections.singleton(tagSet));
		} else {
			simVal = uiVal;
		}
		
		@SuppressWarnings("unchecked")
		Nullable<SimT> result = Nullable.of((SimT)simVal);
		
		return Optional.of(result);
	}

	/**
	 * Names obj by its hierarchy path below stopParent, or below the model when stopParent is
	 * null. An annotated name joins every path element with "->", as in A->B->C, while a plain
	 * name uses only the last element, C. Every element must be named.
	 */
	public static String getPathName(MerlinData md, Object stopParent, Object obj, boolean annotate) {
		if (stopParent == null)
			stopParent = md;
		Object[] path = md.hierarchy.getPath(obj, stopParent, false);
		StringBuffer pathName = new StringBuffer();
		if (annotate) {
			for (int m = 0; m < path.length; m++) {
				if (m != 0)
					pathName.append("->");
				assert path[m]instanceof INamed;
				INamed node = (INamed) path[m];
				pathName.append(node.getName());
			}
		} else {
			int size = path.length;
			assert path[size - 1]instanceof INamed;
			INamed node = (INamed) path[size - 1];
			pathName.append(node.getName());
		}
		return pathName.toString();
	}

	/**
	 * Builds a format string first and then fills it in. Precision 1 gives "(%.1f, %.1f, %.1f)"
	 * followed by the length unit's text, so (1.234, 2, 3) prints as (1.2, 2.0, 3.0) and the unit.
	 */
	private static String format(Point3d p, int precision) {
		String dblFormat = "%." + precision + "f";
		String format = String.format("(%1$s, %1$s, %1$s) %2$s", dblFormat, Geometry.LENGTH_UNIT.toString());

		return String.format(format, p.x, p.y, p.z);
	}

	/**
	 * Form without a unit, using the shared number formatter, for occupant placement errors.
	 */
	private static String format(Point3d p) {
		return String.format("(%s, %s, %s)", thunderheadeng.util.Global.format(p.x), thunderheadeng.util.Global.format(p.y),
				thunderheadeng.util.Global.format(p.z));
	}

	/**
	 * Translates a behavior's actions into simulator goals in action order, starting with the
	 * initial delay as an avoiding wait. The last action gets a LAST_GOAL_STARTED tag goal ahead
	 * of its own goals unless it is a ChangeBehavior. Team assistance is tracked in AssistInfo so
	 * that detaching targets the teams last waited for. Some unresolvable actions report an error
	 * and add no goal, while others still add theirs.
	 */
	private static List<IGoal> generateGoals(MerlinData md, KB kb, List<SimError> errors, TagGenerator tags,
			Behavior behavior, GoalBuilder goalBuilder, GoalObjMaps maps) {
		goalBuilder.newList();

		// Used when a GotoElevators action names no elevators.
		Collection<Elevator> allElevators = MerlinUtil.getEnabledMembers(md, md.elevators, Elevator.class, true);

		// Adds a wait goal unless the wait is a constant of zero or less.
		BiConsumer<WaitMode, IDistributedVal<UnitDouble>> addWait = (mode, wait) -> {
			// Example: a constant wait of 0 s or -5 s adds nothing, while a constant 3 s or any
			// non-constant distribution adds a goal.
			if (!(wait instanceof ConstantCurve) || !(((ConstantCurve<?>) wait).getValue().get(SI.SECOND) <= 0))
				goalBuilder.add(new WaitGoal(mode, wait));
		};

		AssistInfo assistInfo = new AssistInfo();

		// Detaches the teams currently assisting, if any.
		Runnable addDetachTeams = () -> {
			// AssistInfo starts with null teams, meaning unknown, so the first detach adds a
			// fill-room goal and DETACH_ALL. After any detach the list is empty, so a repeated
			// detach adds nothing. Trace: WaitForAssistance(A) first adds DETACH_ALL and then
			// waits for A. A later DetachAssistants detaches A only, and a second one adds
			// nothing.
			if (assistInfo.currAssistTeams == null || !assistInfo.currAssistTeams.isEmpty()) {
				goalBuilder.add(FillRoomGoal.ONLY_IF_NECESSARY);
				if (assistInfo.currAssistTeams == null)
					goalBuilder.add(DetachGoal.DETACH_ALL);
				else
					goalBuilder.add(new DetachGoal(assistInfo.currAssistTeams));
				assistInfo.currAssistTeams = Collections.emptyList();
			}
		};

		// Used for reaching a refuge and for waiting until the end. It detaches any assistants,
		// tags the occupant with the report tag, and then waits until the end of the run.
		BiConsumer<PredefTag, WaitMode> addWaitUntilEndGoals = (reportTag, waitMode) -> {
			addDetachTeams.run();
			goalBuilder.add(ChangeTagGoal.tag(tags.getTag(reportTag)));
			goalBuilder.add(new WaitUntilEndGoal(waitMode));
		};

		addWait.accept(WaitMode.AVOID, behavior.getInitialDelay());

		List<IBehaviorAction> actions = new ArrayList<IBehaviorAction>(behavior.getMembers(IBehaviorAction.class));

		for (int m = 0; m < actions.size(); m++) {
			List<Tag> tagsToAdd = new ArrayList<>();

			IBehaviorAction action = actions.get(m);

			if (m == actions.size() - 1 && !(action instanceof ChangeBehavior))
				tagsToAdd.add(tags.getTag(PredefTags.LAST_GOAL_STARTED));

			// Tag changes are added before the action's own goals.
			if (!tagsToAdd.isEmpty())
				goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.TAG, tagsToAdd));

			if (action instanceof Wait) {
				Wait wait = (Wait) action;
				addWait.accept(wait.get(IWaitAction.MODE), wait.getWaitTime());

			} else if (action instanceof WaitUntil) {
				WaitUntil wu = (WaitUntil) action;
				goalBuilder.add(new WaitUntilGoal(wu.get(IWaitAction.MODE), convertWaitSrc(wu.getSource())));

			} else if (action instanceof GotoWaypoint) {
				GotoWaypoint wp = (GotoWaypoint) action;

				// findMeshLoc reports a waypoint that cannot be placed, and no goal is added for
				// it.
				TriPoint tp = InfernoUtil.findMeshLoc(kb, errors::add,
						wp, Intl.intl("Waypoint"), wp.getName(), wp.getLocation());
				if (tp != null) {
					goalBuilder.add(new PointGoal(
							tp, wp.getArriveRadius().getValue(Geometry.LENGTH_UNIT)));
				}

			} else if (action instanceof GotoElevators) {
				GotoElevators ge = (GotoElevators) action;
				// Named elevators that were not converted are skipped. The target floor ID comes
				// from floorIDMap.
				Collection<Elevator> occElevators = ge.getElevators().isEmpty() ? allElevators : ge.getElevators();

				List<inferno.elevator.Elevator> ielevs = new ArrayList<>();
				for (Elevator e : occElevators) {
					if (!maps.elevatorMap.containsKey(e))
						continue;
					ielevs.add(maps.elevatorMap.get(e));
				}

				// an empty list of elevators means go to any of them!
				ElevatorGoal eg = new ElevatorGoal(ge.getElevators().isEmpty(),
						Collections.unmodifiableList(ielevs),
						maps.floorIDMap.get(ge.getTargetDischarge()));
				goalBuilder.add(eg);

			} else if (action instanceof GotoOccTarget) {
				GotoOccTarget go = (GotoOccTarget) action;

				Set<OccTarget> targets = go.get(GotoOccTarget.PROP_TARGETS);
				List<inferno.data2.OccTarget> targetsSim = new ArrayList<>(targets.size());
				// Targets not placed on the mesh are missing from occTargets and are dropped; an
				// empty result uses the shared empty list. The preference enums map by ordinal.
				for (OccTarget target : targets) {
					inferno.data2.OccTarget targetSim = maps.occTargets.get(target);
					if (targetSim == null)
						continue;
					targetsSim.add(targetSim);
				}
				if (targetsSim.isEmpty())
					targetsSim = Collections.emptyList();

				OccTargetGoal.DistancePref choice = OccTargetGoal.DistancePref.values()[((GotoOccTarget.DistancePref) go
						.get(GotoOccTarget.PROP_DIST_PREF)).ordinal()];

				OccTargetGoal.PriorityPref priority = OccTargetGoal.PriorityPref.values()[((GotoOccTarget.PriorityPref) go
						.get(GotoOccTarget.PROP_PRIORITY_PREF)).ordinal()];

				OccTargetGoal og = new OccTargetGoal(targetsSim, choice, priority);
				goalBuilder.add(og);

			} else if (action instanceof GotoOcc) {
				GotoOcc go = (GotoOcc) action;

				// Tags are matched by name, so editor tags are reduced to names first. The enum
				// settings map by constant name, which must exist in both enums.
				Set<String> tagStr = go.get(GotoOcc.PROP_GOTO_TAGS).stream().map(t -> t.getName())
						.collect(Collectors.toSet());

				Set<Tag> targetTags = tagStr.stream().map(s -> tags.getTag(s))
						.collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<Tag>()));

				ITargetPtSupplier occChooser = new ITargetPtSupplier.BasicTaggedOccSupplier(targetTags,
						convertEnumSameName(go.get(GotoOcc.PROP_TAG_LOGIC),
								ITargetPtSupplier.BasicTaggedOccSupplier.Logic.class),
						convertEnumSameName(go.get(GotoOcc.PROP_DIST_PREF),
								ITargetPtSupplier.BasicTaggedOccSupplier.DistancePref.class));
				DynamicTargetGoal goal = new DynamicTargetGoal(occChooser,
						convertEnumSameName(go.get(GotoOcc.PROP_TRACKING), DynamicTargetGoal.Tracking.class),
						go.get(GotoOcc.PROP_ARRIVAL_RADIUS).get(SI.METER),
						convertEnumSameName(go.get(GotoOcc.PROP_NO_OCCUPANTS), DynamicTargetGoal.TargetNotFound.class),
						convertEnumSameName(go.get(GotoOcc.PROP_UNREACHABLE), DynamicTargetGoal.TargetUnreachable.class));
				goalBuilder.add(goal);
			} else if (action instanceof GotoCurrentAttractor) {
				GotoCurrentAttractor gca = (GotoCurrentAttractor) action;
				// When no current attractor is found the goal is given SKIP. The other settings
				// come from the action.
				DynamicTargetGoal goal = new DynamicTargetGoal(ITargetPtSupplier.CURRENT_ATTRACTOR_SUPPLIER,
						convertEnumSameName(gca.get(GotoCurrentAttractor.PROP_TRACKING), DynamicTargetGoal.Tracking.class),
						gca.get(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS).getValue(Geometry.LENGTH_UNIT),
						DynamicTargetGoal.TargetNotFound.SKIP,
						convertEnumSameName(gca.get(GotoCurrentAttractor.PROP_UNREACHABLE),
								DynamicTargetGoal.TargetUnreachable.class));
				goalBuilder.add(goal);
			} else if (action instanceof GotoRooms) {

				GotoRooms gr = (GotoRooms) action;
				Collection<IEgressOccupiable> rooms = gr.getRooms();

				// An empty room list with any rooms allowed means every floor room that passes the
				// action's filter, and disabled rooms are dropped. The RoomGoal is added even when
				// no node remains, after the error is recorded.
				if (rooms.isEmpty() && gr.getAnyAllowed())
					rooms = md.floors.flatten(IEgressOccupiable.class, gr.getFilter());

				List<ANode> nodes = new ArrayList<ANode>(rooms.size());
				for (IEgressOccupiable room : rooms) {
					if (!room.isEnabled())
						continue;

					assert maps.nodeMap.get(room) != null : "Null lookup for room=" + room;
					nodes.add(maps.nodeMap.get(room));
				}
				if (nodes.isEmpty()) {
					// There are no enabled destination rooms for this action.
					errors.add(new SimError(
							SimError.Level.MODERATE,
							String.format(
									Intl.intl("\"%s\" has no destination rooms. Occupants may become stuck."),
									merlin.util.MerlinUtil.getName(action)),
							Intl.intl("Add destination rooms."),
							action));
				}

				goalBuilder.add(new RoomGoal(nodes));

				// Refuge destinations are followed by the wait-until-end sequence with the
				// refuge-reached report tag.
				if (gr.getFilter() instanceof RefugeFilter) {
					addWaitUntilEndGoals.accept(PredefTag.REPORT_REFUGE_REACHED, WaitMode.AVOID);
				}
			} else if (action instanceof WaitUntilEnd) {
				WaitUntilEnd wue = (WaitUntilEnd) action;
				addWaitUntilEndGoals.accept(PredefTag.REPORT_WAITING_UNTIL_END, wue.get(IWaitAction.MODE));
			} else if (action instanceof GotoExits) {
				GotoExits ge = (GotoExits) action;

				Set<EgressDoor> exits = ge.get(GotoExits.PROP_EXITS);
				Collection<ANode> exitNodes;
				// When no exits are named, null is passed instead of a list. Named exits are
				// de-duplicated by node.
				if (exits.isEmpty()) {
					exitNodes = null;
				} else {
					Collection<ANode> allowedExitNodes = new LinkedIdentityHashSet<>(exits.size());
					for (EgressDoor exit : exits) {
						allowedExitNodes.add(maps.nodeMap.get(exit));
					}
					exitNodes = new ArrayList<>(allowedExitNodes);
				}

				goalBuilder.add(new ExitGoal(exitNodes));
			} else if (action instanceof WaitForAssistance) {
				addDetachTeams.run();

				WaitForAssistance wfa = (WaitForAssistance) action;
				Set<AssistedEvacTeam> teams = wfa.get(WaitForAssistance.TEAMS);

				Set<inferno.data2.ai.AssistedEvacTeam> iteams;
				// When no teams are named, every converted team is used.
				if (teams.isEmpty()) {
					iteams = new LinkedIdentityHashSet<>(maps.aeTeamMap.values());
				} else {
					iteams = new LinkedIdentityHashSet<>(teams.size());

					for (AssistedEvacTeam team : teams) {
						inferno.data2.ai.AssistedEvacTeam iteam = maps.aeTeamMap.get(team);
						assert iteam != null;
						iteams.add(iteam);
					}
				}

				goalBuilder.add(new WaitForAssistanceGoal(wfa.get(IWaitAction.MODE), iteams));
				// Remember the teams so that a later detach targets them.
				assistInfo.currAssistTeams = iteams;
			} else if (action instanceof DetachAssistants) {
				addDetachTeams.run();
			} else if (action instanceof AbandonOccTargets) {
				AbandonOccTargets aol = (AbandonOccTargets) action;
				AbandonOccTargetsGoal.Which which = AbandonOccTargetsGoal.Which.values()[((AbandonOccTargets.Which) aol
						.get(AbandonOccTargets.WHICH)).ordinal()];
				goalBuilder.add(new AbandonOccTargetsGoal(which));
			} else if (action instanceof AssistOccupants) {
				addDetachTeams.run();

				AssistOccupants ao = (AssistOccupants) action;
				inferno.data2.ai.AssistedEvacTeam iteam = maps.aeTeamMap.get(ao.get(AssistOccupants.TEAM));
				assert iteam != null;

				ClientAwareness awareness = ao.get(AssistOccupants.CLIENT_AWARENESS);

				// Rooms are collected only for room awareness, skipping disabled rooms and rooms
				// without nodes. The awareness radius is finite only for line of sight.
				Set<ANode> rooms = Collections.emptySet();
				if (awareness == ClientAwareness.ROOMS) {
					rooms = new LinkedIdentityHashSet<ANode>();
					for (IEgressOccupiable room : ao.get(AssistOccupants.ROOMS)) {
						if (!room.isEnabled())
							continue;
						ANode node = maps.nodeMap.get(room);
						if (node == null)
							continue;
						rooms.add(node);
					}
				}

				double radius = Double.POSITIVE_INFINITY;
				if (awareness == ClientAwareness.LINE_OF_SIGHT)
					radius = ao.get(AssistOccupants.AWARENESS_RADIUS).getValue(LENGTH_UNIT);

				goalBuilder.add(new AssistOccupantsGoal(iteam, awareness, rooms, radius));
			} else if (action instanceof ChangeBehavior) {
				ChangeBehavior changeBehavior = (ChangeBehavior) action;
				IUrn<Behavior> behaviorUrn = changeBehavior.get(ChangeBehavior.PROP_BEHAVIOR_DIST);
				Map<Behavior, Double> behaviorWeights = behaviorUrn.getWeights();
				Map<BehaviorSim, Double> simBehaviorWeights = new LinkedIdentityHashMap<BehaviorSim, Double>();

				assert behaviorWeights.entrySet().stream()
						.allMatch(e -> maps.behaviorMap.get(e.getKey()) != null);

				// Behavior weights are re-keyed to their BehaviorSim shells, and the assert checks
				// that every target behavior has one.
				behaviorWeights.forEach((k, v) -> simBehaviorWeights.put(maps.behaviorMap.get(k), v));
				goalBuilder.add(new ChangeBehaviorGoal(UrnUtil.newUrn(simBehaviorWeights)));
			} else if (action instanceof ChangeProfile) {
				ChangeProfile changeProfile = (ChangeProfile) action;
				Map<OccProfile, Double> weights = ((IUrn<OccProfile>) changeProfile
						.get(ChangeProfile.PROP_PROFILE_DIST)).getWeights();
				Map<OccProfileSim, Double> simProfileWeights = new LinkedIdentityHashMap<>();

				assert weights.entrySet().stream().allMatch(e -> maps.profilesMap.get(e.getKey()) != null);

				// Profile weights are re-keyed to converted profiles. getProfilesInUse counted
				// ChangeProfile targets as in use for this lookup.
				weights.forEach((k, v) -> simProfileWeights.put(maps.profilesMap.get(k), v));
				goalBuilder.add(new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER, UrnUtil.newUrn(simProfileWeights)));
			} else if (action instanceof ChangeProfileProp) {
				ChangeProfileProp<?> cpp = (ChangeProfileProp<?>) action;
				IProfileProp<?, ?> uiProp = cpp.getProp();
				assert uiProp != null;

				Map<Object, IPropertySet.Prop<?>> simPropsMap = OccProfileSim.PROFILE_PROPS_MAP;
				IPropertySet.Prop<?> simProp = simPropsMap.get(uiProp.getKey());

				assert simProp instanceof OccProfileSim.IOccProp;

				OccProfileSim.IOccProp<?> simOccProp = (OccProfileSim.IOccProp<?>) simProp;

				Object uiVal = cpp.get(ChangeProfileProp.VALUE);

				// @formatter:off
				@SuppressWarnings("unchecked")
				IPropertySet.Prop<Object> prop2 = (IPropertySet.Prop<Object>) uiProp;
				// Converted the same way as profile properties. When the conversion is empty, no
				// goal is added.
				Optional<Nullable<Object>> simVal = convertProfileProp(maps.vehicles, maps.compRestrictions, maps.attrSuscp, tags,
						prop2, (IPropertySet.Prop<Object>) simProp, uiVal);
				// @formatter:on

				if (simVal.isPresent()) {
					goalBuilder.add(new SetOccPropGoal<>(simOccProp, simVal.get().val));
				}
			} else if (action instanceof CreateAttractor) {
				CreateAttractor createAttractor = (CreateAttractor) action;

				// Attractors are mapped by identity to their AttractorSim, and the location mode
				// is mapped by ordinal. A fixed location that is not inside any triangle is
				// reported as a CRITICAL error.
				List<AttractorSim> attractors = createAttractor.getAttractors().stream()
						.map(maps.attractors::get)
						.collect(Collectors.toList());
				CreateAttractorGoal.LocationMode locationMode = CreateAttractorGoal.LocationMode
						.values()[createAttractor.getLocation().ordinal()];
				TriPoint fixedLocation = null;
				if (locationMode == CreateAttractorGoal.LocationMode.FIXED_LOCATION) {
					Point3d location = createAttractor.getFixedLocation();
					Tri tri = kb.getMesh().getTri(location);
					if (tri == null) {
						errors.add(new SimError(SimError.Level.CRITICAL,
								String.format(
										Intl.intl(
												"The target location for \"%s\" could not be found on the navigation mesh."),
										createAttractor.getName()),
								Intl.intl(
										"The navigation mesh may not have triangulated correctly or\nthe location may need to be moved."),
								createAttractor));
					}
					fixedLocation = new TriPoint(tri, location);
				}
				goalBuilder.add(new CreateAttractorGoal(attractors, locationMode, fixedLocation));
			} else if (action instanceof DestroyAttractor) {
				DestroyAttractor destroyAttractor = (DestroyAttractor) action;
				List<AttractorSim> attractors = destroyAttractor.getAttractors().stream()
						.map(maps.attractors::get).collect(Collectors.toList());
				goalBuilder.add(new DestroyAttractorGoal(attractors));
			} else if (action instanceof RevertProfileProp) {
				RevertProfileProp<?> cpp = (RevertProfileProp<?>) action;
				IProfileProp<?, ?> uiProp = cpp.get(RevertProfileProp.PROFILE_PROP);
				assert uiProp != null;
				Map<Object, IPropertySet.Prop<?>> simPropsMap = OccProfileSim.PROFILE_PROPS_MAP;
				IPropertySet.Prop<?> simProp = simPropsMap.get(uiProp.getKey());

				assert simProp instanceof OccProfileSim.IOccProp;

				OccProfileSim.IOccProp<?> simOccProp = (OccProfileSim.IOccProp<?>) simProp;

				goalBuilder.add(new SetOccPropToProfileGoal<>(simOccProp));
			} else if (action instanceof GotoQueue) {
				GotoQueue merlinGotoAction = (GotoQueue) action;

				// A single queue is targeted directly. Several queues share one meta queue per
				// distinct set, because the key compares sets. Two behaviors naming {Q1, Q2}
				// therefore get the same meta queue, created and added to the KB on first use.
				if (merlinGotoAction.getQueues().size() == 1) {
					QueueObject merlinTargetQueue = merlinGotoAction.getQueues().iterator().next();
					QMetaQueue infernoTargetQueue = maps.qMap.get(merlinTargetQueue);
					goalBuilder.add(new QueueGoal(infernoTargetQueue));
				} else {
					Set<QBaseQueue> targetQs = new LinkedIdentityHashSet<>();
					for (QueueObject qo : merlinGotoAction.getQueues()) {
						targetQs.add(maps.qMap.get(qo));
					}
					MetaQueueHasher key = new MetaQueueHasher(targetQs);
					QMetaQueue meta = maps.metaQMap.computeIfAbsent(key, (k) -> {
						QMetaQueue q = new QMetaQueue(QMetaQueue.QBalancingType.TIME, null);
						q.addChildren(k.queues);
						kb.addMetaQueue(q);
						return q;
					});
					goalBuilder.add(new QueueGoal(meta));
				}
			} else if (action instanceof RemoveOcc) {
				goalBuilder.add(RemoveSelfGoal.INSTANCE);
			} else if (action instanceof ResumePrior) {
				// Nothing to add.
				continue;
			} else if (action instanceof ChangeTags) {
				ChangeTags cTag = (ChangeTags) action;

				Set<Tag> targetTags = new LinkedIdentityHashSet<>(cTag.get(ChangeTags.TAGS).size());
				for (merlin.data.tag.Tag tag : cTag.get(ChangeTags.TAGS))
					targetTags.add(tags.getTag(tag));

				switch (cTag.get(ChangeTags.OPERATION)) {
				case ADD:
					goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.TAG, targetTags));
					break;
				case REMOVE:
					goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.UNTAG, targetTags));
					break;
				case SET:
					goalBuilder.add(new SetTagGoal(targetTags));
					break;
				}
			} else if (action instanceof LookAt) {
				LookAt la = (LookAt) action;
				Set<Tag> targetTags = new LinkedIdentityHashSet<>(la.get(LookAt.PROP_TAGS).size());
				for (merlin.data.tag.Tag tag : la.get(LookAt.PROP_TAGS))
					targetTags.add(tags.getTag(tag));

				ITargetPtSupplier occChooser = new ITargetPtSupplier.BasicTaggedOccSupplier(targetTags,
						convertEnumSameName(la.get(LookAt.PROP_TAG_LOGIC),
								ITargetPtSupplier.BasicTaggedOccSupplier.Logic.class),
						convertEnumSameName(la.get(LookAt.PROP_DIST_PREF),
								ITargetPtSupplier.BasicTaggedOccSupplier.DistancePref.class));
				LookAtGoal goal = new LookAtGoal(occChooser);
				goalBuilder.add(goal);
			} else if (action instanceof LookAhead) {
				goalBuilder.add(new LookAheadGoal());
			} else {
				// Reached only for action types not handled above, and it fails only with
				// assertions enabled; otherwise the action adds nothing.
				assert false;
			}
		}

		// Returns the builder's current list, which the next newList call leaves untouched.
		return goalBuilder.finishList();
	}

	/**
	 * Maps an enum constant to the constant of the same name in another enum. Enum.valueOf throws
	 * IllegalArgumentException when the target enum has no constant of that name.
	 */
	private static <T1 extends Enum<T1>, T2 extends Enum<T2>> T2 convertEnumSameName(T1 v1, Class<T2> t2) {
		assert t2.isEnum();
		return Enum.valueOf(t2, v1.name());
	}

	private static IEventTime convertWaitSrc(IWaitUntilSrc mWait) {
		return mWait.toSim();
	}

	/**
	 * Asserts that the component has a node; without assertions a missing node returns null.
	 */
	private static ANode getNode(Map<IEgressComp, ANode> nodeMap, IEgressObj modComp) {
		ANode node = nodeMap.get(modComp);
		assert node != null;
		return node;
	}

	/**
	 * Stairs use stair terrain, corridors use ramp terrain, and all other components use open
	 * terrain.
	 */
	private static Tri.Terrain mkTerrain(IEgressComp comp) {
		if (comp instanceof EgressStair)
			return Tri.Terrain.STAIR;
		else if (comp instanceof EgressCorridor)
			return Tri.Terrain.RAMP;
		return Tri.Terrain.OPEN;
	}

	/**
	 * Adds every security camera to the KB, counting IDs among security cameras only and recording
	 * each ID in camIdMap. The camera state is copied, along with pan, tilt and zoom limits and
	 * orientation. For an orthographic camera the FOV field carries the view's world height;
	 * otherwise it holds the perspective field of view.
	 */
	private static void addSecurityCameras(MerlinData md, KB kb, Map<Camera, Integer> camIdMap) {

		int id = 0;

		for (Camera cam : md.cameras.getDeepMembers(Camera.class)) {
			if (!(Boolean) (cam.get(Camera.PROP_SECURITY)))
				continue;

			inferno.data2.Camera icam = new inferno.data2.Camera(id);

			String name = getPathName(md, md.cameras, cam, false);

			icam.set(inferno.data2.Camera.PROP_NAME, name);

			CameraRecord cr = cam.getCameraState();

			inferno.data2.Camera.Type itype = null;
			double fov;
			if (cr.frustum instanceof OrthoCamera.FrustumRecord) {
				itype = inferno.data2.Camera.Type.ORTHO;
				fov = ((OrthoCamera.FrustumRecord) cr.frustum).worldHeight;
			} else {
				itype = inferno.data2.Camera.Type.PERSPECTIVE;
				fov = ((PerspectiveCamera.FrustumRecord) cr.frustum).fov;
			}

			icam.set(inferno.data2.Camera.PROP_TYPE, itype);

			icam.set(inferno.data2.Camera.PROP_LOC, cr.loc);
			icam.set(inferno.data2.Camera.PROP_REF, cr.ref);
			icam.set(inferno.data2.Camera.PROP_UP, cr.up);

			icam.set(inferno.data2.Camera.PROP_ZOOM, cr.zoom);
			icam.set(inferno.data2.Camera.PROP_ZOOM_LOC, cr.zoomLoc);
			icam.set(inferno.data2.Camera.PROP_FOV, fov);

			copyProps(cam, icam, Camera.PROP_SECURITY, inferno.data2.Camera.PROP_SECURITY);

			copyPTZProps(cam, icam, Camera.PROP_PAN_INFO, inferno.data2.Camera.PROP_PAN_INFO);
			copyPTZProps(cam, icam, Camera.PROP_TILT_INFO, inferno.data2.Camera.PROP_TILT_INFO);
			copyPTZProps(cam, icam, Camera.PROP_ZOOM_INFO, inferno.data2.Camera.PROP_ZOOM_INFO);
			copyProps(cam, icam, Camera.PROP_PTZ_ORIENT, inferno.data2.Camera.PROP_PTZ_ORIENT);

			kb.addCamera(icam);
			camIdMap.put(cam, id);
			id++;
		}
	}

	/**
	 * Copies one property value across without converting it.
	 */
	private static <T> void copyProps(IPropertySet set1, IPropertySet set2, IPropertySet.Prop<T> set1Prop, IPropertySet.Prop<T> set2Prop) {
		set2.set(set2Prop, set1.get(set1Prop));
	}

	private static void copyPTZProps(IPropertySet set1, IPropertySet set2, IPropertySet.Prop<Camera.PTZSpec> set1Prop, IPropertySet.Prop<inferno.data2.Camera.PTZSpec> set2Prop) {
		Camera.PTZSpec spec = (Camera.PTZSpec) set1.get(set1Prop);
		// A new simulator spec is built from the editor spec's range and speed.
		set2.set(set2Prop, new inferno.data2.Camera.PTZSpec(spec.rangeMin, spec.rangeMax, spec.maxSpeed));
	}

	/**
	 * Registers a blockage over the given triangles with the next free ID and schedules
	 * speed-modifier events from its timeline. The impeding state is tracked across entries, so
	 * the blockage is removed when it stops impeding and added when it starts. Trace: impeding at
	 * 0 s, not at 10 s, impeding at 20 s. At 0 s the modifier is set, then the blockage added; at
	 * 10 s it is removed, then the modifier set; at 20 s the modifier is set, then it is added.
	 */
	private static void addBlockages(KB kb, MeshBuilder mb, Map<IMaterial, Material> matMap,
			IMerlinDispProps dispProps, ToIntFunction<MeshBuilder.MTri> getTriIx,
			EgressBlockage eblockage, List<MeshBuilder.MTri> tris) {
		int[] triids = new int[tris.size()];
		for (int m = 0; m < tris.size(); m++)
			triids[m] = getTriIx.applyAsInt(tris.get(m));

		int id = kb.getBlockages().size();
		merlin.data.material.Material tex = null;
		Color color = Color.WHITE;
		long cadGeomId = -1;
		// CAD-geometry blockages are identified by results ID, and simple ones take color and
		// material from the room face display properties. Any other type keeps white and no
		// material.
		switch (eblockage.getDisplayType()) {
		case CAD_GEOM:
			cadGeomId = eblockage.getResultsId();
			break;
		case SIMPLE:
			IPrimProps props = eblockage.getRoomFaceProps(dispProps);
			color = props.getColor();
			tex = (merlin.data.material.Material) props.getMaterial();
			break;
		default:
			break; // Nothing extra needed.
		}

		// The color's RGBA components, each from 0 to 1, become a Color4f.
		float[] cc = new float[4];
		color.getComponents(cc);
		Color4f color4f = new Color4f(cc[0], cc[1], cc[2], cc[3]);

		Material imat = (tex != null) ? matMap.get(tex) : null;

		SpeedModifier smod = eblockage.getSpeedModifier();
		boolean preventOccPlacement = eblockage.getPreventOccPlacement();

		inferno.data2.Blockage iblockage = new inferno.data2.Blockage(id, eblockage.getName(), eblockage.getResultsId(), triids,
				inferno.data2.Blockage.DisplayType.values()[eblockage.getDisplayType().ordinal()],
				imat, color4f, cadGeomId, preventOccPlacement);
		kb.addBlockage(iblockage);

		boolean prevActive = false;
		for (DiscreteVariant.Entry<UnitDouble> ventry : VariantUtil.getDiscreteValues(smod.value, true)) {
			double t = ventry.t.getValue(SI.SECOND);
			inferno.data2.SpeedModifier imod = toSpeedModifier(smod, ventry.val);

			boolean currActive = imod.isImpeding();
			if (prevActive && !currActive) {
				kb.addEvent(t, new EngineOp.RemoveBlockage(iblockage));
			}

			kb.addEvent(t, new EngineOp.SetBlockageSpeedModifier(iblockage, imod));

			if (!prevActive && currActive)
				kb.addEvent(t, new EngineOp.AddBlockage(iblockage));

			prevActive = currActive;
		}
	}

	/**
	 * Adds each enabled imported geometry whose results visibility is not always true as animated
	 * geometry, with an event for every visibility change. Visibility is taken to start as
	 * visible, so only changes need events. Example: hidden from 0 s and shown at 30 s gives a
	 * hide event at 0 s and a show event at 30 s.
	 */
	private static void addAnimatedGeoms(MerlinData md, KB kb) {
		Predicate<ImportedGeom> filter = ig -> (Boolean) ig.<Boolean> getProperty(MerlinData.ENABLED)
				&& !ig.get(ImportedGeom.PROP_RESULTS_VISIBILITY).isAlways(true);

		for (ImportedGeom ig : md.sceneGeom.flatten(ImportedGeom.class, filter)) {
			AnimatedGeom ag = new AnimatedGeom(ig.getName(), getPathName(md, md.sceneGeom, ig, false), ig.getResultsId());
			kb.addAnimatedGeom(ag);
			boolean prevVal = true;
			for (DiscreteVariant.Entry<Boolean> ventry : VariantUtil.getDiscreteValues(ig.get(ImportedGeom.PROP_RESULTS_VISIBILITY), true)) {
				if (prevVal == ventry.val)
					continue; // Skip if there isn't a visibility change (visible->invisible or vice-versa)

				double t = ventry.t.get(SI.SECOND);
				kb.addEvent(t, new EngineOp.SetAnimatedGeomVisible(ag, ventry.val));
				prevVal = ventry.val;
			}
		}
	}

	/**
	 * Occupiable components get speed-modifier events and doors get state events; a component can
	 * get both.
	 */
	private static void addEvents(KB kb, IEgressComp comp, ANode node) {
		if (comp instanceof IEgressOccupiable)
			addSpeedModifierEvents(kb, (IEgressOccupiable) comp, node);
		if (comp instanceof EgressDoor)
			addDoorStateEvents(kb, (EgressDoor) comp, node);
	}

	/**
	 * Adds events for the timeline of the door's state.
	 */
	private static void addDoorStateEvents(KB kb, EgressDoor door, ANode node) {
		// The door's adjustForDoor maps a compass direction to the vector passed with directional
		// opens.
		IVariant<EgressDoorDir> state = (IVariant<EgressDoorDir>) door.getProperty(IEgressConnector.STATE);
		addComponentStateEvents(kb, node, state, doorDir -> door.adjustForDoor(doorDir));
	}

	/**
	 * Returns the time of the first entry at or after {@code from} that is not
	 * closed, or {@link ITimeEstimate#FOREVER} if there is none.
	 */
	private static ITimeEstimate getComponentReopenTimeEst(List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries,
			int from) {
		// Example: with entries closed at 0 s, closed at 10 s and east at 60 s, a search from
		// index 1 returns 60 s.
		for (int i = from; i < tableEntries.size(); i++) {
			DiscreteVariant.Entry<EgressDoorDir> ventry = tableEntries.get(i);
			if (ventry.val != EgressDoorDir.NONE) {
				return new ITimeEstimate.Specific(ventry.t.getValue(SI.SECOND));
			}
		}
		return ITimeEstimate.FOREVER;
	}

	/**
	 * Turns a door state timeline into events. Example: closed at 0 s and open at 60 s gives a
	 * close at 0 s with a reopening estimate of 60 s, then an open at 60 s. A door that closes
	 * with no later non-closed entry gets FOREVER as its estimate.
	 */
	private static void addComponentStateEvents(KB kb, ANode node, IVariant<EgressDoorDir> state,
			Function<EgressDoorDir, Vector2d> adjustForDoor) {
		List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries = VariantUtil.getDiscreteValues(state, true);

		for (int i = 0; i < tableEntries.size(); i++) {
			DiscreteVariant.Entry<EgressDoorDir> ventry = tableEntries.get(i);
			EngineOp op = null;
			switch (ventry.val) {
			case ALL:
				// Only send an explicit open after time zero.
				if (theUtil.gt0(ventry.t.get(SI.SECOND), 0.0))
					op = EngineOp.SetDoorState.openDoor(node);
				break;
			case NONE:
				ITimeEstimate estReopen = getComponentReopenTimeEst(tableEntries, i + 1);
				op = EngineOp.SetDoorState.closeDoor(node, estReopen);
				break;
			case EAST:
			case WEST:
			case NORTH:
			case SOUTH:
				op = EngineOp.SetDoorState.openAndSetDirection(node,
						adjustForDoor.apply(ventry.val));
				break;
			default:
				break;
			}

			if (op != null)
				kb.addEvent(ventry.t.getValue(SI.SECOND), op);
		}
	}

	/**
	 * Schedules a speed-modifier event for each timeline entry of an occupiable component, but
	 * only for nodes that have triangles and a SpeedModifier property.
	 */
	private static void addSpeedModifierEvents(KB kb, IEgressOccupiable comp, ANode node) {
		List<Tri> mesh = node.getMesh();
		if (mesh.isEmpty())
			return;

		Object modObj = comp.getProperty(IEgressOccupiable.SPEED_MODIFIER);
		if (!(modObj instanceof SpeedModifier))
			return;

		SpeedModifier modifier = (SpeedModifier) modObj;
		List<DiscreteVariant.Entry<UnitDouble>> vals = VariantUtil.getDiscreteValues(modifier.value, true);
		for (int m = 0; m < vals.size(); m++) {
			DiscreteVariant.Entry<UnitDouble> entry = vals.get(m);
			double t = entry.t.getValue(SI.SECOND);
			inferno.data2.SpeedModifier iModifier = toSpeedModifier(modifier, entry.val);
			// An identity modifier as the first entry changes nothing, so skip it.
			if (m == 0 && iModifier.equals(inferno.data2.SpeedModifier.IDENTITY))
				continue;

			kb.addEvent(t, new EngineOp.SetSpeedModifier(node, iModifier));
		}
	}

	/**
	 * Converts the editor value in the unit that its modifier type declares.
	 */
	private static inferno.data2.SpeedModifier toSpeedModifier(SpeedModifier smod, UnitDouble val) {
		return new inferno.data2.SpeedModifier(smod.type.itype, val.getValue(SIUS.unit(smod.type.valueUnitType)));
	}

	/**
	 * Sizes mesh refinement by the widest occupant: the maximum over enabled agents' widths and
	 * enabled sources' maximum widths, halved. Example: widths of 0.5 m and 1.2 m pass 0.6 m. With
	 * no agents or sources, 0 is passed.
	 */
	public static InfernoGeomBuilder[] constructMeshes(ITaskProgress progress,
			MerlinData md, List<InfernoGeom> igeoms,  List<SimError> errors) {

		UnitDouble maxWidth = new UnitDouble(0, SI.METER);
		for (EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class, true)) {
			progress.check();
			UnitDouble width = getOccWidth(occ);
			if (width.compareTo(maxWidth) > 0)
				maxWidth = width;
		}
		for (OccSourceObj occSource : MerlinUtil.getEnabledMembers(md, md.occSources, OccSourceObj.class, true)) {
			progress.check();
			UnitDouble occSourceWidth = occSource.getMaxWidth();
			if (occSourceWidth.compareTo(maxWidth)>0)
				maxWidth = occSourceWidth;
		}

		InfernoGeomBuilder.Param refineParams = md.simParams.getMeshBuilderParams();
		return InfernoGeomBuilder.constructMeshes(progress, igeoms, errors, maxWidth.getValue(SI.METER) * .5, refineParams);
	}

	/**
	 * Reads an agent's effective profile value for a curved property, in a given unit.
	 */
	private static class PropGetter {
		public final EgressAgent agent;

		public PropGetter(EgressAgent agent) {
			this.agent = agent;
		}

		public double getCurved(IProfilePropDist<UnitDouble, ICurve> prop, Unit unit) {
			return agent.toOccValue(prop).getValue(unit);
		}
	}

	/**
	 * Collects goals for one behavior at a time while sharing goal instances across all behaviors.
	 * The cache survives newList, so a goal equal to one built for an earlier behavior is replaced
	 * by that earlier instance. This depends on the goals' equals and hashCode.
	 */
	private static class GoalBuilder {
		private ArrayList<IGoal> goals = new ArrayList<>();
		private final Map<IGoal, IGoal> goalCache = new LinkedHashMap<IGoal, IGoal>();

		public void add(IGoal goal) {
			// putIfAbsent returns the equal goal already cached, or null when this goal is new and
			// has just been cached.
			IGoal existing = goalCache.putIfAbsent(goal, goal);
			if (existing == null)
				existing = goal;
			goals.add(existing);
		}

		public void newList() {
			// Starts a fresh list without clearing the cache, so a list returned by finishList is
			// not touched again.
			goals = new ArrayList<>();
		}

		public List<IGoal> finishList() {
			goals.trimToSize();
			return goals;
		}
	}

	/**
	 * Hands out one Tag per name for a whole build. Simulator-predefined tags come from the KB,
	 * UI-predefined names map to tags carrying their description, and any other name gets a new
	 * clearable tag. New tags reach the KB only through commitToKb, which may be called many times
	 * and adds each tag once.
	 */
	private static class TagGenerator {
		/**
		 * All known tags by name, in creation order.
		 */
		public final Map<String, Tag> tags = new LinkedHashMap<>();
		/**
		 * UI-predefined tags by name, used to route name lookups to getTag(PredefTags).
		 */
		private final Map<String, PredefTags> d_uiTags = new LinkedHashMap<>();

		/**
		 * Tags already passed to the KB, compared by identity.
		 */
		private final Set<Tag> d_committedToKb = new IdentityHashSet<>();

		public TagGenerator(KB kb) {
			for (PredefTag ptag : PredefTag.values()) {
				Tag tag = kb.getPredefTag(ptag);
				add(tag);
			}
			for (PredefTags ptag : PredefTags.values()) {
				d_uiTags.put(ptag.name, ptag);
				// Tags flagged includeIfUnused are created up front, so they are committed even if
				// nothing refers to them.
				if (ptag.includeIfUnused)
					getTag(ptag);
			}

		}

		public void add(Tag tag) {
			tags.put(tag.name, tag);
		}

		private static final Function<String, Tag> s_newTag = name -> new Tag(name, name, EnumSet.of(Tag.Options.CLEARABLE));

		public Tag getTag(PredefTag tag) {
			return tags.get(tag.name);
		}

		public Tag getTag(merlin.data.tag.Tag tag) {
			return getTag(tag.getName());
		}

		public Tag getTag(PredefTags tag) {
			return tags.computeIfAbsent(tag.name, n -> new Tag(tag.name, tag.desc, Tag.NO_OPTIONS));
		}

		/**
		 * A UI-predefined name yields its predefined tag, and any other name is created as
		 * clearable on first use. Repeated calls with the same name return the same Tag.
		 */
		public Tag getTag(String name) {
			PredefTags pre = d_uiTags.get(name);
			if (pre != null)
				return getTag(pre);
			return tags.computeIfAbsent(name, s_newTag);
		}

		public void commitToKb(KB kb) {
			// Predefined and already-committed tags are excluded, so each new tag is added once.
			Collection<Tag> newTags = tags.values().stream()
					.filter(t -> !t.isPredefined() && !d_committedToKb.contains(t))
					.collect(Collectors.toList());
			kb.addTags(newTags);
			d_committedToKb.addAll(newTags);
		}
	}

	/**
	 * Everything generateGoals needs to turn editor references into simulator objects; one
	 * instance serves all behaviors of a build.
	 */
	private static class GoalObjMaps {

		public final Map<IEgressComp, ANode> nodeMap;
		public final Map<Elevator, inferno.elevator.Elevator> elevatorMap;
		public final Map<Floor, Integer> floorIDMap;
		public final Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeamMap;
		public final Map<Behavior, BehaviorSim> behaviorMap;
		public final Map<OccProfile, OccProfileSim> profilesMap;
		public final Map<QueueObject, QBaseQueue> qMap;
		/**
		 * Meta queues keyed by their set of base queues, shared across all behaviors so each
		 * distinct set gets one meta queue. It starts empty here.
		 */
		public final Map<MetaQueueHasher, QMetaQueue> metaQMap;
		public final Map<OccTarget, inferno.data2.OccTarget> occTargets;
		public final Map<Attractor, AttractorSim> attractors;
		public final Map<VehicleShape, VehicleBody> vehicles;
		public final Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictions;
		public final Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrSuscp;

		public GoalObjMaps(Map<IEgressComp, ANode> nodeMap,
				Map<Elevator, inferno.elevator.Elevator> elevatorMap, Map<Floor, Integer> floorIDMap,
				Map<AssistedEvacTeam, inferno.data2.ai.AssistedEvacTeam> aeTeamMap,
				Map<QueueObject, QBaseQueue> qMap,
				Map<OccTarget, inferno.data2.OccTarget> occTargets,
				Map<Attractor, AttractorSim> attractors,
				Map<VehicleShape, VehicleBody> vehicles,
				Map<OccProfile.CompRestrictions, OccProfileSim.CompRestrictions> compRestrictions,
				Map<ObjsFilter<Attractor>, Predicate<AttractorSim>> attrSuscp,
				Map<Behavior, BehaviorSim> behaviors, Map<OccProfile, OccProfileSim> profiles) {
			this.nodeMap = nodeMap;
			this.elevatorMap = elevatorMap;
			this.floorIDMap = floorIDMap;
			this.aeTeamMap = aeTeamMap;
			this.profilesMap = profiles;
			this.qMap = qMap;
			this.occTargets = occTargets;
			this.attractors = attractors;
			this.vehicles = vehicles;
			this.compRestrictions = compRestrictions;
			this.attrSuscp = attrSuscp;
			this.behaviorMap = behaviors;
			this.metaQMap = new HashMap<>();
		}
	}

	private static class AssistInfo {
		/**
		 * Teams most recently waited for. Null means unknown, which makes the next detach release
		 * all teams.
		 */
		public Collection<inferno.data2.ai.AssistedEvacTeam> currAssistTeams = null;
	}

	/**
	 * Key for a set of base queues. Equality and hash are taken from the set, so the same queues
	 * map to one entry.
	 */
	private static class MetaQueueHasher {
		public final Set<QBaseQueue> queues;

		public MetaQueueHasher(Set<QBaseQueue> queues) {
			this.queues = queues;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj == null)
				return false;
			if (!obj.getClass().equals(this.getClass()))
				return false;

			MetaQueueHasher hasher = (MetaQueueHasher) obj;
			return hasher.queues.equals(this.queues);
		}

		@Override
		public int hashCode() {
			return 0xaf73298 ^ queues.hashCode();
		}
	}

	/**
	 * Builds a separate KB holding only the navigation mesh and answers mesh queries against it.
	 * initKBForAStar must run first, since every other method reads kb.
	 */
	public static class InfernoGetter {

		KB kb;

		/**
		 * Builds the mesh with default parameters, discarding the errors and lookup maps. It then
		 * trims the meshes for each body radius in allRadii using the default trim error.
		 */
		public void initKBForAStar(MerlinData md, List<Double> allRadii) {

			Param p = new Param("", "", "", "");
			this.kb = new KB(p);
			TagGenerator tags = new TagGenerator(kb);

			buildMesh(EmptyTaskProgress.INSTANCE,
					md, kb, tags,
					new ArrayList<>(),
					new LinkedIdentityHashMap<>(),
					new HashMap<>(),
					new HashMap<>());

			kb.trimMeshes(p.max_trim_error, allRadii);

		}

		/**
		 * Returns the path length from start to goal for a body of the given radius. It returns
		 * empty when either point is not inside a triangle or the path search does not succeed;
		 * abortDist is passed to that search. Points are not projected onto the mesh.
		 */
		public Optional<Double> getPathLength(Point3d startPt, Point3d goalPt, double bodyRadius, double abortDist,
				MerlinData md) {
			Tri startTri = kb.getMesh().getTri(startPt);
			Tri goalTri = kb.getMesh().getTri(goalPt);
			if (startTri == null || goalTri == null)
				return Optional.empty();

			PathGen.PointGoal goal = new PathGen.PointGoal(new TriPoint(goalTri, goalPt));
			PathGen.IPathResult result = PathGen.getPath(kb.getMesh(),
					startTri, null, null, startPt, goal, bodyRadius,
					abortDist, Predicates.alwaysTrue(), null);

			if (!result.isSuccessful())
				return Optional.empty();

			double pathLength = result.getLength();

			return Optional.of(pathLength);
		}

		/**
		 * Updates each data point's distances on the KB's thread pool with dynamic scheduling. A
		 * cancellation is ignored and any other failure is logged, in which case some points may
		 * not have been updated.
		 */
		public void updateClusteringDistancesParallel(List<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> dataPoints) {
			MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> processor = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, kb.getThreadPool());
			processor.setList(dataPoints);
			try {
				processor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.DataPoint>() {
					@Override
					public void process(CreateGroupsAction.SizeConstrainedKMeans.DataPoint dataPoint, int threadNum, int ix) {
						dataPoint.updateDistances();
					}
				});
			} catch (ExecutionException e) {
				if (!(e.getCause() instanceof CancellationException))
					LOGGER.log(java.util.logging.Level.SEVERE, e.toString(), e);
			}
		}

		/**
		 * Checks clusters in parallel, and worker threads add each failing cluster to toRemove. A
		 * cancellation is ignored and other failures are logged.
		 */
		public void verifyClusters(Collection<CreateGroupsAction.SizeConstrainedKMeans.Cluster> clusters,
				Function<CreateGroupsAction.SizeConstrainedKMeans.Cluster, Boolean> verifyCluster,
				Set<CreateGroupsAction.SizeConstrainedKMeans.Cluster> toRemove) {
			MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.Cluster> processor = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, kb.getThreadPool());
			processor.setList(new ArrayList<>(clusters));
			try {
				processor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.Cluster>() {
					@Override
					public void process(CreateGroupsAction.SizeConstrainedKMeans.Cluster c, int threadNum, int ix) {
						if (!verifyCluster.apply(c)) {
							toRemove.add(c);
						}
					}
				});
			} catch (ExecutionException e) {
				if (!(e.getCause() instanceof CancellationException))
					LOGGER.log(java.util.logging.Level.SEVERE, e.toString(), e);
			}
		}

	}
}
