/*
 * Reads a serialized model from a stream, turns older file formats into the current data classes
 * and repairs or reports their problems. The constructor reads a header: a format version, then
 * from VER_0011 on a TeciIO version and a revision string. It then switches on resolveObject and
 * builds a dictionary of renamed classes for that version. While readModel deserializes the root
 * MerlinData, resolveClass and resolveObject swap in replacement classes and convert old objects,
 * and resolveObject records converted doors for later steps. readModel then runs a fixed,
 * version-gated chain of upgrade steps that share per-stream maps, a warning report and a modified
 * flag, and it must be called once after construction. Static helpers let serialized classes ask
 * any ObjectInputStream which format version it is reading.
 */
package merlin.io;

import common.data.SpeedInSmoke;

import inferno.data2.ai.AssistOccupantsOrder;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.JsonGroup;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.SimParams;
import merlin.data.ViewProps;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scripting.ScriptGroup;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.tag.TagsUtil;
import merlin.data.value.PiecewiseFunction1d;
import merlin.legacy.v0009.AEgressComp;
import merlin.legacy.v0011.thunderheadeng.util.theHashSet;
import merlin.legacy.v0011.thunderheadeng.util.theLinkedHashSet;
import merlin.legacy.v0013.data.geom.AGeom;
import merlin.legacy.v0013.data.geom.AOutlinedShape;
import merlin.legacy.v0013.data.geom.Circle;
import merlin.legacy.v0013.data.geom.CircularArc;
import merlin.legacy.v0013.data.geom.ConvexPoly;
import merlin.legacy.v0013.data.geom.Ellipse;
import merlin.legacy.v0013.data.geom.EllipticalArc;
import merlin.legacy.v0013.data.geom.FaceProp;
import merlin.legacy.v0013.data.geom.FilledShape;
import merlin.legacy.v0013.data.geom.GeneralShape;
import merlin.legacy.v0013.data.geom.Geom3D;
import merlin.legacy.v0013.data.geom.GeomMeta;
import merlin.legacy.v0013.data.geom.LineSeg2d;
import merlin.legacy.v0013.data.geom.Mesh;
import merlin.legacy.v0013.data.geom.PlanarGeom;
import merlin.legacy.v0013.data.geom.Point;
import merlin.legacy.v0013.data.geom.PolyLine2d;
import merlin.legacy.v0013.data.geom.PolyLine3d;
import merlin.legacy.v0013.data.image.BGImage;
import merlin.legacy.v0015.data.BabyNameGen;
import merlin.legacy.v0029.data.egress.geom.EgressScript;
import merlin.legacy.v0029.data.egress.geom.EgressState;
import merlin.legacy.v0029.data.egress.geom.SpeedModifier;
import merlin.legacy.v0030.data.image.Texture;
import merlin.legacy.v0109.data.material.PlanarCoordMapper;
import merlin.legacy.v0117.inferno.data2.ai.AssistedEvacuationData;
import merlin.legacy.v0147.data.egress.agents.OccLocObj;
import merlin.legacy.v0147.data.egress.agents.OccLocObjComp;
import merlin.legacy.v0147.data.egress.scripting.AbandonOccLocs;
import merlin.legacy.v0147.data.egress.scripting.GotoOccLoc;
import merlin.legacy.v0151.data.egress.geom.EgressBlockage;
import merlin.legacy.v0156.data.egress.scripting.WaitUntil;
import merlin.legacy.v0156.data.egress.scripting.WaitUntilEnd;
import merlin.legacy.v0159.inferno.elevator.IElevator;
import merlin.legacy.v0160.data.egress.elevators.ITimingModel;
import merlin.legacy.v0173.data.RestorableProperties;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.TeciIO;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AParametric2D;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.SerPathIterator;
import thunderheadeng.geometry.SerShape;
import thunderheadeng.geometry.Spline2D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.TrimmedCurve3D;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.legacy.v10.scene3d.geom.DefMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.Filters;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Extends ObjectInputStream so that classes being read can cast the stream back to this type and
 * query its version, seed generator and per-room bookkeeping while they deserialize.
 */
public class MerlinOIS extends ObjectInputStream {

	private static final Logger LOGGER = Logger.getLogger(MerlinOIS.class.getName());

	/**
	 * Format version from the first int of the stream; every upgrade gate compares it with a
	 * MerlinIO.Version number.
	 */
	private final int					d_version;
	/**
	 * Revision string from the header; empty for files before VER_0011 or when its class cannot be
	 * resolved.
	 */
	private String						d_revision;
	/**
	 * Fallback resolver asked by resolveClass and resolveObject after this class's own rules;
	 * built with the version read from the stream, or 1 for files before VER_0011.
	 */
	private final TeciIO				d_teciio;
	/**
	 * Maps old class names to replacement classes; built once in the constructor for d_version and
	 * consulted first in resolveClass.
	 */
	private final LegacyDictionary		d_classLookup;
	/**
	 * One pool shared by every conversion of merlin.legacy.v0013 geometry in resolveObject, so all
	 * of them hand their primitive properties to the same HashPool.
	 */
	private final HashPool<IPrimProps>	d_propsPool;

	/**
	 * Collects every warning raised during reading and upgrading; callers read it through
	 * getWarnings after readModel returns.
	 */
	private final WarningReport<Warning>	d_warnings;

	/**
	 * Receives a TaskProgress and a unit of work. warnPre112OverlappingRooms reads its results
	 * right after calling this, so the work must have finished by the time the callback returns.
	 */
	private final BiConsumer<TaskProgress, Runnable>	d_runValidationTask;
	/**
	 * Maps each agent to the exits it had before behaviors existed. Stays null unless d_version is
	 * below VER_0017; filled by correctPre0009LegacyRefs and createPre17Behaviors.
	 */
	private Map<EgressAgent, Set<EgressDoor>>			d_pre17AgentExitMap;

	/**
	 * Keyed by object identity: each old door read from the stream mapped to the door
	 * resolveObject made from it, looked up again by correctPre0009LegacyRefs.
	 */
	private Map<merlin.legacy.v0009.EgressDoor, EgressDoor>	d_pre0009ConvertedDoors	= new IdentityHashMap<>();

	/**
	 * Current room to the old room it came from, kept only when that old room carried separate
	 * blockages; filled by addPre152Room and read by readPre152BlockageTopology and
	 * addPre0152Blockages.
	 */
	private Map<EgressRoom, merlin.legacy.v0151.data.egress.geom.EgressRoom>	d_pre152Rooms	= new IdentityHashMap<>();
	/**
	 * Rooms whose model is run through cleanup at the end of readModel; an insertion-ordered
	 * identity set, so each room is cleaned once and in the order it was added.
	 */
	private Set<EgressRoom>													d_roomsNeedingCleanup		= new LinkedIdentityHashSet<>();

	/**
	 * Returned by getResetResultsIds; files older than VER_0153 reset results ids whatever this
	 * flag says.
	 */
	private final boolean	d_resetResultsIds;
	/**
	 * Seeded with 0, so the sequence of seeds handed to occupant sources from pre-155 files
	 * repeats on every load of the same file, as long as the sources ask in the same order.
	 */
	private final Random	d_pre155OccSourceSeedGen;

	/** The full path to the .pth file */
	private final String	d_pthFilePath;

	/**
	 * Decisions used when a caller has none of its own: take the new pre-104 profile defaults, and
	 * do not convert pre-139 spacing into social distance.
	 */
	public static final DecisionMaker DM_DEFAULT = new DecisionMaker();

	/**
	 * Reads the header in a fixed order: version int, then for VER_0011 and later a TeciIO version
	 * int and the revision object. Everything the caller reads afterwards, starting with
	 * readModel, follows this header.
	 */
	public MerlinOIS(InputStream in, boolean resetResultsIds, String pthFilePath,
					 BiConsumer<TaskProgress, Runnable> runValidationTask) throws IOException {
		super(in);
		d_resetResultsIds = resetResultsIds;
		d_pthFilePath = pthFilePath;
		// The first int of the stream is the format version; the rest of the header depends on it.
		int version = this.readInt();

		d_version = version;
		d_propsPool = new HashPool<>();
		// Fixed seed rather than a time-based one, so results of a reload are reproducible.
		d_pre155OccSourceSeedGen = new Random(0);
		d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
				Warning.getWarningInfoDescriptions(), 0);

		// Files before VER_0011 carry no TeciIO version or revision, so the TeciIO version is 1
		// and the revision is empty.
		if (d_version < MerlinIO.Version.VER_0011.num) {
			d_teciio = new TeciIO(1);
			d_revision = "";
		} else {
			int teciver = readInt();
			d_teciio = new TeciIO(teciver);

			// Failing to resolve the revision's class trips an assertion when assertions are on;
			// otherwise the revision falls back to an empty string and loading goes on.
			try {
				d_revision = (String) this.readObject();
			} catch (ClassNotFoundException e) {
				assert false;
				d_revision = "";
			}
		}

		// Without this, ObjectInputStream never calls resolveObject, and none of the per-object
		// conversions there would run.
		enableResolveObject(true);

		d_classLookup = initLegDictionary(version);

		d_runValidationTask = runValidationTask;
	}

	/**
	 * Any stream that is not a MerlinOIS reports Integer.MAX_VALUE. Objects read by a plain stream
	 * therefore count as newest: isPrior is false and isSameOrLater is true for every version.
	 */
	public static int getVersion(ObjectInputStream is) {
		return is instanceof MerlinOIS ? ((MerlinOIS) is).getVersion() : Integer.MAX_VALUE;
	}

	/**
	 * True when the file's version number is strictly below the given version; always false for a
	 * plain ObjectInputStream.
	 */
	public static boolean isPrior(ObjectInputStream is, MerlinIO.Version version) {
		return getVersion(is) < version.num;
	}

	public static boolean isVersion(ObjectInputStream is, MerlinIO.Version version) {
		return getVersion(is) == version.num;
	}

	public static boolean isLater(ObjectInputStream is, MerlinIO.Version version) {
		return getVersion(is) > version.num;
	}

	public static boolean isSameOrLater(ObjectInputStream is, MerlinIO.Version version) {
		return getVersion(is) >= version.num;
	}

	/**
	 * Lower bound inclusive, upper bound exclusive. With versions numbered 10 and 20, a file at 10
	 * matches and a file at 20 does not.
	 */
	public static boolean isBetween(ObjectInputStream is, MerlinIO.Version version1Inc,
			MerlinIO.Version version2NInc) {
		int version = getVersion(is);
		return version1Inc.num <= version && version < version2NInc.num;
	}

	/**
	 * Each call takes the next long from the stream's shared generator, so the seed an occupant
	 * source gets depends on how many sources asked before it; other streams always get 0.
	 */
	public static long nextPre155OccSourceSeed(ObjectInputStream is) {
		if (is instanceof MerlinOIS) {
			return ((MerlinOIS) is).d_pre155OccSourceSeedGen.nextLong();
		}
		return 0L;
	}

	public boolean getResetResultsIds() {
		return d_resetResultsIds;
	}

	/**
	 * True for files older than VER_0153 and for any non-MerlinOIS stream, otherwise the stream's
	 * flag. The cast in the last clause is only reached when the instanceof test has passed.
	 */
	public static boolean getResetResultsId(ObjectInputStream is) {
		return isPrior(is, MerlinIO.Version.VER_0153) || !(is instanceof MerlinOIS) || ((MerlinOIS) is).getResetResultsIds();
	}

	public WarningReport<Warning> getWarnings() {
		return d_warnings;
	}

	/**
	 * readModel refuses to load when this is false; as written every version is accepted.
	 */
	public boolean canOpenVersion() {
		return true;
	}

	/**
	 * True when the file was written with a format newer than the current one,
	 * MerlinIO.Version.curr().
	 */
	public boolean isNewer() {
		return d_version > MerlinIO.Version.curr().num;
	}

	public int getVersion() {
		return d_version;
	}

	public String getRevision() {
		return d_revision;
	}

	/**
	 * Files before VER_0009 need their topology reset.
	 */
	public boolean isTopologyResetNeeded() {
		return d_version < MerlinIO.Version.VER_0009.num;
	}

	/**
	 * Deserializes the root object, then runs the upgrade steps whose version gates match, in the
	 * order listed. modified ends up true when any step reports a change, so the caller can tell
	 * that the loaded model differs from the file. Some steps only add warnings, and some steps
	 * run for every version. Throws IOException when canOpenVersion is false.
	 */
	public MerlinData readModel(DecisionMaker decisionMaker) throws IOException, ClassNotFoundException {
		LOGGER.log(Level.FINE, "Loading model (v " + d_version + ") " + d_revision + "...");

		if (!canOpenVersion()) {
			throw new IOException(String.format(
					Intl.intl("[%s] Unsupported model version."), getClass().getName()));
		}

		// Created before the root object is read, ahead of correctPre0009LegacyRefs and
		// createPre17Behaviors, which fill it. Every file older than VER_0009 is also older than
		// VER_0017, so the map exists whenever those steps run.
		if (d_version < MerlinIO.Version.VER_0017.num) {
			d_pre17AgentExitMap = new IdentityHashMap<>();
		}

		MerlinData md = (MerlinData) readObject();
		boolean modified = false;

		// Name generators must be ready before later steps that make names, such as
		// fixOccProfileRefs, which reads md.profNameGen.
		md.initNameGenerators();

		// Files before VER_0027 get an empty material database. Files from VER_0027 to VER_0100
		// store the database right after the root object, so it must be read from this stream at
		// this point.
		if (d_version < MerlinIO.Version.VER_0027.num) {
			md.materials = new MaterialDB(null);
		} else if (d_version < MerlinIO.Version.VER_0101.num) {
			md.materials = merlin.legacy.v0100.data.material.MaterialDB.readObject(this);
			modified = true;
		}

		// The following blocks give older files an empty container for each group their format did
		// not store, so later steps and the rest of the program can assume none of these fields is
		// null.
		if (d_version < MerlinIO.Version.VER_0106.num) {
			md.json = new JsonGroup("");
		}

		if (d_version < MerlinIO.Version.VER_0113.num) {
			md.regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
		}

		if (d_version < MerlinIO.Version.VER_0141.num) {
			//add a queue composite if missing
			md.queues = new QueueObjectComp();
		}

		if (d_version < MerlinIO.Version.VER_0146.num) {
			md.attractors = new AttractorComp();
		}

		// VER_0147 files stored targets in the occLocations field. They are moved to occTargets,
		// the old field is cleared, and the group takes the default target group name.
		if (d_version < MerlinIO.Version.VER_0147.num) {
			//add a target composite if missing
			md.occTargets = new OccTargetComp();
		} else if (d_version == MerlinIO.Version.VER_0147.num) {
			//targets were stored in the occLocations variable
			md.occTargets = md.occLocations;
			md.occLocations = null;
			md.occTargets.setName(new OccTargetComp().getName());
		}

		// viewProps is final, so a missing value is assigned through reflection; a reflection
		// failure is rethrown as an IOException carrying its message.
		if (md.viewProps == null) {
			try {
				theUtil.assignFinalField(md, MerlinData.class, "viewProps", new ViewProps());
			} catch (Exception e) {
				throw new IOException(e.getLocalizedMessage());
			}
		}

		if (d_version < MerlinIO.Version.VER_0132.num) {
			//add a scripts composite if missing
			md.customScripts = new ScriptGroup("");
		}

		if (d_version < MerlinIO.Version.VER_0152.num) {
			//add a blockage composite if missing
			md.blockages = new EgressBlockageComp();
		}

		// The root wraps md.attractors, which already exists here because files before VER_0146
		// got an empty group above.
		if (d_version < MerlinIO.Version.VER_0162.num) {
			md.attractorTemplates = new AttractorTemplateComp();
			md.attractorsRoot = new AttractorRootComp(md.attractors, md.attractorTemplates);
		}

		if (d_version < MerlinIO.Version.VER_0166.num) {
			md.animations = new AnimationDB(null);
		}

		if (d_version < MerlinIO.Version.VER_0167.num) {
			md.tags = new TagsComp();
		}

		if (d_version < MerlinIO.Version.VER_0172.num) {
			md.scenarios = new ScenarioRoot();
		}

		// A new MonteCarlo is built from the profile library's NO_CHANGE entry, so md.profiles
		// must already be loaded.
		if (d_version < MerlinIO.Version.VER_0176.num) {
			md.monteCarlo = new MonteCarlo(md.profiles.NO_CHANGE);
		}

		//-- check -------------------------------------------------------------------------------------------------

		if (d_version < MerlinIO.Version.VER_0007.num) {
			// Runs before the fix-ups below, so they see doors already made valid and invalid
			// stairs already removed.
			modified |= checkPre7DoorsAndStairs(md);
		}

		if (d_version < MerlinIO.Version.VER_0009.num) {
			// Depends on d_pre0009ConvertedDoors, which resolveObject filled while the root object
			// was read.
			correctPre0009LegacyRefs(md);
		}

		//-- fix-ups -----------------------------------------------------------------------------------------------

		if (d_version < MerlinIO.Version.VER_0014.num) {
			try {
				// floorSortOptions is final, hence the reflective assignment, with failures
				// rethrown as IOException as above.
				theUtil.assignFinalField(md, MerlinData.class, "floorSortOptions", new FloorSort());
			} catch (Exception e) {
				throw new IOException(e.getLocalizedMessage());
			}
		}

		if (d_version < MerlinIO.Version.VER_0016.num) {
			modified |= reorganizePre16Data(md);
		}

		if (d_version < MerlinIO.Version.VER_0017.num) {
			// The behavior root is replaced before createPre17Behaviors runs, so every behavior it
			// adds goes into this new root.
			md.behaviors = new BehaviorRoot();
			createPre17Behaviors(md);
		}

		if (d_version < MerlinIO.Version.VER_0020.num) {
			md.elevators = new ElevatorRoot();
		}

		if (d_version < MerlinIO.Version.VER_0023.num) {
			// The nominal load of each elevator is recomputed from the area of its discharge room
			// and the global size factor, and stored in unit 9 of the SIUS system.
			double globalSizeFactor = (Double) md.simParams.get(SimParams.ELEVATOR_SIZE_FACTOR);

			for (Elevator elev : md.elevators.getDeepMembers(Elevator.class)) {
				UnitDouble area = elev.getDischargeRoom().getArea();
				double nomLoad = Elevator.getNominalLoad(area, globalSizeFactor);
				elev.setNominalLoad(new UnitDouble(nomLoad, SIUS.unit(9)));
			}
		}

		if (d_version < MerlinIO.Version.VER_0025.num) {
			// Runs for both floors and elevators; see convertPre25Transparency.
			convertPre25Transparency(md);
		}

		if (d_version < MerlinIO.Version.VER_0026.num) {
			// Must come after createPre17Behaviors, which still reads the old initial-delay
			// profile property that this step removes.
			convertPre26Profiles(md);
		}

		if (d_version < MerlinIO.Version.VER_0029.num) {
			modified |= convertPre29SimParams(md);
		}

		if (d_version < MerlinIO.Version.VER_0032.num) {
			correctPre32Materials(md);
		}

		if (d_version < MerlinIO.Version.VER_0033.num) {
			// Every room of a pre-33 file is queued; cleanupRooms processes them after all other
			// steps.
			d_roomsNeedingCleanup.addAll(md.floors.getDeepMembers(EgressRoom.class));
		}

		if (d_version < MerlinIO.Version.VER_0100.num) {
			md.cameras = new CameraList(Intl.intl("Views"));
		}

		if (d_version < MerlinIO.Version.VER_0102.num) {
			modified |= fixPre102FacePlanes(md);
		}

		if (d_version < MerlinIO.Version.VER_0103.num) {
			modified |= fixPre103FaceOrients(md);
		}

		if (d_version < MerlinIO.Version.VER_0104.num) {
			modified |= decidePre104Defaults(md, decisionMaker);
		}

		if (d_version < MerlinIO.Version.VER_0110.num) {
			modified |= generatePre110Elements(md);
		}

		if (d_version < MerlinIO.Version.VER_0111.num) {
			modified |= reorganizePre111UV(md);
		}

		if (d_version < MerlinIO.Version.VER_0114.num) {
			modified |= generatePre114Elements(md);
		}

		if (d_version < MerlinIO.Version.VER_0116.num) {
			modified |= generatePre116Elements(md);
			modified |= fixOccProfileRefs(md);
		}

		if (d_version < MerlinIO.Version.VER_0123.num) {
			modified |= generatePre123Elements(md);
		}

		// Runs for every version and always reports no change, because it only adds overlap
		// warnings.
		modified |= warnPre112OverlappingRooms(md);

		if (d_version < MerlinIO.Version.VER_0119.num) {
			// Rewrites behaviors and occupant sources, so it must come after the steps that create
			// behaviors and source groups for older files.
			modified |= convertPre119AssistedEvac(md);
		}

		if (d_version < MerlinIO.Version.VER_0126.num) {
			modified |= fixPre126SelectionModel(md);
		}

		if (d_version < MerlinIO.Version.VER_0127.num) {
			modified |= fixPre127ElevatorDoors(md);
		}

		if (d_version < MerlinIO.Version.VER_0128.num) {
			modified |= fixPre128OccSources(md);
		}

		if (d_version < MerlinIO.Version.VER_0129.num) {
			modified |= fixPre129Selection(md);
		}

		if (d_version < MerlinIO.Version.VER_0130.num) {
			modified |= fixDoorsNullBoundary(md);
		}

		if (d_version < MerlinIO.Version.VER_0131.num) {
			modified |= fixOccProfileMinSqueezeFactor(md);
			fixOccProfileReduceGeomDiam(md);
		}

		if (d_version < MerlinIO.Version.VER_0134.num) {
			modified |= generateBehaviorColors(md);
		}

		if (d_version < MerlinIO.Version.VER_0139.num) {
			modified |= promptPre139SocialDistancing(md, decisionMaker);
		}

		if (d_version < MerlinIO.Version.VER_0145.num) {
			modified |= fixPre145ElevatorInitRoom(md);
		}

		if (d_version < MerlinIO.Version.VER_0146.num) {
			modified |= addPre146MissingTerminalActions(md);
		}

		if (d_version < MerlinIO.Version.VER_0150.num) {
			modified |= handlePre0150VelInSmoke(md);
		}

		if (d_version < MerlinIO.Version.VER_0152.num) {
			modified |= addPre0152Blockages(md);
		}

		if (d_version < MerlinIO.Version.VER_0153.num) {
			modified |= regeneratePre0153ResultsIds(md);
		}

		if (d_version < MerlinIO.Version.VER_0156.num) {
			modified |= convertSmvPathToRelative(md);
		}

		if (d_version < MerlinIO.Version.VER_0158.num) {
			modified |= warnPre0158CongestionCalculation(md);
		}

		if (d_version < MerlinIO.Version.VER_0168.num) {
			modified |= upgradePre168Tags(md);
		}

		if (d_version < MerlinIO.Version.VER_0169.num) {
			//must occur after 0168
			modified |= fixPre169InfiniteUrnZeroWeights(md);
		}

		if (d_version < MerlinIO.Version.VER_0170.num) {
			modified |= upgradePre170Tags(md);
		}

		if (d_version < MerlinIO.Version.VER_171.num) {
			modified |= convertPre171QueueFilters(md);
		}

		if(d_version == MerlinIO.Version.VER_0174.num) {
			// Applies only to files written exactly at VER_0174, not to older or newer ones.
			modified |= fixPhantomRefs(md);
		}

		//-------------------------------------------------------------------------------------------------------------

		modified |= cleanupRooms(md);

		checkForCustomScripts(md);

		checkForTours(md);

		// Checks each scenario's SMV data file link and may disable integration or point it at a
		// file found elsewhere.
		checkSmvFileLink(md);

		// Outside development builds, runtime visualization is always switched off, whatever the
		// file says.
		if (!MerlinApp.isDev()) {
			md.simParams.set(SimParams.SHOW_RUNTIME_VIS, false);
		}

		// Throws a RuntimeException when a stored value fits neither unit system; see
		// localizePersUnits.
		localizePersUnits(md);

		// Reported to the caller so a load that changed data can be told apart from an unchanged
		// one.
		md.modified = modified;
		return md;
	}

	private void addWarning(String warning, String actionTaken) {
		d_warnings.addWarning(new Warning(warning, actionTaken));
	}

	/**
	 * Loads the model into a temporary MerlinData and updates its topology so each queued room is
	 * cleaned against current connections. Reports a change only when cleanup returns a different
	 * Model instance. Returns false at once when no room is queued.
	 */
	private boolean cleanupRooms(MerlinData md) {
		if (d_roomsNeedingCleanup.isEmpty()) {
			return false;
		}

		MerlinData tempmd = new MerlinData(false);
		tempmd.loadFrom(md);
		tempmd.updateTopology();

		boolean modified = false;

		for (EgressRoom room : d_roomsNeedingCleanup) {
			Model m = room.cleanup(room.getModel());
			modified |= (m != room.getModel());
			room.setModel(m);
		}

		// Like the other temporary models here, this one is emptied afterwards by loading a blank
		// model into it.
		tempmd.loadFrom(new MerlinData(false));
		return modified;
	}

	/**
	 * Invalid door geometry is repaired in place; stairs with invalid geometry are deleted. All
	 * affected names are joined into one warning: invalid door D1 and stair S2 give "D1, S2".
	 * Returns true only when at least one object was invalid.
	 */
	private boolean checkPre7DoorsAndStairs(MerlinData md) {
		List<String> invalidObjs = new ArrayList<>();

		for (EgressDoor door : md.floors.getDeepMembers(EgressDoor.class)) {
			if (!door.getDoorGeom().isValid()) {
				door.makeGeomValid();
				invalidObjs.add(door.getName());
			}
		}

		List<EgressStair> stairsToDel = new ArrayList<>();

		// Stairs are only collected here and removed in the next loop, so the deep scan does not
		// walk composites that are changing.
		for (EgressStair stair : md.floors.getDeepMembers(EgressStair.class)) {
			if (!stair.getStairGeom().isValid()) {
				stairsToDel.add(stair);
				invalidObjs.add(stair.getName());
			}
		}

		for (EgressStair stair : stairsToDel) {
			Composite<?> parent = findParent(md.floors, stair);

			// A stair with no parent found under md.floors is left where it is, but its name still
			// appears in the warning.
			if (parent != null) {
				parent.remove(stair);
			}
		}

		if (!invalidObjs.isEmpty()) {
			String invalidObjsStr = "";

			for (int m = 0; m < invalidObjs.size(); m++) {
				if (m > 0) {
					invalidObjsStr += ", ";
				}

				invalidObjsStr += invalidObjs.get(m);
			}

			String message = String.format(
					Intl.intl("Some objects had invalid geometry: %s"), invalidObjsStr);
			String action = Intl.intl("These objects may have been deleted.  Please check.");
			d_warnings.addWarning(new Warning(message, action));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Depth-first search for the first group that directly contains the stair; returns null when
	 * none does.
	 */
	private Composite<?> findParent(Composite<?> group, EgressStair stair) {
		if (group.contains(stair)) {
			return group;
		}

		Collection<Composite> childGroups = group.getMembers(Composite.class);

		for (Composite<?> childGroup : childGroups) {
			Composite<?> parent = findParent(childGroup, stair);

			if (parent != null) {
				return parent;
			}
		}

		return null;
	}

	/**
	 * Agents from pre-0009 files hold an old exit object. When it is an old door, the door it was
	 * converted to is looked up and stored as that agent's single exit for createPre17Behaviors.
	 * Other exit objects are cleared and dropped, and those agents later get the empty exit set.
	 */
	private void correctPre0009LegacyRefs(MerlinData md) {
		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			// Convert legacy agent exit references to new exit references
			Object exit = agent.getAndClearPre9ExitObj();

			if (exit instanceof merlin.legacy.v0009.EgressDoor) {
				EgressDoor cdoor = d_pre0009ConvertedDoors.get(exit);
				// Every old door that reached an agent should have passed through resolveObject,
				// which recorded its conversion.
				assert cdoor != null;
				d_pre17AgentExitMap.put(agent, Collections.singleton(cdoor));
			}
		}
	}

	/**
	 * Moves raster images into a new image group at the front of sceneGeom. Moves imported
	 * geometry found deeper than a floor into copies of its group path under sceneGeom. Then
	 * deletes groups the moves emptied. Returns true with one warning when anything moved.
	 */
	private boolean reorganizePre16Data(MerlinData md) {
		// Taken before any move, so groups that were already empty, and every top-level floor,
		// survive delEmptyGroups.
		Set<Composite<? extends ICompElement>> nonDelGroups = findEmptyGroups(md.floors);
		nonDelGroups.addAll(md.floors.getMembers(Floor.class));

		// Parent and path lookups use this snapshot from before the moves, not the changing tree.
		MerlinHierarchy hierarchy = constructHierarchy(md.floors);

		List<RasterImage> moveImages = new ArrayList<>(md.floors.getDeepMembers(RasterImage.class));

		if (!moveImages.isEmpty()) {
			ImageGroup ig = new ImageGroup();
			md.sceneGeom.insert(Arrays.asList(ig), 0);

			for (RasterImage image : moveImages) {
				Composite<?> parent = (Composite<?>) hierarchy.getParent(image);
				parent.remove(image);
				ig.add(image);
			}
		}

		Map<Composite<?>, Composite<?>> groupMap = new IdentityHashMap<>();

		List<ImportedGeom> moveGeom = new ArrayList<>(md.floors.getDeepMembers(ImportedGeom.class));

		for (ImportedGeom geom : moveGeom) {
			// A path runs from md.floors to the geometry itself. For [floors, Floor1, A, B, geom],
			// relpath is [A, B], so geom ends up in sceneGeom/A/B and is removed from B. Geometry
			// directly in Floor1 has an empty relpath and goes straight into sceneGeom; a path of
			// two or fewer entries is skipped.
			Object[] path = hierarchy.getPath(geom);

			if (path.length <= 2) {
				continue;
			}

			assert path[0] == md.floors && (path[1] instanceof Floor);
			Object[] relpath = Arrays.copyOfRange(path, 2, path.length - 1);
			Composite<?> moveGroup = copyGroups(relpath, md.sceneGeom, groupMap);
			((Composite<?>) path[path.length - 2]).remove(geom);
			moveGroup.add(geom);
		}

		delEmptyGroups(md.floors, nonDelGroups);

		if (!moveImages.isEmpty() || !moveGeom.isEmpty()) {
			d_warnings.addWarning(new Warning(
					Intl.intl("All imported data is now stored in the \"Imported Geometry\" group."),
					Intl.intl("Imported data and background images have been moved.")));
			return true;
		}

		return false;
	}

	/**
	 * Walks the group path, making a same-named GeomComposite for each group under the previous
	 * copy. groupMap reuses copies, so geometry from the same source group lands in the same new
	 * group.
	 */
	private static Composite<?> copyGroups(Object[] groups, Composite<?> target,
										   Map<Composite<?>, Composite<?>> groupMap) {
		for (Object group : groups) {
			Composite<?> comp = (Composite<?>) group;
			Composite<?> newGroup = groupMap.get(comp);

			if (newGroup == null) {
				newGroup = new GeomComposite(comp.getName());
				groupMap.put(comp, newGroup);
				target.add(newGroup);
			}

			target = newGroup;
		}

		return target;
	}

	/**
	 * Records every parent-child link under root, so later code can find an object's parent and
	 * full path without searching.
	 */
	private static MerlinHierarchy constructHierarchy(Composite<?> root) {
		MerlinHierarchy hierarchy = new MerlinHierarchy();
		constructHierarchy(root, hierarchy);
		return hierarchy;
	}

	private static void constructHierarchy(Composite<? extends ICompElement> root,
										   MerlinHierarchy hierarchy) {
		hierarchy.addAllToHierarchy(root, root.getMembers());

		for (Composite<? extends ICompElement> obj : root.getMembers(Composite.class)) {
			constructHierarchy(obj, hierarchy);
		}
	}

	/**
	 * Visits children before deciding on a group, so a group whose children were all deleted is
	 * empty by the time its parent checks it, and it goes in the same pass. Removals wait until
	 * iteration ends.
	 */
	private static void delEmptyGroups(Composite<? extends ICompElement> group,
									   Set<Composite<? extends ICompElement>> nonDelGroups) {
		List<Composite<?>> delGroups = new ArrayList<>();

		for (Composite<?> childGroup : group.getMembers(Composite.class)) {
			delEmptyGroups(childGroup, nonDelGroups);

			if (childGroup.isEmpty() && !nonDelGroups.contains(childGroup)) {
				delGroups.add(childGroup);
			}
		}

		for (Composite<?> delGroup : delGroups) {
			group.remove(delGroup);
		}
	}

	/**
	 * Insertion-ordered identity set of every group under root, at any depth, that has no members.
	 */
	private static Set<Composite<? extends ICompElement>> findEmptyGroups(
			Composite<? extends ICompElement> root) {
		Set<Composite<? extends ICompElement>> empty = new LinkedIdentityHashSet<>();

		for (Composite<? extends ICompElement> group : root.getDeepMembers(Composite.class)) {
			if (group.isEmpty()) {
				empty.add(group);
			}
		}

		return empty;
	}

	/**
	 * Gives each agent a behavior that goes to its old exits after its old initial delay. One
	 * Behavior is made per distinct pair of exit set and delay, and agents with the same pair
	 * share it.
	 */
	private void createPre17Behaviors(MerlinData md) {
		//keep existing exit settings from previous behaviors (or before behaviors existed)

		if (d_version >= MerlinIO.Version.VER_0009.num) {
			// From VER_0009 on, exits are stored on the agents themselves; for older files
			// correctPre0009LegacyRefs has already filled the map.
			for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
				Set<EgressDoor> exits = agent.getAndClearPre17Exits();
				d_pre17AgentExitMap.put(agent, exits);
			}
		}

		Map<BehaviorKey, Behavior> map = new HashMap<>();

		for (Behavior behavior : md.behaviors.getDeepMembers(Behavior.class)) {
			Set<EgressDoor> exits = Collections.emptySet();

			// Only the exits of the last GotoExits action of a behavior count for its key.
			for (GotoExits ge : behavior.flatten(GotoExits.class)) {
				exits = ge.get(GotoExits.PROP_EXITS);
			}

			BehaviorKey bk = new BehaviorKey(exits, behavior.getInitialDelay());
			// With two behaviors sharing a key, the first one found is the one reused.
			map.putIfAbsent(bk, behavior);
		}

		// Fixed seed, so the colors given to generated behaviors are the same on every load.
		Random crand = new Random(2851616818L);

		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			Set<EgressDoor> exits = d_pre17AgentExitMap.get(agent);

			if (exits == null) {
				exits = Collections.emptySet();
			}

			// The delay comes from the profile's old initial-delay property, read before
			// convertPre26Profiles removes it.
			ICurve iniDelay = agent.getProfile().getProperty(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
			BehaviorKey bk = new BehaviorKey(exits, (IDistributedVal) iniDelay);
			Behavior behavior = map.get(bk);

			if (behavior == null) {
				String name;

				// No exits gives "Goto Any Exit", one exit named "Exit A" gives "Goto Exit A", and
				// several give "Goto Exits", all passed through Intl.
				if (exits.isEmpty()) {
					name = Intl.intl("Goto Any Exit");
				} else if (exits.size() == 1) {
					name = String.format(Intl.intl("Goto %s"), exits.iterator().next().getName());
				} else {
					name = Intl.intl("Goto Exits");
				}

				behavior = new Behavior(name, (IDistributedVal) iniDelay, new GotoExits(exits));
				behavior.setColor(MerlinUtil.newRandomOccColor(crand));
				map.put(bk, behavior);
				md.behaviors.add(behavior);
			}

			agent.setBehavior(behavior);
		}
	}

	/**
	 * Moves the alpha of each floor and elevator component's color into its opacity and keeps the
	 * opaque color from ColorPool: color (1, 0, 0, 0.5) becomes (1, 0, 0) with opacity 0.5. A null
	 * color leaves the color alone and sets opacity 1.
	 */
	private void convertPre25Transparency(MerlinData md) {
		Composite<?>[] groups = { md.floors, md.elevators };

		for (Composite<? extends IMerlinObj> group : groups) {
			// One buffer per group, overwritten by getComponents for each component.
			float[] comps = new float[4];

			for (IEgressComp comp : group.getDeepMembers(IEgressComp.class)) {
				Color c = comp.getColor();
				float alpha = 1.0f;

				if (c != null) {
					c.getComponents(comps);
					alpha = comps[3];
					comp.setColor(ColorPool.get(new Color(comps[0], comps[1], comps[2])));
				}

				comp.setOpacity(alpha);
			}
		}
	}

	/**
	 * Drops the old initial-delay property from all profiles, then re-links agent profiles. A
	 * profile that belongs to the library is wrapped in a new OccProfile built from it. Any other
	 * profile is cloned and parented to the closest library profile. Its name and description are
	 * dropped, and its distributed values are fixed to this agent's samples.
	 */
	private void convertPre26Profiles(MerlinData md) {
		for (OccProfile prof : md.profiles.getDeepMembers(OccProfile.class)) {
			prof.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
		}

		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			OccProfile profile = agent.getProfile();
			profile.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
		}

		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			OccProfile profile = agent.getProfile();
			// Agent profiles in files this old have no parent yet; this step is the one that sets
			// it.
			assert profile.getProfParent() == null;

			if (md.profiles.containsDeep(profile)) {
				agent.setProfile(new OccProfile(profile));
			} else {
				profile = profile.clone();
				OccProfile bestMatch = getBestPre26ProfileMatch(md, agent, profile);
				profile.setProfParent(bestMatch);

				for (IPropertySet.Prop<?> prop : PRE26_NONCUSTOM_PROFILE_PROPS) {
					profile.remove(prop);
				}

				for (ProfileProps.Prop<?, ?> prop : PRE26_CUSTOM_PROFILE_PROPS) {
					Object val = profile.getProperty(prop);

					// Only distributed properties are turned into the agent's sampled value; other
					// properties keep the value they had on the cloned profile.
					if (prop instanceof IProfilePropDist dprop) {
						val = profile.toOccValue((IProfilePropDist) dprop, agent.getProfileSeed(),
								agent.getOrientSeed());
						profile.setProperty((ProfileProps.Prop<?, Object>) prop, dprop.toProfileValue(val));
					}
				}

				agent.setProfile(profile);
			}
		}
	}

	/**
	 * Properties that were set per agent in old files and are compared when picking a parent
	 * profile.
	 */
	private static final ProfileProps.Prop<?, ?>[] PRE26_CUSTOM_PROFILE_PROPS = {
		OccProfile.PROP_COLOR, OccProfile.PROP_DIAMETER, OccProfile.PROP_MAXVEL, OccProfile.PROP_OCCMODEL };
	/**
	 * Properties removed from a cloned agent profile so it takes them from its new parent.
	 */
	private static final IPropertySet.Prop<?>[] PRE26_NONCUSTOM_PROFILE_PROPS = {
		OccProfile.PROP_NAME, OccProfile.PROP_DESC };

	/**
	 * With a single library profile it is chosen outright. Otherwise the profile matching the most
	 * properties in PRE26_CUSTOM_PROFILE_PROPS wins, and on a tie the earliest in iteration order
	 * wins because the test is strictly greater. Starting at -1 means the first profile is taken
	 * even with no match. An empty library gives null.
	 */
	private static OccProfile getBestPre26ProfileMatch(MerlinData md, EgressAgent agent,
			OccProfile agentProf) {
		Collection<OccProfile> available = md.profiles.getDeepMembers(OccProfile.class);

		if (available.size() == 1) {
			return available.iterator().next();
		}

		int mostMatches = -1;
		OccProfile bestMatch = null;

		for (OccProfile base : md.profiles.getDeepMembers(OccProfile.class)) {
			int numMatches = 0;

			for (ProfileProps.Prop<?, ?> prop : PRE26_CUSTOM_PROFILE_PROPS) {
				if (isMatch(agent, agentProf, base, prop)) {
					numMatches++;
				}
			}

			if (numMatches > mostMatches) {
				mostMatches = numMatches;
				bestMatch = base;
			}
		}

		return bestMatch;
	}

	/**
	 * Two values match when they are equal, or when both are distributed and sample to the same
	 * value with this agent's profile and orientation seeds. A constant 0.5 diameter matches a
	 * distribution that gives 0.5 for these seeds.
	 */
	private static boolean isMatch(EgressAgent agent, OccProfile agentProf, OccProfile baseProf,
								   ProfileProps.Prop<?, ?> prop) {
		Object agentVal = agentProf.getProperty(prop);
		Object baseVal = baseProf.getProperty(prop);

		if (agentVal.equals(baseVal)) {
			return true;
		}

		if (prop instanceof IProfilePropDist dprop) {
			assert baseVal instanceof IDistributedVal<?>;
			Object v1 = agentProf.toOccValue((IProfilePropDist) dprop, agent.getProfileSeed(),
					agent.getOrientSeed());
			Object v2 = baseProf.toOccValue((IProfilePropDist) dprop, agent.getProfileSeed(),
					agent.getOrientSeed());
			if (v1.equals(v2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets specific flow steering to 1.32 in unit 12 of the SIUS system. In steering mode it turns
	 * off door queues and forces inertia on. In the other mode, with collisions on, it switches to
	 * steering with inertia. Returns true only when a warning is added.
	 */
	private boolean convertPre29SimParams(MerlinData md) {
		SimParams sp = md.simParams;

		sp.set(SimParams.SPECIFIC_FLOW_STEERING, SIUS.newud(1.32, 12));

		if ((Boolean) sp.get(SimParams.REACTIVE_STEERING)) {
			sp.set(SimParams.USE_DOOR_QUEUES, false);

			// Inertia is forced on only when it was off; that case alone warns and counts as a
			// change.
			if (!((Boolean) sp.get(SimParams.INERTIA))) {
				sp.set(SimParams.INERTIA, true);
				addWarning(Intl.intl("[Sim Params->Behavior] Steering mode no longer allows inertia to be turned off."),
						Intl.intl("Inertia is turned on."));
				return true;
			}
		} else if ((Boolean) sp.get(SimParams.HANDLE_COLLISIONS)) {
			addWarning(Intl.intl("[Sim Params->Behavior] Collisions are no longer supported in SFPE mode."),
					Intl.intl("Switched to Steering mode with imposed SFPE maximum door flowrates."));
			sp.set(SimParams.REACTIVE_STEERING, true);
			sp.set(SimParams.INERTIA, true);
			return true;
		}

		return false;
	}

	/**
	 * Swaps DefMaterial attributes on imported geometry for the Material objects that held them,
	 * then turns each such Material's attributes into the current type. The map is keyed by the
	 * old attribute objects, which are only replaced in the final loop, so the lookups in between
	 * still find them.
	 */
	private void correctPre32Materials(MerlinData md) {
		Map<IMaterial, Material> matMap = new LinkedIdentityHashMap<>();

		for (Material mat : md.materials.flatten(Material.class)) {
			if (mat.getAttributes() instanceof DefMaterial) {
				matMap.put((DefMaterial) mat.getAttributes(), mat);
			}
		}

		for (ImportedGeom ig : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
			// The prim count for argument 7 is the same figure resolveObject compares when it
			// fixes meshes.
			int numPrims = ig.getGeom().getNumPrims(7);
			PropsBuilder pbuilder = new PropsBuilder();

			IPropsSrc props = ig.getDisplayProps();

			// Steps through runs of primitives that share properties: getUniformCount gives the
			// run length from offset. With props A on prims 0 to 3 and B on 4 to 9, the loop runs
			// twice, at offsets 0 and 4, and stops at 10.
			for (int offset = 0; offset < numPrims; ) {
				IPrimProps pprops = props.get(offset);

				if (pprops.getMaterial() != null) {
					IMaterial mat = pprops.getMaterial();
					assert (mat instanceof DefMaterial);
					// The assertions expect every material on imported geometry to be a
					// DefMaterial that some Material in the database holds.
					mat = matMap.get(mat);
					assert mat != null;
					pprops = pprops.setMaterial(mat);
				}

				int ucount = props.getUniformCount(offset, numPrims - offset);
				pbuilder.add(pprops, ucount);
				offset += ucount;
			}

			ig.setDisplayProps(pbuilder.finalizeProps());
		}

		for (Material mat : matMap.values()) {
			IMatAttrs attrs = mat.getAttributes();
			attrs = ((DefMaterial) attrs).toMatAttrs();
			mat.setAttributes(attrs);
		}
	}

	/**
	 * Recomputes the plane of every face in each room. Planes within 1e-9 of the old one keep the
	 * old instance; others are logged. A room that changed and also needs its face orientation
	 * fixed gets its model set again and one warning.
	 */
	private boolean fixPre102FacePlanes(MerlinData md) {
		boolean fixedAny = false;

		for (EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			Model model = room.getModel();
			boolean modified = false;

			for (Face face : model.getFaces()) {
				Plane3d oldPlane = face.plane;
				face.calcPlane();

				// Keeping the old object where the difference is below tolerance leaves faces that
				// were already correct exactly as stored.
				if (oldPlane.epsilonEquals(face.plane, 1e-9)) {
					face.plane = oldPlane;
				} else {
					modified = true;
					LOGGER.log(Level.WARNING,
							String.format("Corrected face: room=%s, oldPlane=%s, newPlane=%s%n", room.getName(),
									oldPlane, face.plane));
				}
			}

			if (modified && RoomUtil.ensureProperFaceOrient(model)) {
				room.setModel(model);
				String msg = String.format(Intl.intl(
						"Room \"%s\" contained inconsistent geometry that may have caused occupants to be omitted from the simulation."),
						room.getName());
				String fix = Intl.intl("Fixed the room's geometry.");
				d_warnings.addWarning(new Warning(msg, fix));
				fixedAny = true;
			}
		}

		return fixedAny;
	}

	/**
	 * Fixes face orientation in every room, whatever its planes, and warns for each room whose
	 * orientation changed.
	 */
	private boolean fixPre103FaceOrients(MerlinData md) {
		boolean fixedAny = false;

		for (EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			Model model = room.getModel();

			if (RoomUtil.ensureProperFaceOrient(model)) {
				room.setModel(model);
				String msg = String.format(Intl.intl(
						"Room \"%s\" contained inconsistent geometry that may have prevented occupants from moving through one-way doors properly."),
						room.getName());
				String fix = Intl.intl("Fixed the room's geometry.");
				d_warnings.addWarning(new Warning(msg, fix));
				fixedAny = true;
			}
		}

		return fixedAny;
	}

	/**
	 * Each stored value is converted into both the SIUS and EnglishUS unit with the given index.
	 * Whichever conversion leaves the number unchanged shows the unit the value is already in, and
	 * that form is stored. English is tested first, so when both leave it unchanged the English
	 * form wins. When neither does, a RuntimeException names the parameter.
	 */
	private void localizePersUnits(MerlinData md) {
		QuadConsumer<String, Integer, Supplier<UnitDouble>, Consumer<UnitDouble>>
				fix = (name, unit, getter, setter) -> {

					UnitDouble old = getter.get();
					UnitDouble si = old.convert(SIUS.unit(unit));
					UnitDouble en = old.convert(EnglishUS.unit(unit));

					if (old.getValueNoUnit() == en.getValueNoUnit()) { //1st check to avoid rounding error
						setter.accept(en);
					} else if (old.getValueNoUnit() == si.getValueNoUnit()) {
						setter.accept(si);
					} else {
						throw new RuntimeException(String.format("Unable to localize %s: %s", name, old.getUnit().toString()));
					}
				};

		fix.accept("simParams.specificFlowSteering", 12,
				() -> md.simParams.get(SimParams.SPECIFIC_FLOW_STEERING), u -> md.simParams.set(SimParams.SPECIFIC_FLOW_STEERING, u));
		fix.accept("simParams.densityMax", 3,
				() -> md.simParams.get(SimParams.DENSITY_MAX), u -> md.simParams.set(SimParams.DENSITY_MAX, u));

	}

	/**
	 * For each library profile and each of three old defaults, a property qualifies when it is not
	 * set locally or equals the old default. Qualifying properties either lose their local value,
	 * so the current default applies, or get the old default pinned locally. Only removals count
	 * as changes.
	 */
	private boolean decidePre104Defaults(MerlinData md, DecisionMaker decisions) {
		Map<IPropertySet.Prop<?>, Object> oldDefaults = new LinkedIdentityHashMap<>();
		// Old defaults: comfort-distance spacing of 1 foot, boundary layer of 0 m, and a
		// fundamental function equal to 1 at both 0 and 1 in unit 3 of the SIUS system.
		oldDefaults.put(OccProfile.PROP_SPACING, new OccProfile.Spacing(OccProfile.SpacingType.COMFORT_DIST,
				new ConstantCurve(new UnitDouble(1.0, NonSI.FOOT))));
		oldDefaults.put(OccProfile.PROP_BOUNDARY_LAYER, new ConstantCurve(new UnitDouble(0.0, SI.METER)));
		oldDefaults.put(OccProfile.PROP_FUNDAMENTAL,
				new PiecewiseFunction1d(new PiecewiseFunction1d.Entry(SIUS.newud(0, 3), new UnitDouble(1, Unit.ONE)),
						new PiecewiseFunction1d.Entry(SIUS.newud(1, 3), new UnitDouble(1, Unit.ONE))));

		Boolean useNewDefault = null;
		boolean modified = false;

		for (OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			for (Map.Entry<IPropertySet.Prop<?>, Object> entry : oldDefaults.entrySet()) {
				IPropertySet.Prop<?> key = entry.getKey();
				Object oldDefault = entry.getValue();

				if (!profile.isDefinedLocally(key) || Objects.equals(profile.getProperty(key), oldDefault)) {
					// The decision maker is asked at most once, and only if some profile
					// qualifies; the answer is reused for every other profile and property.
					if (useNewDefault == null) {
						useNewDefault = decisions.pre104UseNewDefaults.getAsBoolean();
					}

					if (useNewDefault) {
						profile.remove(key);
						modified = true;
					} else {
						profile.setProperty((IPropertySet.Prop<Object>) key, oldDefault);
					}
				}
			}
		}

		return modified;
	}

	/**
	 * Generates crease elements for each imported geometry from its facets and orientation. Leaf
	 * nodes with their own geometry share results through a map keyed by that geometry. Other
	 * nodes are flattened first, and since flattening makes new objects, their results are not
	 * cached. Returns false when there is no imported geometry.
	 */
	private boolean generatePre110Elements(MerlinData md) {
		Collection<ImportedGeom> importedGeom = md.sceneGeom.flatten(ImportedGeom.class);

		if (importedGeom.isEmpty()) {
			return false;
		}

		LOGGER.log(Level.FINE, "Generating creases for imported geometry...");
		theTimer timer = new theTimer();

		boolean modified = false;
		Map<IGeom, IElemSource<Boolean>> creases = new LinkedHashMap<>();

		for (ImportedGeom ig : importedGeom) {
			//do vast majority on dominant geom
			//use fast map for lookup
			//flatten only when needed because flatten creates new geometry objects

			IGeomNode node = ig.getGeom();
			IElemSource<Boolean> creaseSrc;

			if (node.getLocalGeom() != EmptyGeom.INSTANCE && node.isLeaf()) {
				creaseSrc = creases.computeIfAbsent(node.getLocalGeom(),
						g -> Elements.generateCreasesFromFacets(g,
								node.getLocalElements().get(Elements.ORIENT)));
			} else {
				// Flattened with argument 2, and creases come from the flattened copy; the
				// original node is the one that gets updated.
				IGeomNode fnode = node.flatten(2);
				creaseSrc = Elements.generateCreasesFromFacets(fnode.getLocalGeom(),
						fnode.getLocalElements().get(Elements.ORIENT));
			}

			// When generation returns the ALL_CREASE constant the node is left untouched;
			// otherwise its CREASE elements are replaced and a change is recorded if a new node
			// comes back.
			if (creaseSrc != Elements.ALL_CREASE) {
				IGeomNode newNode = node.applyElements(Elements.CREASE,
						(pix, oldCrease) -> creaseSrc.getPrimSource(pix));

				modified |= (newNode != node);
				ig.setGeom(newNode);
			}
		}

		LOGGER.log(Level.FINE, String.format("Creases complete (%g s)%n", timer.curr()));

		return modified;
	}

	/**
	 * Files before VER_0114 get empty vehicle-shape and assisted-evacuation-team groups; always
	 * reported as a change.
	 */
	private boolean generatePre114Elements(MerlinData md) {
		md.vehicleShapes = new VehicleShapeComp();
		md.assistedEvacTeams = new AssistedEvacTeamComp();
		return true;
	}

	private boolean generatePre116Elements(MerlinData md) {
		md.occSources = new OccSourceObj.OccSourceComp();
		return true;
	}

	private boolean generatePre123Elements(MerlinData md) {
		md.occGroups = new OccGroupObj.OccGroupComp();
		md.occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
		return true;
	}

	/**
	 * Disabled elevator doors are enabled only while a temporary copy of the model updates its
	 * topology, so those doors take part in it; they are then disabled again. Returns true when
	 * there was any disabled door.
	 */
	private boolean fixPre127ElevatorDoors(MerlinData md) {
		MerlinData tempmd = new MerlinData(false);
		tempmd.loadFrom(md);

		List<ElevatorDoor> disabledDoors = new ArrayList<>(tempmd.elevators.flatten(ElevatorDoor.class, d -> !d.isEnabled()));

		if (!disabledDoors.isEmpty()) {
			for (ElevatorDoor elevatorDoor : disabledDoors) {
				elevatorDoor.setEnabled(true);
			}

			tempmd.updateTopology();

			for (ElevatorDoor elevatorDoor : disabledDoors) {
				elevatorDoor.setEnabled(false);
			}
		}

		//force existing elevators to initialize constraints correctly
		tempmd.loadFrom(new MerlinData(false));

		return !disabledDoors.isEmpty();
	}

	/**
	 * Folds each source's group proportion into its group-template distribution. At 25% with
	 * templates {A:1, B:3}, the weights become {A:0.25, B:0.75, NO_GROUP_TYPE:0.75} and the
	 * proportion is set to 0. At a proportion of 1e-6 or below, the distribution becomes
	 * NO_GROUP_TYPE alone. Always reports a change.
	 */
	private boolean fixPre128OccSources(MerlinData md) {
		// Makes sure NO_GROUP_TYPE exists before it is used as a distribution key below.
		md.occGroupTypes.initNoGroupType();

		for (OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
			// The percentage is turned into a fraction: 25% gives 0.25.
			double groupProportion = 0.01 * source.get(OccSourceObj.PROP_GROUP_PROPORTION).get(NonSI.PERCENT);

			if (theUtil.gt0(groupProportion, 1e-6)) {
				Map<OccGroupTypeObj, Double> groupTemplates = source.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights();
				Map<OccGroupTypeObj, Double> newGroupTemplates = new IdentityHashMap<>(groupTemplates.size());
				groupTemplates.forEach((k, v) -> newGroupTemplates.put(k, v * groupProportion));
				newGroupTemplates.put(md.occGroupTypes.NO_GROUP_TYPE, 1.0 - groupProportion);

				source.set(OccSourceObj.PROP_GROUP_PROPORTION, new UnitDouble(0.0, NonSI.PERCENT));
				source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(newGroupTemplates));
			} else {
				source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST,
						UrnUtil.newUrn(Collections.singletonMap(md.occGroupTypes.NO_GROUP_TYPE, 1.0)));
			}
		}

		return true;
	}

	/**
	 * Deselects every selected object not found at any depth in one of the model's top-level
	 * composite children; returns true if any was deselected.
	 */
	private boolean fixPre129Selection(MerlinData md) {
		IFilteredCollection<ICompElement> selectedObjs = md.selection.flatten(ICompElement.class);
		Collection<? extends IMerlinObj> composites = md.getChildren();
		Set<ICompElement> toDeselect = new HashSet<>();

		for (ICompElement obj : selectedObjs) {
			boolean exists = false;

			for (IMerlinObj composite : composites) {
				if (composite instanceof Composite && ((Composite<?>) composite).containsDeep(obj)) {
					exists = true;
					break;
				}
			}

			if (!exists) {
				toDeselect.add(obj);
			}
		}

		md.selection.deselectAll(toDeselect);
		return !toDeselect.isEmpty();
	}

	/**
	 * Each door with a null boundary gets a zero-length boundary made of two copies of its first
	 * edge's midpoint. The door geometry is rebuilt with every other field kept, and a warning is
	 * added for each such door.
	 */
	private boolean fixDoorsNullBoundary(MerlinData md) {
		boolean modified = false;

		for (EgressDoor door : md.floors.flatten(EgressDoor.class)) {
			Point3d[] bounds = door.getBoundary();

			if (bounds == null) {
				Point3d p = door.getEdge1().getMidpoint();
				bounds = new Point3d[] { new Point3d(p), new Point3d(p) };

				EgressDoor.DoorGeom geom = door.getDoorGeom();
				door.setGeom(new EgressDoor.DoorGeom(geom.d_room1, geom.d_room2, geom.d_attachedEdge1, geom.d_attachedEdge2, bounds,
						geom.d_dirVec, geom.d_allowManip), true);

				addWarning(
						String.format(Intl.intl("Door \"%s\" has invalid boundary."), door.getName()),
						Intl.intl("Boundary was collapsed to the middle of the door."));
				modified = true;
			}
		}

		return modified;
	}

	/**
	 * Where the min squeeze factor is set locally, its average is stored in the constant property.
	 * Only library profiles whose factor was not a ConstantCurve get a warning and count as a
	 * change; agent profiles are converted without either.
	 */
	private boolean fixOccProfileMinSqueezeFactor(MerlinData md) {
		boolean modified = false;

		for (OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			if (!prof.isDefinedLocally(OccProfile.PROP_MIN_SQUEEZE_FACTOR)) {
				continue;
			}

			ICurve redFactor = prof.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR);
			prof.setProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, redFactor.getAvg().get(Unit.ONE));

			if (!(redFactor instanceof ConstantCurve)) {
				addWarning(String.format(
						Intl.intl("Profile \"%s\" has distributed reduction factor, which is no longer supported."), prof.getName()),
						Intl.intl("Reduction factor was set to the average of the distribution."));
				modified = true;
			}
		}

		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			OccProfile prof = agent.getProfile();

			if (!prof.isDefinedLocally(OccProfile.PROP_MIN_SQUEEZE_FACTOR)) {
				continue;
			}

			ICurve redFactor = prof.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR);
			prof.setProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, redFactor.getAvg().get(Unit.ONE));
		}

		return modified;
	}

	/**
	 * Recolors every behavior in flatten order from a fixed-seed generator, so the colors repeat
	 * on every load; always reports a change.
	 */
	private boolean generateBehaviorColors(MerlinData md) {
		Random crand = new Random(10492479479715L);

		for (Behavior behavior : md.behaviors.flatten(Behavior.class)) {
			behavior.setColor(MerlinUtil.newRandomOccColor(crand));
		}

		return true;
	}

	/**
	 * Profiles whose shape type is not POLYGON have their geometry diameter set to null.
	 */
	private void fixOccProfileReduceGeomDiam(MerlinData md) {
		for (OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			if (!prof.getProperty(OccProfile.PROP_SHAPE).type.equals(VehicleShape.ShapeType.POLYGON)) {
				prof.setProperty(OccProfile.PROP_GEOM_DIAMETER, null);
			}
		}
	}

	/**
	 * Because modified starts as true, this returns true whenever the model has any imported
	 * geometry. elMap is keyed by identity, so element sets shared by several nodes are converted
	 * once and the converted set is shared as well.
	 */
	private boolean reorganizePre111UV(MerlinData md) {
		boolean modified = true;
		Collection<ImportedGeom> importedGeom = md.sceneGeom.flatten(ImportedGeom.class);

		if (importedGeom.isEmpty()) {
			return false;
		}

		Map<IPropertySet, IPropertySet> elMap = new IdentityHashMap<>();

		for (ImportedGeom ig : importedGeom) {
			IGeomNode node = ig.getGeom();
			IGeomNode newNode = fixPre111NodeUV(node, elMap);

			modified |= (newNode != node);
			ig.setGeom(newNode);
		}

		return modified;
	}

	/**
	 * Returns the node itself only when fixLegacy left its elements unchanged and it has no
	 * children; otherwise a new node is built with the same transform and geometry. The child list
	 * is copied only when the first child changes, and ix tracks each child's position in that
	 * copy.
	 */
	private static IGeomNode fixPre111NodeUV(IGeomNode node, Map<IPropertySet, IPropertySet> elMap) {
		IPropertySet elements = node.getLocalElements();
		IPropertySet newElements = elMap.computeIfAbsent(elements, e -> Elements.fixLegacy(e));

		if (elements == newElements && node.getChildren().isEmpty()) {
			return node;
		}

		elements = newElements;

		Collection<? extends IGeomNode> children = node.getChildren();
		List<IGeomNode> newChildren = null;
		int ix = 0;

		for (IGeomNode child : children) {
			IGeomNode newChild = fixPre111NodeUV(child, elMap);

			if (newChild != child) {
				if (newChildren == null) {
					newChildren = new ArrayList<>(node.getChildren());
				}

				newChildren.set(ix, newChild);
			}

			ix++;
		}

		if (newChildren != null) {
			children = newChildren;
		}

		return GeomNodeUtil.newNode(node.getLocalTransform(), node.getLocalGeom(), elements, children);
	}

	/**
	 * Hash key for createPre17Behaviors that compares the exit set and the delay by value, so
	 * agents and behaviors with equal exits and delay find each other.
	 */
	private static class BehaviorKey {
		public final Set<EgressDoor>			exits;
		public final IDistributedVal<UnitDouble>	delay;

		public BehaviorKey(Set<EgressDoor> exits, IDistributedVal<UnitDouble> delay) {
			this.exits = exits;
			this.delay = delay;
		}

		@Override
		public int hashCode() {
			// Built from the same two fields that equals compares, so equal keys always have equal
			// hashes.
			return 2244410 + exits.hashCode() + delay.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof BehaviorKey)) {
				return false;
			} else {
				BehaviorKey bk = (BehaviorKey) obj;
				return this.exits.equals(bk.exits) && this.delay.equals(bk.delay);
			}
		}
	}

	/**
	 * Runs for every file version. On a temporary copy of the model, and inside
	 * d_runValidationTask, it looks for each room's subtraction candidates. For each pair it
	 * records the bounding box of the faces the two rooms share, then adds one warning per pair
	 * with escaped names and the box corners.
	 */
	private boolean warnPre112OverlappingRooms(MerlinData md) {
		MerlinData tempmd = new MerlinData(false, false);
		tempmd.loadFrom(md);

		TaskProgress progress = new TaskProgress();
		progress.setMessage(Intl.intl("Checking for errors..."));

		Map<UnorderedPair<EgressRoom, EgressRoom>, AABox> conflicts = new LinkedHashMap<>();

		d_runValidationTask.accept(progress, () -> {
			Collection<EgressRoom> rooms = tempmd.floors.getDeepMembers(EgressRoom.class);
			progress.setMax(rooms.size());

			for (final EgressRoom room : rooms) {
				progress.incrementAndCheck();

				Map<EgressRoom, List<EgressRoom>> subMap =
						SubtractAction.getReplaceMap(MerlinApp.getApp(), tempmd, 4, Arrays.asList(room));

				for (Map.Entry<EgressRoom, List<EgressRoom>> entry1 : subMap.entrySet()) {
					EgressRoom potSubtractor = entry1.getKey();

					// Candidates that do not allow modification are skipped and never reported.
					if (!potSubtractor.getModificationsAllowed()) {
						continue;
					}

					for (EgressRoom subtract : entry1.getValue()) {
						progress.check();

						UnorderedPair<EgressRoom, EgressRoom> up = new UnorderedPair<>(potSubtractor, subtract);

						// Keyed by UnorderedPair, so a pair already recorded from the other room's
						// scan is skipped.
						if (conflicts.containsKey(up)) {
							continue;
						}

						List<Face> commonFaces = potSubtractor.haveCommonFaces(subtract.getModel(), false);

						if (commonFaces.isEmpty()) {
							continue;
						}

						AABox bounds = new AABox();

						for (Face f : commonFaces) {
							bounds.add(f.getBounds());
						}

						conflicts.put(up, bounds);
					}
				}
			}
		});

		for (Map.Entry<UnorderedPair<EgressRoom, EgressRoom>, AABox> entry : conflicts.entrySet()) {
			d_warnings.addWarning(new Warning(guiUtil.escapeHTML(String.format(
					Intl.intl("Overlap detected between rooms %s and %s {%s -> %s}"), entry.getKey().v1.getName(),
					entry.getKey().v2.getName(), entry.getValue().getMin().toString(),
					entry.getValue().getMax().toString())),
					Intl.intl("Manual fix recommended.")));
		}

		// A blank model is loaded into the temporary one afterwards, as in fixPre127ElevatorDoors.
		tempmd.loadFrom(new MerlinData(false)); //force existing geometry to initialize constraints correctly
		return false; //never modifies data
	}

	/**
	 * Replaces per-agent and per-profile assisted-evacuation roles with behaviors. Helpers get a
	 * behavior that starts with AssistOccupants, and clients one that starts with
	 * WaitForAssistance. Occupant-source behavior weights are redistributed by profile role. Old
	 * behaviors no longer referenced anywhere are removed, and the new ones get unique names.
	 */
	private static boolean convertPre119AssistedEvac(MerlinData md) {
		boolean modified = false;

		Set<EgressAgent> agentsNeedingAssistance = new LinkedIdentityHashSet<>();
		Map<EgressAgent, AssistedEvacTeam> assistantTeams = new LinkedIdentityHashMap<>();

		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			boolean definedLocally = agent.getProfile().isDefinedLocally(OccProfile.PROP_ASSISTED_EVAC_ROLE);
			merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role = agent.getProfile()
					.getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
			agent.getProfile().remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);

			// NONE skips the write of requires-assistance below; the other roles record the agent
			// as helper or client.
			switch (role.type) {
			case ASSISTING:
				assistantTeams.put(agent, role.d_assistWithTeam);
				break;
			case NEEDS_ASSISTANCE:
				assert (role.d_requiresAssistance);
				agentsNeedingAssistance.add(agent);
				break;
			case NONE:
				continue;
			default:
				break;
			}

			// Only agents whose role was set locally get a local requires-assistance value: a
			// constant urn holding the role's flag.
			if (definedLocally) {
				agent.getProfile().setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE,
						new Urn<>(new Boolean[] { role.d_requiresAssistance }));
			}
		}

		Map<EgressAgent, Set<AssistedEvacTeam>> clientTeams = new LinkedIdentityHashMap<>();
		Function<EgressAgent, Set<AssistedEvacTeam>> newClientTeamSet = a -> new LinkedIdentityHashSet<>();
		Set<AssistedEvacTeam> assistAllTeams = new IdentityHashSet<>();

		Collection<AssistedEvacTeam> allTeams = md.assistedEvacTeams.flatten(AssistedEvacTeam.class);

		for (AssistedEvacTeam team : allTeams) {
			@SuppressWarnings("deprecation")
			boolean assistAll = team.removeProperty(AssistedEvacTeam.PROP_ASSIST_ALL);
			AssistOccupantsOrder order = team.removeProperty(AssistedEvacTeam.PROP_ASSIST_ORDER);

			List<EgressAgent> toAssist = team.removeProperty(AssistedEvacTeam.PROP_OCCS_TO_ASSIST);
			// An assist-all team serves every agent that needs assistance; any other team serves
			// exactly the agents listed on it.
			Collection<EgressAgent> assist = assistAll ? agentsNeedingAssistance : toAssist;

			for (EgressAgent agent : assist) {
				clientTeams.computeIfAbsent(agent, newClientTeamSet).add(team);
			}

			// With INPUT_PREFERENCE the team's old list becomes its explicit assist order.
			if (order == AssistOccupantsOrder.INPUT_PREFERENCE) {
				team.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, toAssist);
			}

			if (assistAll) {
				assistAllTeams.add(team);
			}

			modified = true;
		}

		// These sets only ever hold teams from allTeams, so equal size means the set names every
		// team. Such a set is emptied, and assistAllTeams is treated the same way.
		for (Set<AssistedEvacTeam> clientTeam : clientTeams.values()) {
			if (clientTeam.size() == allTeams.size()) {
				clientTeam.clear();
			}
		}

		if (assistAllTeams.size() == allTeams.size()) {
			assistAllTeams.clear();
		}

		Set<Behavior> oldBehaviors = new IdentityHashSet<>();
		List<Behavior> newBehaviors = new ArrayList<>();

		Random crand = new Random(8688608595224859195L);
		// The new behavior keeps the old name and gets a fixed-seed color. Its actions are the
		// assist or wait action, then a Wait for the old initial delay unless that delay is a
		// constant 0, then the old actions. With a constant delay of 5 s and [GotoExits], it
		// becomes [WaitForAssistance, Wait(5 s), GotoExits].
		BiFunction<Behavior, IBehaviorAction, Behavior> convertBehavior = (oldBehavior, assistAction) -> {
			IDistributedVal<UnitDouble> initDelay = oldBehavior.getInitialDelay();
			Behavior newBehavior = new Behavior(oldBehavior.getName());
			newBehavior.setColor(MerlinUtil.newRandomOccColor(crand));
			newBehavior.add(assistAction);

			if (!(initDelay instanceof ConstantCurve) || ((ConstantCurve) initDelay).getValue().getRawValue() != 0) {
				newBehavior.add(new Wait(initDelay));
			}

			newBehavior.addAll(oldBehavior.getMembers());
			newBehaviors.add(newBehavior);
			return newBehavior;
		};

		// Memoized per pair of team set and old behavior, so agents and sources sharing both end
		// up with one shared new behavior.
		Map<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> newClientBehaviors = new HashMap<>();
		Function<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> convertClientBehavior = pair -> {
			Set<AssistedEvacTeam> teams = pair.v1;
			Behavior oldBehavior = pair.v2;
			return convertBehavior.apply(oldBehavior, new WaitForAssistance(teams));
		};

		for (Map.Entry<EgressAgent, Set<AssistedEvacTeam>> entry : clientTeams.entrySet()) {
			EgressAgent agent = entry.getKey();
			Behavior oldBehavior = agent.getBehavior();
			Behavior newBehavior = newClientBehaviors.computeIfAbsent(new Pair<>(entry.getValue(), oldBehavior),
					convertClientBehavior);
			oldBehaviors.add(oldBehavior);
			agent.setBehavior(newBehavior);
			modified = true;
		}

		Map<Pair<AssistedEvacTeam, Behavior>, Behavior> newAssistantBehaviors = new HashMap<>();
		Function<Pair<AssistedEvacTeam, Behavior>, Behavior> convertAssistantBehavior = pair -> {
			AssistedEvacTeam team = pair.v1;
			Behavior oldBehavior = pair.v2;
			return convertBehavior.apply(oldBehavior, new AssistOccupants(team));
		};

		for (Map.Entry<EgressAgent, AssistedEvacTeam> entry : assistantTeams.entrySet()) {
			EgressAgent agent = entry.getKey();
			Behavior oldBehavior = agent.getBehavior();
			Behavior newBehavior = newAssistantBehaviors.computeIfAbsent(new Pair<>(entry.getValue(), oldBehavior),
					convertAssistantBehavior);
			oldBehaviors.add(oldBehavior);
			agent.setBehavior(newBehavior);
			modified = true;
		}

		BiFunction<Double, Double, Double> addDbls = (v1, v2) -> v1 + v2;

		for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
			Map<Behavior, Double> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
			Map<OccProfile, Double> profiles = os.get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
			Map<Behavior, Double> newBehaviorWeights = new IdentityHashMap<>();
			boolean osModified = false;

			// Each pair of profile and behavior contributes profile weight times behavior weight,
			// merged by addition. Profiles {N:0.6, H:0.4} with H helping, and behaviors {B:1},
			// give {B:0.6, B_helper:0.4}.
			for (Map.Entry<OccProfile, Double> pentry : profiles.entrySet()) {
				OccProfile profile = pentry.getKey();
				merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role = profile
						.getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
				double pfactor = pentry.getValue().doubleValue();

				switch (role.type) {
				case NONE:
					for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
						double bfactor = bentry.getValue().doubleValue();
						double newFactor = pfactor * bfactor;
						newBehaviorWeights.merge(bentry.getKey(), newFactor, addDbls);
					}
					break;
				case ASSISTING:
					for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
						double bfactor = bentry.getValue().doubleValue();
						double newFactor = pfactor * bfactor;
						Behavior newBehavior = newAssistantBehaviors.computeIfAbsent(
								new Pair<>(role.d_assistWithTeam, bentry.getKey()), convertAssistantBehavior);
						newBehaviorWeights.merge(newBehavior, newFactor, addDbls);
					}

					osModified = true;
					break;
				case NEEDS_ASSISTANCE:
					for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
						double bfactor = bentry.getValue().doubleValue();
						double newFactor = pfactor * bfactor;
						// Clients generated from source profiles wait for the assistAllTeams set,
						// which is empty when every team assists all.
						Behavior newBehavior = newClientBehaviors.computeIfAbsent(new Pair<>(assistAllTeams, bentry.getKey()),
								convertClientBehavior);
						newBehaviorWeights.merge(newBehavior, newFactor, addDbls);
					}

					osModified = true;
					break;
				}
			}

			// Sources whose profiles all have role NONE keep their original distribution.
			if (!osModified) {
				continue;
			}

			IUrn<Behavior> newBehaviorDist = UrnUtil.newUrn(newBehaviorWeights);
			os.set(OccSourceObj.PROP_BEHAVIOR_DIST, newBehaviorDist);
			modified = true;
		}

		// The role is removed from every library profile; a profile that required assistance gets
		// a constant true urn instead.
		for (OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role = profile
					.remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);

			if (role != null && role.d_requiresAssistance) {
				profile.setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn<>(new Boolean[] { true }));
			}

			modified |= role != null;
		}

		//remove old behaviors if possible
		Set<Behavior> usedBehaviors = Dependencies.getObjReferences(md, MerlinDepSnapshot.ALL_SCENARIOS,
				Behavior.class, Filters.accept(oldBehaviors, IMerlinObj.class));

		// Only old behaviors that nothing in any scenario still references are deleted.
		oldBehaviors.removeAll(usedBehaviors);

		for (Behavior behavior : oldBehaviors) {
			Composite<Behavior> parent = Composite.findParent(md.behaviors, behavior);
			assert parent != null;

			if (parent != null) {
				parent.remove(behavior);
				modified = true;
			}
		}

		//add new behaviors
		NameGenerator behaviorNames = new NameGenerator(Intl.intl("Behavior"), 2, false);
		// Existing names are registered first, so generated names cannot clash with behaviors
		// already in the model or with each other.
		behaviorNames.registerNames(theUtil.map(md.behaviors.flatten(Behavior.class), b -> b.getName()));

		for (Behavior behavior : newBehaviors) {
			String newName = behaviorNames.generateValidName(behavior.getName());
			behavior.setName(newName);
			behaviorNames.registerName(newName);
			md.behaviors.add(behavior);
		}

		return modified;
	}

	/**
	 * Clears the whole selection; reports a change only if something had been selected.
	 */
	private static boolean fixPre126SelectionModel(MerlinData md) {
		int numPrevSelected = md.selection.getSelectionCount();
		md.selection.clear();
		return numPrevSelected > 0;
	}

	/**
	 * True when spacing is set locally to something other than its default value.
	 */
	private static boolean checkProfileForDeprecatedSeparation(OccProfile occProfile) {
		return (occProfile.isDefinedLocally(OccProfile.PROP_SPACING) && !occProfile.getProperty(OccProfile.PROP_SPACING).equals(OccProfile.PROP_SPACING.defVal));
	}

	/**
	 * Asks the decision maker only when forced separation is on and some library or agent profile
	 * has non-default local spacing. When it agrees, the conversion runs and the counts are
	 * logged. A CancellationException from the supplier propagates to the caller of readModel.
	 */
	private static boolean promptPre139SocialDistancing(MerlinData md, DecisionMaker dm) throws CancellationException {
		boolean distancingParamsConflict = false;

		if ((Boolean) md.simParams.get(SimParams.FORCE_SEPARATION)) {
			// check if any profiles have spacing defined locally
			distancingParamsConflict = md.profiles.flatten(OccProfile.class)
					.stream()
					.anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation) ||
					// or if any agents have profiles with spacing defined locally
					md.agents.flatten(EgressAgent.class)
							.stream()
							.map(a -> a.getProfile())
							.anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation);
		}

		if (distancingParamsConflict && dm.pre139ConvertToSocialDistance.getAsBoolean()) {
			int[] nconverted = convertPost139SocialDistancing(md);
			LOGGER.info(String.format("Converted %d profiles, %d agents", nconverted[0], nconverted[1]));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turns forced separation off and converts deprecated spacing into social distance. Profiles
	 * whose spacing qualifies are converted and lose their spacing. Returns {converted profiles,
	 * converted agents}.
	 */
	private static int[] convertPost139SocialDistancing(MerlinData md) {
		md.simParams.set(SimParams.FORCE_SEPARATION, false);

		Function<OccProfile, Boolean> convertProfile = occProfile -> {
			if (!checkProfileForDeprecatedSeparation(occProfile)) {
				return false;
			}

			OccProfile.Spacing spacing = occProfile.getProperty(OccProfile.PROP_SPACING);
			// The average diameter is added to distance-type spacing; the area and density
			// conversions ignore it.
			UnitDouble diameter = occProfile.getProperty(OccProfile.PROP_DIAMETER).getAvg();

			// The curve class picks the conversion family; any other curve class is treated as a
			// constant taken from its average.
			if (spacing.val instanceof UniformCurve) {
				switch (spacing.type) {
				case AREA:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistanceArea(spacing, diameter));
					break;
				case DENSITY:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistanceDensity(spacing, diameter));
					break;
				default:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistance(spacing, diameter));
					break;
				}
			} else if (spacing.val instanceof StdNormCurve) {
				switch (spacing.type) {
				case AREA:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistanceArea(spacing, diameter));
					break;
				case DENSITY:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistanceDensity(spacing, diameter));
					break;
				default:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistance(spacing, diameter));
					break;
				}
			} else if (spacing.val instanceof LogNormCurve) {
				switch (spacing.type) {
				case AREA:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistanceArea(spacing, diameter));
					break;
				case DENSITY:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistanceDensity(spacing, diameter));
					break;
				default:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistance(spacing, diameter));
					break;
				}
			} else {
				switch (spacing.type) {
				case AREA:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistanceArea(spacing, diameter));
					break;
				case DENSITY:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistanceDensity(spacing, diameter));
					break;
				default:
					occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistance(spacing, diameter));
					break;
				}
			}

			occProfile.remove(OccProfile.PROP_SPACING);
			return true;
		};


		int nProfiles = 0;

		for (OccProfile profile: md.profiles.flatten(OccProfile.class)) {
			if (convertProfile.apply(profile)) {
				nProfiles += 1;
			}
		}

		int nOccs = 0;

		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			OccProfile occProfile = agent.getProfile();
			// Only agents with spacing set locally are looked at.
			boolean isLocal = occProfile.isDefinedLocally(OccProfile.PROP_SPACING);

			if (!isLocal) {
				continue;
			}

			if (convertProfile.apply(occProfile)) {
				nOccs += 1;
			} else if (occProfile.getProfParent().isDefinedLocally(OccProfile.PROP_SOCIAL_DIST)) {
				occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, new DisabledCurve(SI.METER));
				nOccs += 1;
			}
		}

		return new int[] {nProfiles, nOccs};
	}

	/**
	 * Unit the spacing values are read in: DENSITY in 1/m², AREA in m², anything else in metres.
	 */
	private static Unit getSocialDistanceUnit(OccProfile.Spacing spacing) {
		if (spacing.type.equals(OccProfile.SpacingType.DENSITY)) {
			return Unit.ONE.divide(SI.METER.pow(2));
		} else if (spacing.type.equals(OccProfile.SpacingType.AREA)) {
			return SI.METER.pow(2);
		} else {
			return SI.METER;
		}
	}

	/**
	 * Average spacing in metres plus the diameter: 0.5 m plus a 0.45 m diameter gives a constant
	 * 0.95 m.
	 */
	private static ConstantCurve getConstantSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new ConstantCurve(new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
	}

	/**
	 * Comfort distance for the average density, with 0 as the second argument; the diameter is not
	 * used.
	 */
	private static ConstantCurve getConstantSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new ConstantCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Area is inverted into density first: an average of 2 m² becomes 0.5 per m² before
	 * conversion.
	 */
	private static ConstantCurve getConstantSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new ConstantCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Both bounds are read in metres and shifted by the diameter.
	 */
	private static UniformCurve getUniformSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new UniformCurve(new UnitDouble(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
								new UnitDouble(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
	}

	/**
	 * Each bound comes from the inverse of the matching area bound: the lower bound from 1/min
	 * area, which is the highest density.
	 */
	private static UniformCurve getUniformSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new UniformCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Lower bound from the maximum density and upper bound from the minimum, matching the area
	 * case where both lower bounds come from the highest density.
	 */
	private static UniformCurve getUniformSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new UniformCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Each of the four parameters, standard deviation included, is read in metres and has the
	 * diameter added.
	 */
	private static StdNormCurve getStdNormSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new StdNormCurve(new UnitDouble(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
								new UnitDouble(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
								new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
								new UnitDouble(((StdNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
	}

	/**
	 * All four parameters, standard deviation included, go through the area inversion and the
	 * comfort-distance conversion.
	 */
	private static StdNormCurve getStdNormSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new StdNormCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / ((StdNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Min and max are taken from the opposite density bounds, as in the uniform density case;
	 * average and standard deviation are converted directly.
	 */
	private static StdNormCurve getStdNormSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new StdNormCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(((StdNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Same arrangement as the normal-curve distance case, using the log-normal parameters.
	 */
	private static LogNormCurve getLogNormSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new LogNormCurve(new UnitDouble(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
								new UnitDouble(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
								new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
								new UnitDouble(((LogNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
	}

	/**
	 * Same arrangement as the normal-curve area case, using the log-normal parameters.
	 */
	private static LogNormCurve getLogNormSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new LogNormCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(1 / ((LogNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Same arrangement as the normal-curve density case, using the log-normal parameters.
	 */
	private static LogNormCurve getLogNormSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new LogNormCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
								new UnitDouble(OccProfile.getComfortDistanceFromDensity(((LogNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * An elevator whose initial room is not one of its own rooms is reset to its discharge room,
	 * with one warning per elevator.
	 */
	private boolean fixPre145ElevatorInitRoom(MerlinData md) {
		boolean modified = false;

		for (Elevator elev : md.elevators.flatten(Elevator.class)) {
			ElevatorRoom room = elev.getInitRoom();

			if (!elev.contains(room)) {
				elev.setInitRoom(elev.getDischargeRoom());

				addWarning(
						String.format(Intl.intl("Elevator \"%1$s\" referenced an invalid initial floor."), elev.getName()),
						Intl.intl("Reset the initial floor to the discharge floor."));
				modified = true;
			}
		}

		return modified;
	}

	/**
	 * For agents whose parent profile is missing from the library, a library profile with an equal
	 * hasher takes over as parent. When none exists, the orphan parent is itself added to the
	 * library under a unique name. The hasher map is built lazily, once, on the first orphan
	 * found.
	 */
	private static boolean fixOccProfileRefs(MerlinData md) {
		Map<OccProfile.PropHasher, OccProfile> profileHash = null;
		Map<OccProfile, OccProfile> replacementProfs = new IdentityHashMap<>();
		Set<OccProfile> newProfiles = new LinkedIdentityHashSet<>();
		boolean modified = false;

		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			OccProfile parent = agent.getProfile().getProfParent();

			if (md.profiles.containsDeep(parent)) {
				continue;
			}

			if (profileHash == null) {
				profileHash = new HashMap<>();

				for (OccProfile profile : md.profiles.flatten(OccProfile.class)) {
					profileHash.put(profile.getHasher(), profile);
				}
			}

			OccProfile profile = replacementProfs.get(parent);

			// containsKey tells a cached "no match" apart from a parent not looked up yet, so each
			// orphan parent is looked up only once.
			if (profile == null && !replacementProfs.containsKey(parent)) {
				profile = profileHash.get(parent.getHasher());
				replacementProfs.put(parent, profile);

				if (profile == null) {
					newProfiles.add(parent);
				}
			}

			// Agents whose orphan parent found no match keep that parent, which joins the library
			// below.
			if (profile != null) {
				agent.getProfile().setProfParent(profile);
				modified = true;
			}
		}

		modified |= !newProfiles.isEmpty();

		if (!newProfiles.isEmpty()) {
			NameGenerator names = new NameGenerator(md.profNameGen.getBaseName(),
					md.profNameGen.getMinNumWidth(), false);

			for (OccProfile existing : md.profiles.flatten(OccProfile.class)) {
				names.registerName(existing.getName());
			}

			for (OccProfile newProf : newProfiles) {
				String newName = names.generateValidName(newProf.getName());
				newProf.setName(newName);
				names.registerName(newName);
			}

			md.profiles.addAll(newProfiles);
		}

		return modified;
	}

	/**
	 * Behaviors whose last action is neither must-be-last nor terminal get an ending. It is
	 * ResumePrior when only other behaviors switch to them, and RemoveOcc when only occupants or
	 * sources use them. Behaviors used both ways, or not at all, stay unchanged. A behavior with
	 * no actions also qualifies.
	 */
	private boolean addPre146MissingTerminalActions(MerlinData md) {
		boolean modified = false;
		Set<Behavior> behaviorsRefedByOccs = new IdentityHashSet<>();

		// Gathers behaviors used directly by agents and by occupant-source distributions.
		md.agents.flatten(EgressAgent.class).stream()
				.map(agent -> agent.getBehavior())
				.forEach(b -> behaviorsRefedByOccs.add(b));
		md.occSources.flatten(OccSourceObj.class).stream()
				.flatMap(source -> source.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet().stream())
				.forEach(b -> behaviorsRefedByOccs.add(b));

		Set<Behavior> behaviorsRefedByBehaviors = new IdentityHashSet<>();

		md.behaviors.flatten(Behavior.class).stream()
				.flatMap(behavior -> behavior.getMembers(ChangeBehavior.class).stream())
				.forEach(cb -> behaviorsRefedByBehaviors.addAll(cb.getAllTargetBehaviors()));

		for (Behavior behavior : md.behaviors.flatten(Behavior.class)) {
			Optional<IBehaviorAction> lastAction = behavior.getLastAction();

			if (lastAction.isPresent() && (lastAction.get().mustBeLast() || MerlinUtil.isBehaviorTerminal(behavior))) {
				continue;
			}

			if (!behaviorsRefedByOccs.contains(behavior) && behaviorsRefedByBehaviors.contains(behavior)) {
				behavior.add(new ResumePrior());
				modified = true;
			} else if (behaviorsRefedByOccs.contains(behavior) && !behaviorsRefedByBehaviors.contains(behavior)) {
				behavior.add(new RemoveOcc());
				modified = true;
			}
		}

		return modified;
	}

	/**
	 * Both settings are global, so each profile gets the same result. With SMV data and smoke
	 * slowing on, it gets the legacy default speed-in-smoke config. With SMV data on and slowing
	 * off, speed in smoke is disabled. With SMV data off, nothing changes.
	 */
	private boolean handlePre0150VelInSmoke(MerlinData md) {
		boolean legacyUsingSmv = (Boolean) md.simParams.get(SimParams.SMV_DATA_ENABLE);
		boolean legacyCheckboxEnabled = (Boolean) md.simParams.get(SimParams.SMV_SMOKE_SLOW_ENABLE);
		boolean modified = false;

		for (OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			if (legacyUsingSmv && legacyCheckboxEnabled) {
				//-- Use Profile default FDS speed config (legacy hard-coded values)
				prof.setProp(OccProfile.PROP_SPEED_IN_SMOKE,
						new OccProfile.SpeedInSmokeConfig(SpeedInSmoke.Data.LEGACY_DEFAULT));
				modified = true;
				continue;
			}

			if (legacyUsingSmv && !legacyCheckboxEnabled) {
				//-- Disable speed in smoke (smoke slowing was not enabled)
				prof.setProp(OccProfile.PROP_SPEED_IN_SMOKE,
						new OccProfile.SpeedInSmokeConfig(SpeedInSmoke.Data.DISABLED));
				modified = true;
			}
		}

		return modified;
	}

	public void addPre152Room(merlin.legacy.v0151.data.egress.geom.EgressRoom legRoom,
							  EgressRoom currRoom, boolean geomNeedsCleanup) {
		//keep track of all rooms that need to be cleaned up due to room-and-blockage legacy merge
		//we need to process through all rooms because merge may have invalidated room's geom and legacy internal blkgs

		if (geomNeedsCleanup) {
			// Keyed by the current room's identity; addPre0152Blockages and
			// readPre152BlockageTopology look entries up with that same room object.
			d_roomsNeedingCleanup.add(currRoom);
		}

		//if the legacy room doesn't contain separate blockages, we don't need to apply the pre152 blockage updates
		if(legRoom.d_blockages.isEmpty()) {
			return;
		}

		//keep track of rooms that need to add blockages
		d_pre152Rooms.put(currRoom, legRoom);
	}

	/**
	 * Reads each separate blockage's topology from this stream, so it must be called where that
	 * data sits in the stream. Rooms that were never registered read nothing.
	 */
	public void readPre152BlockageTopology(EgressRoom room) throws IOException, ClassNotFoundException {
		//get the previously stored legacy room
		merlin.legacy.v0151.data.egress.geom.EgressRoom legRoom = d_pre152Rooms.get(room);

		//if we originally created a legacy room, read all of its blockages
		if (legRoom != null) {
			for (EgressBlockage legBlkg : legRoom.d_blockages.values()) {
				legBlkg.readTopology(this);
			}
		}
	}

	/**
	 * Builds a current blockage from each recorded old blockage and its old room, and adds it to
	 * md.blockages. Old blockage objects are then removed from the selection.
	 */
	private boolean addPre0152Blockages(MerlinData md) {
		//add newly generated blockages to the model
		for (Map.Entry<EgressRoom, merlin.legacy.v0151.data.egress.geom.EgressRoom> entry : d_pre152Rooms.entrySet()) {
			for (EgressBlockage lblkg : entry.getValue().d_blockages.values()) {
				merlin.data.egress.blockages.EgressBlockage blkg = lblkg.fromLegacy(entry.getValue());
				md.blockages.add(blkg);
			}
		}

		//deselect all so we don't get errors loading this model because selected elements are stored
		List<EgressBlockage> legSelBlkgs = md.selection.flatten(EgressBlockage.class).stream().collect(Collectors.toList());
		md.selection.deselectAll(legSelBlkgs);

		//return true if new blockages may have been added, regardless if the model actually had any
		return !md.blockages.isEmpty();
	}

	private boolean regeneratePre0153ResultsIds(MerlinData md) {
		// Seed from the member counts of each top-level composite joined with "-": counts 3, 0 and
		// 12 give the hash of "3-0-12". The same structure therefore yields the same ids on every
		// load.
		int modelHash = md.getChildren().stream()
				.filter(child -> Composite.class.isInstance(child))
				.map(child -> (Composite<?>)child)
				.map(child -> Integer.toString(child.flatten().size()))
				.collect(Collectors.joining("-"))
				.hashCode();

		ResultsIdGen ids = new ResultsIdGen(modelHash);
		boolean modified = false;

		// All parts draw from the one generator in this order, so reordering these calls changes
		// which ids each part receives.
		for (AMerlinObj obj : MerlinUtil.flatten(md.getChildren(), AMerlinObj.class)) {
			obj.generateResultsIds(ids);
			modified = true;
		}

		md.selection.generateResultsIds(ids);
		md.json.generateResultsIds(ids);
		md.customScripts.generateResultsIds(ids);
		md.floorSortOptions.generateResultsIds(ids);
		md.viewProps.generateResultsIds(ids);

		return modified;
	}

	/**
	 * Only when SMV data is enabled: the data file name is made relative to the model, and it is
	 * stored only when the relative path names an existing file.
	 */
	private boolean convertSmvPathToRelative(MerlinData md) {
		//ignore unused filenames
		if (!(Boolean) md.simParams.get(SimParams.SMV_DATA_ENABLE)) {
			return false;
		}

		//relativize file path name to pth file
		File relFile = MerlinUtil.relativizeFile(md, md.simParams.get(SimParams.SMV_DATA_FILE_NAME)).toFile();

		//only update if relativized filepath exists
		if(relFile.exists()) {
			//if a .smv file exists at this relative path from the pth file, update the data filename to point to it
			md.simParams.set(SimParams.SMV_DATA_FILE_NAME, MerlinUtil.relativizeFile(md, md.simParams.get(SimParams.SMV_DATA_FILE_NAME)).toString());
			return true; //modified
		}

		return false;
	}

	/**
	 * Always adds the congestion warning and reports no change.
	 */
	private boolean warnPre0158CongestionCalculation(MerlinData md) {
		addWarning(
				Intl.intl("Congestion (formerly \"jam time\") is no longer calculated using current occupant velocity. Congestion outputs will differ from prior versions."),
				Intl.intl("Congestion is now calculated using the average speed over a time interval set in [Sim Params->Output]. This prevents resetting congestion values after small movements."));
		return false; //no model changes
	}

	/**
	 * Replaces string tags on profiles, agent profiles and ChangeTags actions with Tag objects,
	 * one per distinct string. Equal string sets map to one shared Set<Tag> instance. Profiles
	 * {"a","b"} and ChangeTags {"b","c"} yield tags a, b and c, with b shared. Returns true only
	 * if a tag was created.
	 */
	private boolean upgradePre168Tags(MerlinData md) {
		//keep a master cache of all tags
		Map<String, Tag> newTags = new LinkedHashMap<>();

		//cache all sets of tags so we preserve object instances
		Map<Set<String>, Set<Tag>> tagSetCache = new HashMap<>();

		//get converted tags, adding to master cache
		Function<Set<String>, Set<Tag>> getTags = strTags -> {
			// newTags keeps one Tag per string in first-seen order; tagSetCache reuses the
			// converted set for equal string sets.
			return tagSetCache.computeIfAbsent(strTags, stags -> {return stags.stream()
					.map(strTag -> newTags.computeIfAbsent(strTag, (key) -> { return new Tag(key); }))
					.collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<>()));});
		};

		//convert all string tags at profiles, agents to tag objects
		@SuppressWarnings("unchecked") //guaranteed to be same
		Class<Set<String>> setStrClazz = (Class<Set<String>>)(Class<?>)Set.class;

		// A copy of the old tags property built with its stored key, so the old value can still be
		// read before it is removed.
		ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> PROP_TAGS = OccProfile.newUrnProp(
				ProfileProps.Group.NONE,
				"OccProfile.TAGS",
				1063700865834L,
				setStrClazz,
				new Urn<>(Collections.singleton(theUtil.emptySet(String.class))),
				Intl.intl("Tags"),
				Intl.intl("Defines the occupant's initial tags.")).attrToProp();

		//convert property holding string tags to tag objects
		Function<OccProfile, Boolean> updateProf = (prof) -> {
			// Profiles without locally set tags keep inheriting and report no change.
			if(!prof.isDefinedLocally(PROP_TAGS)) {
				return false;
			}

			IUrn<Set<String>> prevTags = prof.getProperty(PROP_TAGS);
			assert prevTags.isConstant();

			// The old value is a constant urn; its single entry is the string set to convert.
			Set<String> first = prevTags.stream().findFirst().orElse(null);
			assert first != null;

			if(first != null) {
				Set<Tag> tags = getTags.apply(first);
				prof.setProp(OccProfile.PROP_TAGS, tags);
			}

			prof.remove(PROP_TAGS);
			return true;
		};

		for (OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			updateProf.apply(prof);
		}

		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			updateProf.apply(agent.getProfile());
		}

		//convert ChangeTags actions to use tag objects
		@SuppressWarnings("unchecked") //guaranteed to be same
		IPropertySet.Prop<Set<String>> TAGS = new IPropertySet.Prop<>(262350898, Collections.EMPTY_SET);

		// TAGS reads the old string set under its stored key, with an empty set when absent, and
		// each action is rewritten to Tag objects.
		for(ChangeTags ct : md.behaviors.flatten(ChangeTags.class)) {
			Set<String> strTags = ct.get(TAGS);
			ct.set(ChangeTags.TAGS, getTags.apply(strTags));
		}

		//add new tags
		md.tags.addAll(newTags.values());

		return !newTags.isEmpty();
	}

	/**
	 * Applies fixZeroWeights to behavior and profile distributions on change actions and occupant
	 * sources. resolveObject already fixes InfiniteUrns read from pre-0169 streams; this pass
	 * checks these properties again after the earlier upgrades.
	 */
	private boolean fixPre169InfiniteUrnZeroWeights(MerlinData md) {
		boolean modified = false;

		for (ChangeBehavior cb : md.behaviors.flatten(ChangeBehavior.class)) {
			modified |= fixPre169InfiniteUrnZeroWeights(cb, ChangeBehavior.PROP_BEHAVIOR_DIST);
		}

		for (ChangeProfile cb : md.behaviors.flatten(ChangeProfile.class)) {
			modified |= fixPre169InfiniteUrnZeroWeights(cb, ChangeProfile.PROP_PROFILE_DIST);
		}

		for (OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
			modified |= fixPre169InfiniteUrnZeroWeights(source, OccSourceObj.PROP_BEHAVIOR_DIST);
			modified |= fixPre169InfiniteUrnZeroWeights(source, OccSourceObj.PROP_PROFILE_DIST);
		}

		return modified;
	}

	/**
	 * Only InfiniteUrn values are touched, and they are written back only when fixing returns a
	 * different instance.
	 */
	private static <T> boolean fixPre169InfiniteUrnZeroWeights(ICompElement obj, IPropertySet.Prop<IUrn<T>> prop) {
		IUrn<T> dist = obj.getSupportedValue(prop);

		if (dist instanceof InfiniteUrn) {
			InfiniteUrn<T> iurn = (InfiniteUrn<T>) dist;
			IUrn<T> fixed = iurn.fixZeroWeights();

			if (fixed != dist) {
				obj.setProp(prop, fixed);
				return true;
			}
		}

		return false;
	}

	/**
	 * Turns the string tags of actions, geometry, attractor filters and social-distance filters
	 * into Tag objects. Strings with a matching existing tag reuse it; the others get one new Tag
	 * each. Predefined tag names on rooms, corridors and doors stay strings. Returns true only
	 * when new tags were created.
	 */
	private boolean upgradePre170Tags(MerlinData md) {
		//keep a master cache of all tags
		Map<String, Tag>					newTags	= new LinkedHashMap<>();
		Map<Set<String>, Set<Tag>>			tagSetCache	= new HashMap<>();

		//get converted tags, adding to master cache. don't convert tags already present
		Function<Set<String>, Set<Tag>> getTags = strTags -> {
			return tagSetCache.computeIfAbsent(strTags, stags -> {
				Set<Tag> converted = new LinkedIdentityHashSet<>();
				// Strings handed to the callback become new tags, one per distinct string via
				// newTags; tags returned by getExistingTags are added to the same set.
				Set<Tag> existing = TagsUtil.getExistingTags(stags, md, strTag -> converted.add(newTags.computeIfAbsent(strTag, (key) -> { return new Tag(key); })));
				converted.addAll(existing);
				return converted;
			});
		};

		// Keeps the filter's mode and rejected flag and converts only its set of strings.
		Function<ObjsFilter<String>, ObjsFilter<Tag>> convertFilter = strFilter -> {
			Set<Tag> tagTags = getTags.apply(strFilter.objects);
			return new ObjsFilter<>(strFilter.mode, strFilter.rejected, tagTags);
		};

		//convert GotoOcc behavior action to use tag objects
		for(GotoOcc ct : md.behaviors.flatten(GotoOcc.class)) {
			Set<String> strTags = ct.getLegacyPre170Tags();
			ct.set(GotoOcc.PROP_GOTO_TAGS, getTags.apply(strTags));
		}

		//convert LookAt behavior action to use tag objects
		for(LookAt lookAt : md.behaviors.flatten(LookAt.class)) {
			Set<String> strTags = lookAt.getLegacyPre170Tags();
			lookAt.set(LookAt.PROP_TAGS, getTags.apply(strTags));
		}

		//convert occupant tags on rooms, corridors and doors
		for(EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			Set<String> strTags = room.getOccTags();
			// Names in PredefTags.NAMES are kept as predefined strings; every other name becomes a
			// custom Tag, so each tag lands in exactly one of the two sets.
			Set<String> predefinedTags = strTags.stream()
					.filter(PredefTags.NAMES::contains)
					.collect(Collectors.toSet());

			Set<String> customTags = strTags.stream()
					.filter(tag -> !PredefTags.NAMES.contains(tag))
					.collect(Collectors.toSet());

			room.setPredefinedOccTags(predefinedTags);
			room.setCustomOccTags(getTags.apply(customTags));
		}

		for(EgressCorridor corridor : md.floors.flatten(EgressCorridor.class)) {
			Set<String> strTags = corridor.getOccTags();
			Set<String> predefinedTags = strTags.stream()
					.filter(PredefTags.NAMES::contains)
					.collect(Collectors.toSet());

			Set<String> customTags = strTags.stream()
					.filter(tag -> !PredefTags.NAMES.contains(tag))
					.collect(Collectors.toSet());

			corridor.setPredefinedOccTags(predefinedTags);
			corridor.setCustomOccTags(getTags.apply(customTags));
		}

		for(EgressDoor door : md.floors.flatten(EgressDoor.class)) {
			Set<String> strTags = door.getOccTags();
			Set<String> predefinedTags = strTags.stream()
					.filter(PredefTags.NAMES::contains)
					.collect(Collectors.toSet());

			Set<String> customTags = strTags.stream()
					.filter(tag -> !PredefTags.NAMES.contains(tag))
					.collect(Collectors.toSet());

			door.setPredefinedOccTags(predefinedTags);
			door.setCustomOccTags(getTags.apply(customTags));
		}

		//convert filters on attractors
		for(Attractor at : md.attractors.flatten(Attractor.class)) {
			ObjsFilter<String> oldFilter = at.getLegacyPre170OccTagFilter();
			at.setProp(Attractor.OCC_TAG_FILTER, convertFilter.apply(oldFilter));
		}

		for(Attractor at : md.attractorTemplates.flatten(Attractor.class)){
			ObjsFilter<String> oldFilter = at.getLegacyPre170OccTagFilter();
			at.setProp(Attractor.OCC_TAG_FILTER, convertFilter.apply(oldFilter));
		}

		//convert social distancing filters
		//convert property holding string filter to tag object filter
		md.profiles.flatten(OccProfile.class).stream()
				.forEach(profile -> {
					// Library profiles are written with setIfNotDefault.
					ObjsFilter<String> strFilter = profile.getLegacyPre170SocialDistFilter();
					profile.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST_FILTER, convertFilter.apply(strFilter));
				});

		// Agents are converted only when their profile sets the filter locally, so they keep
		// inheriting otherwise.
		md.agents.flatten(EgressAgent.class).stream()
				.filter(agent -> agent.getProfile().isDefinedLocally(OccProfile.PROP_SOCIAL_DIST_FILTER))
				.forEach(agent -> {
					ObjsFilter<String> oldFilter = agent.getProfile().getLegacyPre170SocialDistFilter();
					agent.setLocalProfileVal(OccProfile.PROP_SOCIAL_DIST_FILTER, convertFilter.apply(oldFilter));
				});

		//convert ChangeProfileProp actions on social dist tag filters
		md.behaviors.flatten(ChangeProfileProp.class).stream()
				.filter(cpp -> cpp.getProp() == OccProfile.PROP_SOCIAL_DIST_FILTER)
				.forEach(cpp -> {
					Object strFilter = cpp.get(ChangeProfileProp.VALUE);
					assert(strFilter instanceof ObjsFilter<?>);

					// Values that are not filters are left as they are.
					if (strFilter instanceof ObjsFilter<?>) {
						cpp.set(ChangeProfileProp.VALUE, convertFilter.apply((ObjsFilter<String>) strFilter));
					}
				});

		md.tags.addAll(newTags.values());
		return !newTags.isEmpty();
	}

	/** Converts legacy property lists of "Restricted" profiles into ObjsFilter */
	private boolean convertPre171QueueFilters(MerlinData md) {
		// Old restricted profiles were the rejected ones; the new filter lists accepted profiles.
		// updateRestrictedProfile always returns true, so the result is true when any queue object
		// or queue path exists.
		boolean modified = false;

		//update input queues restricted profiles sets into ObjsFilter
		for(QueueObject qo: md.queues.flatten(QueueObject.class)) {
			Set<OccProfile> rejected = qo.getLegacyRestrictedProfiles(); //these were rejected in the old filter
			modified = updateRestrictedProfile(qo, rejected, md);
		}

		//update queue paths restricted profiles sets into ObjsFilter
		for(QueuePath qp: md.queues.flatten(QueuePath.class)) {
			Set<OccProfile> rejected = qp.getLegacyRestrictedProfiles(); //these were rejected in the old filter
			modified = updateRestrictedProfile(qp, rejected, md);
		}

		return modified;
	}

	/**
	 * A referenced element together with one dependency that points at it.
	 */
	public static record PhantomRef(ICompElement ref, Dependency<MerlinData, ? extends IDirectDependent<MerlinData>, Object, ? super ICompElement> dep) {}
	/**
	 * Warning that carries the phantom reference it concerns, so callers can find the objects
	 * involved.
	 */
	public static class RemovedPhantomRefWarning extends Warning { public final PhantomRef ref; public RemovedPhantomRefWarning(PhantomRef ref, String warning, String actionTaken) { super(warning, actionTaken); this.ref = ref; } }

	/**
	 * Takes a full dependency snapshot and yields one PhantomRef per dependent of each referenced
	 * element that its root composite does not contain. The NO_CHANGE entries and NO_GROUP_TYPE
	 * are excluded. The stream is lazy, but the snapshot is taken when this is called.
	 */
	public static Stream<PhantomRef> streamPhantomRefs(MerlinData md) {
		MerlinDepSnapshot deps = md.takeFullDependencySnapshot();

		Predicate<ICompElement> rejectSpecialObjs = Filters.reject(new ICompElement[] {
				md.profiles.NO_CHANGE,
				md.behaviors.NO_CHANGE,
				md.occGroupTypes.NO_GROUP_TYPE,
		});

		// referenced objects that are not contained in their root composite
		Predicate<ICompElement> isPhantomRef = obj -> {
			Composite<?> root = EntryPointFactory.get(obj).getRootComposite(md);
			return !root.containsDeep(obj);
		};

		return deps.getAllDirectDependedOn().stream()
				.filter(obj -> obj instanceof ICompElement)
				.map(obj -> (ICompElement)obj)
				.filter(rejectSpecialObjs)
				.filter(isPhantomRef)
				.flatMap(ref -> {
					return deps.getDependents(ref).stream()
							.map(dep -> new PhantomRef(ref, dep));
				});
	}

	/**
	 * Where a dependency allows it, each phantom reference is replaced with null and a warning is
	 * added. Otherwise the reference is left and a warning suggests fixing it by hand. Only
	 * replacements count as changes.
	 */
	private boolean fixPhantomRefs(MerlinData md) {
		// AtomicBoolean, since the lambda cannot assign a local variable.
		AtomicBoolean modified = new AtomicBoolean(false);

		streamPhantomRefs(md)
				.forEach(pair -> {
					ICompElement ref = pair.ref();
					var dep = pair.dep();

					String refType = EntryPointFactory.get(ref).getCategoryName(md, ref);
					String srcType = EntryPointFactory.get((Object) dep.source).getCategoryName(md, dep.source);
					Function<Object, String> formatName = obj -> guiUtil.escapeHTML(MerlinUtil.getName(obj));
					Supplier<String> getWarning = () -> String.format(Intl.intl("%1$s:'%2$s' referenced a %3$s that was not in the model."), srcType, formatName.apply(dep.source), refType);

					if (dep.supportsNullReplacement()) {
						dep.replaceDependency(md, ref, null);
						d_warnings.addWarning(new RemovedPhantomRefWarning(pair, getWarning.get(), String.format(Intl.intl("Removed reference to %1$s:'%2$s'."), refType, formatName.apply(ref))));
						modified.set(true);
					} else {
						assert(false);
						d_warnings.addWarning(new RemovedPhantomRefWarning(pair, getWarning.get(), String.format(Intl.intl("%1$s left as is. It's recommended to address this manually, such as deleting '%2$s'."), srcType, formatName.apply(dep.source))));
					}
				});

		return modified.get();
	}

	/**
	 * The accepted profiles are the library minus the rejected ones, in library order. With
	 * library {A,B,C}: rejecting {B} gives FROM_LIST {A,C}, rejecting nothing gives ALL, and
	 * rejecting all three gives NONE. Always returns true.
	 */
	private boolean updateRestrictedProfile(GeomComposite qo, Set<OccProfile> rejected, MerlinData md) {
		Set<OccProfile> accepted = new LinkedHashSet<>(md.profiles.flatten(OccProfile.class));
		accepted.removeAll(rejected);

		ObjsFilter<OccProfile> newFilter;

		if(accepted.isEmpty()) {
			newFilter = new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.emptySet());
		} else if(accepted.containsAll(md.profiles.flatten(OccProfile.class))) {
			newFilter = new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet());
		} else {
			newFilter = new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, false, accepted);
		}

		qo.setProp(QueueObject.RESTRICTED_PROFILES, newFilter);
		return true; //model will always be modified by this code
	}

	/**
	 * Callers replace these suppliers to answer the upgrade questions; each is read at most once
	 * per readModel call, and only when its question arises.
	 */
	public static class DecisionMaker {
		public BooleanSupplier pre104UseNewDefaults = () -> true;
		public BooleanSupplier pre139ConvertToSocialDistance = () -> false;
	}

	/**
	 * Warns with the number of camera tours; the model itself is not changed.
	 */
	private void checkForTours(MerlinData md) {
		Collection<CameraTour> tours = md.cameras.flatten(CameraTour.class);

		if(!tours.isEmpty()) {
			addWarning(String.format(Intl.intl("Model contains %d tour(s) created in a previous version."), tours.size()), Intl.intl("Tours will still be accessible in the Results, but are not editable in Pathfinder."));
		}
	}

	/**
	 * The warning is skipped whenever the ex_enable_scripting system property is set, whatever its
	 * value.
	 */
	private void checkForCustomScripts(MerlinData md) {
		if(!md.customScripts.isEmpty() && System.getProperty("ex_enable_scripting") == null) {
			addWarning("Model contains custom scripts but ex_enable_scripting is not enabled.", "Scripts will be run by the simulator and cannot be edited.");
		}
	}

	/** Given the passed version, this creates and initializes a LegacyDictionary */
	private static LegacyDictionary initLegDictionary(int version) {
		// Each old class name is registered with the version it belongs to. Some names appear
		// under several versions, such as the elevator class under VER_0159 and VER_0161, so the
		// version the dictionary is built for decides which class applies.
		LegacyDictionary ld = new LegacyDictionary(version);
		TriConsumer<MerlinIO.Version, String, Class<?>> addc =
				(v, legName, newClazz) -> ld.addLegClass(v.num, legName, newClazz);
		// Looks the replacement class up by name at run time; a missing class fails an assertion
		// and becomes a RuntimeException.
		TriConsumer<MerlinIO.Version, String, String> addn = (v, legName, newClazzName) -> {
			try {
				Class<?> clazz = Class.forName(newClazzName);
				ld.addLegClass(v.num, legName, clazz);
			} catch (ClassNotFoundException e) {
				assert (false);
				throw new RuntimeException(e);
			}
		};

		ld.addLegClass(MerlinIO.Version.VER_0001.num, "merlin.data.MerlinData", merlin.legacy.valpha.MerlinData.class);

		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.OccLocation", merlin.legacy.v0009.OccLocation.class);
		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.AEgressComp", merlin.legacy.v0009.AEgressComp.class);
		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.EgressDoor", merlin.legacy.v0009.EgressDoor.class);
		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.EgressRoom", merlin.legacy.v0009.EgressRoom.class);
		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.EgressStair", merlin.legacy.v0009.EgressStair.class);

		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.AParametric2D", AParametric2D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.IParametric2D", IParametric2D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.IParametric3D", IParametric3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.LineSeg2D", LineSeg2D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.LineSeg3D", LineSeg3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.data.geom.SerPathIterator", SerPathIterator.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.data.geom.SerPathIterator$PathSegment", SerPathIterator.PathSegment.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.data.geom.SerShape", SerShape.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline2D", Spline2D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline2D$Cubic", Spline2D.Cubic.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline2D$Quadratic", Spline2D.Quadratic.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline3D", Spline3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline3D$Cubic", Spline3D.Cubic.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline3D$Quadratic", Spline3D.Quadratic.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.TrimmedCurve3D", TrimmedCurve3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.AModelObj", AModelObj.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Edge", Edge.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.EdgeUse", EdgeUse.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Face", Face.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.FaceLoop", FaceLoop.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Model", thunderheadeng.legacy.v17.geometry.nmt.Model.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Model$Group", Model.Group.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Vertex", Vertex.class);

		ld.addLegClass(MerlinIO.Version.VER_0011.num, "thunderheadeng.util.theHashSet", theHashSet.class);
		ld.addLegClass(MerlinIO.Version.VER_0011.num, "thunderheadeng.util.theLinkedHashSet", theLinkedHashSet.class);
		ld.addLegClass(MerlinIO.Version.VER_0011.num, "thunderheadeng.util.LinkedIdentityHashSet", merlin.legacy.v0011.thunderheadeng.util.LinkedIdentityHashSet.class);

		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.AABox", merlin.legacy.v0013.data.geom.AABox.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.AGeom", AGeom.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.AOutlinedShape", AOutlinedShape.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Circle", Circle.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.CircularArc", CircularArc.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.ConvexPoly", ConvexPoly.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Ellipse", Ellipse.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.EllipticalArc", EllipticalArc.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.FaceProp", FaceProp.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.FilledShape", FilledShape.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.GeneralShape", GeneralShape.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Geom3D", Geom3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.GeomMeta", GeomMeta.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.LineSeg2d", LineSeg2d.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Mesh", Mesh.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Mesh$FaceSet", Mesh.FaceSet.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.PlanarGeom", PlanarGeom.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Point", Point.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.PolyLine2d", PolyLine2d.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.PolyLine3d", PolyLine3d.class);

		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.image.BGImage", BGImage.class);


		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.image.RasterImage", merlin.legacy.v0013.data.image.RasterImage.class);

		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.Floor", Floor.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.FloorComposite", FloorComposite.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.FloorSort", FloorSort.class);

		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.ConstOccCount", ConstOccCount.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressAgent", EgressAgent.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressAgentComp", EgressAgentComp.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccArea", OccArea.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccAreaMgr", OccAreaMgr.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccLocation", merlin.data.egress.agents.OccLocation.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccProfile", merlin.legacy.v0025.data.egress.agents.OccProfile.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccProfile$Custom", merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccProfileComp", OccProfileComp.class);

		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.AEgressComp", merlin.data.egress.geom.AEgressComp.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressDoor", EgressDoor.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressRoom", EgressRoom.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressStair", merlin.legacy.v0015.data.EgressStair.class);

		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.BabyNameGen", BabyNameGen.class);

		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Flattened", merlin.legacy.v0023.geom.IPropsSrc.Flattened.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Uniform", merlin.legacy.v0023.geom.IPropsSrc.Uniform.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Builder", merlin.legacy.v0023.geom.IPropsSrc.Builder.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Builder$RangeEntry", merlin.legacy.v0023.geom.IPropsSrc.Builder.RangeEntry.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps", IPrimProps.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$AProps", IPrimProps.AProps.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$GenericProps", IPrimProps.GenericProps.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$Face", IPrimProps.Face.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$Edge", IPrimProps.Edge.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$Vertex", IPrimProps.Vertex.class);

		ld.addLegClass(MerlinIO.Version.VER_0026.num, "merlin.data.egress.agents.OccProfile", merlin.legacy.v0025.data.egress.agents.OccProfile.class);
		ld.addLegClass(MerlinIO.Version.VER_0026.num, "merlin.data.egress.agents.OccProfile$Custom", merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);

		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressScript$EventType", EgressScript.EventType.class);
		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressScript$TimeBasedEvent", EgressScript.TimeBasedEvent.class);
		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressState", EgressState.class);
		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressBlockage", merlin.legacy.v0029.data.egress.geom.EgressBlockage.class);
		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.SpeedModifier", SpeedModifier.class);

		ld.addLegClass(MerlinIO.Version.VER_0031.num, "merlin.data.image.Texture", Texture.class);

		ld.addLegClass(MerlinIO.Version.VER_0110.num, "merlin.data.material.PlanarCoordMapper", PlanarCoordMapper.class);

		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.ConstantCurve", ConstantCurve.class);
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.InfiniteUrn", InfiniteUrn.class);
		addn.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.InfiniteUrn$Entry", "thunderheadeng.util.stat.InfiniteUrn$Entry");
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.LogNormCurve", LogNormCurve.class);
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.StdNormCurve", StdNormCurve.class);
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.UniformCurve", UniformCurve.class);
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.Urn", Urn.class);

		addc.accept(MerlinIO.Version.VER_0117, "merlin.data.egress.scripting.Behavior", merlin.legacy.v0116.data.egress.scripting.Behavior.class);

		addc.accept(MerlinIO.Version.VER_0118, "inferno.data2.ai.AssistedEvacuationData$AssistedEvacuationRoleType", AssistedEvacuationData.AssistedEvacuationRoleType.class);

		addc.accept(MerlinIO.Version.VER_0119, "merlin.data.egress.agents.OccProfile$AssistedEvacRole", merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.class);

		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressCorridor", merlin.legacy.v0121.data.egress.geom.EgressCorridor.class);
		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressCorridor$DoorInfo", merlin.legacy.v0121.data.egress.geom.EgressCorridor.DoorInfo.class);
		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressStair", merlin.legacy.v0121.data.egress.geom.EgressStair.class);
		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressDoor", merlin.legacy.v0121.data.egress.geom.EgressDoor.class);
		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.elevators.ElevatorDoor", merlin.legacy.v0121.data.egress.elevators.ElevatorDoor.class);

		addc.accept(MerlinIO.Version.VER_0142, "merlin.data.egress.scripting.QueueObjectComp", QueueObjectComp.class);

		addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.agents.OccLocObj", OccLocObj.class);
		addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.agents.OccLocObjComp", OccLocObjComp.class);
		addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.scripting.AbandonOccLocs", AbandonOccLocs.class);
		addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.scripting.AbandonOccLocs$Which", AbandonOccLocs.Which.class);
		addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.scripting.GotoOccLoc", GotoOccLoc.class);
		addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.scripting.GotoOccLoc$Choice", GotoOccLoc.Choice.class);

		addc.accept(MerlinIO.Version.VER_0152, "merlin.data.egress.geom.EgressRoom", merlin.legacy.v0151.data.egress.geom.EgressRoom.class);
		addc.accept(MerlinIO.Version.VER_0152, "merlin.data.egress.geom.EgressBlockage", EgressBlockage.class);
		addc.accept(MerlinIO.Version.VER_0152, "merlin.data.egress.elevators.ElevatorRoom", merlin.legacy.v0151.data.egress.elevators.ElevatorRoom.class);

		addc.accept(MerlinIO.Version.VER_0157, "merlin.data.egress.scripting.Wait", merlin.legacy.v0156.data.egress.scripting.Wait.class);
		addc.accept(MerlinIO.Version.VER_0157, "merlin.data.egress.scripting.WaitForAssistance", merlin.legacy.v0156.data.egress.scripting.WaitForAssistance.class);
		addc.accept(MerlinIO.Version.VER_0157, "merlin.data.egress.scripting.WaitUntil", WaitUntil.class);
		addc.accept(MerlinIO.Version.VER_0157, "merlin.data.egress.scripting.WaitUntilEnd", WaitUntilEnd.class);

		addc.accept(MerlinIO.Version.VER_0159, "merlin.data.egress.elevators.Elevator", merlin.legacy.v0158.data.egress.elevators.Elevator.class);
		addc.accept(MerlinIO.Version.VER_0159, "merlin.data.egress.elevators.Elevator$LevelData", merlin.legacy.v0158.data.egress.elevators.Elevator.LevelData.class);

		addc.accept(MerlinIO.Version.VER_0160, "inferno.elevator.IElevator$Type", IElevator.Type.class);

		addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.Elevator", merlin.legacy.v0160.data.egress.elevators.Elevator.class);
		addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.Elevator$LevelData", merlin.legacy.v0160.data.egress.elevators.Elevator.LevelData.class);
		addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.ITimingModel", ITimingModel.class);
		addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.ITimingModel$AccelModel", ITimingModel.AccelModel.class);
		addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.ITimingModel$VelModel", ITimingModel.VelModel.class);
		addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.ITimingModel$LegacyModel", ITimingModel.LegacyModel.class);

		addc.accept(MerlinIO.Version.VER_0163, "merlin.data.egress.agents.OccProfile$AttractorRestrictions", merlin.legacy.v0162.data.egress.agents.OccProfile.AttractorRestrictions.class);
		addc.accept(MerlinIO.Version.VER_0163, "merlin.data.egress.agents.OccProfile$AttractorRestrictions$Mode", merlin.legacy.v0162.data.egress.agents.OccProfile.AttractorRestrictions.Mode.class);

		addc.accept(MerlinIO.Version.VER_0173, "merlin.data.SimParams", merlin.legacy.v0172.data.SimParams.class);

		addc.accept(MerlinIO.Version.VER_0174, "merlin.data.RestorableProperties", RestorableProperties.class);

		return ld;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
		String name = osc.getName();

		// replaces the stream's serial version UID of a class when it matches the old one
		TriConsumer<String, Long, Long> fixSUID = (cname, oldId, newId) -> {
			// Only the given class with exactly the old id is changed; a failure to assign is
			// logged and resolution goes on.
			if (name.equals(cname) && osc.getSerialVersionUID() == oldId) {
				try {
					theUtil.assignFinalField(osc, ObjectStreamClass.class, "suid", newId);
				} catch (Throwable t) {
					LOGGER.log(Level.SEVERE, t.toString(), t);
				}
			}
		};

		fixSUID.accept("merlin.data.image.ImageGroup", -4652532199843815353L, 9212342643049677319L);
		fixSUID.accept("merlin.data.egress.agents.OccProfile$AssistedEvacRole", 1541259293717479369L, -2393726934323289716L);

		// lookup legacy dictionary first
		Class<?> clazz = d_classLookup.resolveClass(name);

		if (clazz != null) {
			return clazz;
		}

		clazz = d_teciio.resolveClass(osc);

		if (clazz != null) {
			return clazz;
		}

		return super.resolveClass(osc);
	}

	@Override
	protected Object resolveObject(Object obj) throws IOException {
		if (obj instanceof AEgressComp) {
			IEgressComp comp = ((AEgressComp) obj).fromLegacy();

			// Old doors are recorded so correctPre0009LegacyRefs can map agents' exits to the
			// converted doors.
			if (obj instanceof merlin.legacy.v0009.EgressDoor) {
				d_pre0009ConvertedDoors.put((merlin.legacy.v0009.EgressDoor) obj, (EgressDoor) comp);
			}

			return comp;
		} else if (obj instanceof merlin.legacy.v0013.data.geom.IGeom) {
			return ((merlin.legacy.v0013.data.geom.IGeom) obj).fromLegacy(d_propsPool);
		} else if (d_version < MerlinIO.Version.VER_0019.num && obj instanceof thunderheadeng.geometry.objs.Mesh) {
			thunderheadeng.geometry.objs.Mesh old = (thunderheadeng.geometry.objs.Mesh) obj;
			thunderheadeng.geometry.objs.Mesh fixed = old.fix();

			// The fixed mesh is used only if it keeps the prim count; otherwise a warning is
			// logged and the original object falls through to TeciIO.
			if (old.getNumPrims(7) == fixed.getNumPrims(7)) {
				return fixed;
			} else {
				LOGGER.log(Level.WARNING, "Could not apply Mesh fix.");
			}
		} else if (obj instanceof AssistedEvacuationData.AssistedEvacuationRoleType) {
			return ((AssistedEvacuationData.AssistedEvacuationRoleType) obj).convert();
		} else if (obj instanceof IElevator.Type) {
			return ((IElevator.Type) obj).readResolve();
		} else if (d_version < MerlinIO.Version.VER_0169.num && obj instanceof InfiniteUrn) {
			return ((InfiniteUrn<?>) obj).fixZeroWeights();
		}

		return d_teciio.resolveObject(obj);
	}

	/**
	 * Checks every scenario in turn; each check can disable integration, update the file name or
	 * add a warning.
	 */
	private void checkSmvFileLink(MerlinData md) {
		for (Scenario scenario : md.scenarios.flatten(Scenario.class)) {
			checkSmvFileLink(md, scenario);
		}
	}

	/**
	 * Looks only at scenarios that enable SMV data and set their own file name. A null name gives
	 * a warning and disables that scenario. A name that does not exist triggers a search. Any
	 * error from the search is printed and treated as failure, which adds a warning while the
	 * scenario stays enabled.
	 */
	private void checkSmvFileLink(MerlinData md, Scenario scenario) {
		//ignore: valid SMV exists, but user isn't using it
		ScenarioRoot.ScenarioValue<Boolean> enabled = (ScenarioRoot.ScenarioValue) md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_ENABLE).get();
		if(!enabled.customized() || !enabled.value()) {
			return;
		}

		//ignore: scenario not customizing filename
		ScenarioRoot.ScenarioValue<String> filename = (ScenarioRoot.ScenarioValue) md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME).get();
		if(!filename.customized()) {
			return;
		}

		//filename is customized but `null`, user removed custom filename. raise a warning and disable if enabled for scenario
		if(filename.value() == null) {
			addWarning(Intl.intl("Invalid FDS Output Location, Missing Filename"), Intl.intl("FDS Output Integration Disabled"));
			md.scenarios.setScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_ENABLE, false);
			return; //nothing to do - can't link and its disabled
		}

		//user is customizing filename, user is attempting to read this file as FDS data, the file doesn't exist
		if(!new File(filename.value()).exists()) {
			boolean repaired = false;

			try {
				repaired = updateSmvDataFileName(md, scenario);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			//if we don't successfully update, warn
			if(!repaired) {
				addWarning(Intl.intl("Invalid FDS Output Location, Read Error"), Intl.intl("FDS Output Integration Disabled"));
			}
		}
	}

	/**
	 * Searches the model file's directory and its parents for the scenario's SMV file.
	 */
	private boolean updateSmvDataFileName(MerlinData md, Scenario scenario) throws Throwable {
		//not a model on disk - model was not loaded from file
		if(d_pthFilePath == null) {
			// With no model file path there is nowhere to search from. The conditions below repeat
			// the caller's, so this method can be called alone.
			return false;
		}

		//ignore: valid SMV exists, but user isn't using it
		ScenarioRoot.ScenarioValue<Boolean> enabled = (ScenarioRoot.ScenarioValue) md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_ENABLE).get();
		if(!enabled.customized() || !enabled.value()) {
			return false;
		}

		//ignore: scenario not customizing filename
		ScenarioRoot.ScenarioValue<String> filename = (ScenarioRoot.ScenarioValue) md.scenarios.getScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME).get();
		if(!filename.customized()) {
			return false;
		}

		//ignore: valid SMV exists. customizing scenario exists
		if(filename.value() == null || new File(filename.value()).exists()) {
			return false;
		}

		//traverse from current directory up the filepath to try to find smv file
		File searchRoot = new File(d_pthFilePath);

		// Tries the model file path, then each parent in turn up to the root: for dir/model.pth,
		// first dir/model.pth, then dir, and so on. The first existing match is stored for the
		// scenario and reported in a warning.
		while(searchRoot != null) {
			File found = IOUtil.resolvePath(filename.value(), searchRoot, true);

			if(found != null && found.exists()) {
				md.scenarios.setScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME, found.getPath());
				addWarning(Intl.intl("Updated SMV Location"), found.getPath());
				return true;
			}
			searchRoot = searchRoot.getParentFile();
		}

		return false;
	}

	/**
	 * Four-argument consumer, used by localizePersUnits to pass name, unit index, getter and
	 * setter together.
	 */
	private interface QuadConsumer<T1, T2, T3, T4> {
		void accept(T1 t1, T2 t2, T3 t3, T4 t4);
	}
}
