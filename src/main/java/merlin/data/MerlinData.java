/*
 * Root model object that holds every component of an egress model (scenarios, floors, occupants,
 * profiles, scripts, materials and the rest), routes change events through one event hub, and
 * answers geometric placement queries for occupants. The constructor builds each component, points
 * it back at this model through setDomain, and optionally registers backup tracking. reset and
 * loadFrom replace the model's contents with updates paused, so observers see one batch ending in
 * MODEL_RESET or MODEL_LOADED. The MerlinEvents hub always delivers notifications on the event
 * dispatch thread: it rebuilds topology, drops deleted objects from the selection, and syncs the
 * modified flag before observers run. Threads other than the event dispatch thread take the read
 * lock; writes must happen on the event dispatch thread. Occupant placement casts a ray downward
 * through the geometry locator and then tests each candidate spot for overlapping agents, walls
 * and room filters.
 */
package merlin.data;

import inferno.sim.OccProfileSim;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.BackupHandler;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.Undo;
import merlin.actions.floorextract.GenerateModelFromBIMProps;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.CameraList;
import merlin.data.egress.EgressTopology;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.data.scripting.ScriptGroup;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.tag.TagsUtil;
import merlin.events.EventUtil;
import merlin.events.NonModifyingEvent;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.BitOptions;
import merlin.util.MerlinDepSnapshot;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class MerlinData extends Mediator implements Serializable, IMerlinObj
{
   public static final long serialVersionUID = 1L;

   private static final Logger LOGGER = Logger.getLogger(MerlinData.class.getSimpleName());

   /**
    * Event keys fired against this model. SELECTION_CHANGED is wrapped in NonModifyingEvent while
    * the rest are plain strings; ModifiedListener counts only changes that pass
    * EventUtil.acceptOnlyModifying(), so that wrapper decides whether an event can set the
    * modified flag.
    */
   public static final Object
      SCENARIO_MARKER = "SCENARIO_OVERRIDABLE",
      MODEL_RESET = "MODEL_RESET",
      MODEL_LOADED = "MODEL_LOADED",
      MODEL_BACKUP_RESTORED = "MODEL_BACKUP_RESTORED",
      MODEL_SAVED = "MODEL_SAVED",
      MODIFIED_CHANGED = "MODIFIED_CHANGED",
      SELECTION_CHANGED = new NonModifyingEvent("SELECTION_CHANGED"),
      SUPPORTED_PROPS_CHANGED = "SUPPORTED_PROPS_CHANGED",
      MESH_CHANGED = "MESH_CHANGED";

   /**
    * Defaults to true and displays as the localized "Visible" or "Hidden" text rather than
    * true/false.
    */
   public static final DisplayProp<Boolean> VISIBILITY =
      DisplayProps.build("VISIBILITY", Boolean.class, true, Intl.intl("Visible"), "")
         .attrMarkScenarioSupported()
         .attrFormatValue(vis -> vis ? Intl.intl("Visible") : Intl.intl("Hidden"))
      .attrToProp();

   /**
    * Keys for changes to the parent/child structure of geometry objects.
    */
   public static final Object
      // GEOM
      CHILD_REMOVED = "CHILD_REMOVED",
      CHILDREN_CHANGED = "CHILDREN_CHANGED",
      CHILD_ADDED = "CHILD_ADDED",
      PARENT_CHANGED = "PARENT_CHANGED";

   /**
    * UNITSYSTEM_CHANGED is fired by setUnitSystem, and PREFS_CHANGED is one of the keys that makes
    * BackupEvtListener reapply backup preferences; both are non-modifying.
    */
   public static final Object
   // OTHER
      UNITSYSTEM_CHANGED = new NonModifyingEvent("UNITSYSTEM_CHANGED"),
      SIM_PARAMS_CHANGED = "SIM_PARAMS_CHANGED",
      MONTE_CARLO_CHANGED = "MONTE_CARLO_CHANGED",
      PREFS_CHANGED = new NonModifyingEvent("PREFS_CHANGED");

   /**
    * Default is null, meaning no color is set on the object itself.
    */
   public static final DisplayProp<Color> COLOR =
      DisplayProps.build("MerlinData.COLOR", Color.class, null, Intl.intl("Color"), "")
         .attrMarkScenarioSupported()
      .attrToProp();
   /**
    * Displayed as a rounded percentage: an opacity of 0.456 becomes 45.6, which rounds to 46,
    * shown as 46 %.
    */
   public static final DisplayProp<IOpacity> OPACITY =
      DisplayProps.build("MerlinData.OPACITY", IOpacity.class, new Opacity(1), Intl.intl("Opacity"), "")
         .attrMarkScenarioSupported()
         .attrFormatValue(opac -> new UnitDouble(Math.round(opac.getValue() * 100.0), NonSI.PERCENT).toString())
      .attrToProp();

   /**
    * Plain property with a default seed of 0.
    */
   public static final IPropertySet.Prop<Long> SEED = new IPropertySet.Prop<>("MerlinData.SEED", 0l);

   /**
    * Defaults to an empty tag set, is handed to the simulation under OccProfileSim.PROP_TAGS.key,
    * records dependencies on the referenced tags through TagsUtil.getTagCallback, and is displayed
    * via StringTagsUtil.format.
    */
   public static final ProfileProps.UnaryProp<Set<Tag>> TAGS =
      ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "MerlinData.TAGS", theUtil.makeGeneric(Set.class, null),
         theUtil.emptySet(Tag.class), Intl.intl("Tags"),
         Intl.intl("Defines labels that can be applied to the object to quickly find it later and group with like items."))
      .attrSimKey(OccProfileSim.PROP_TAGS.key)
      .attrDependency(prop -> TagsUtil.getTagCallback(prop))
      .attrFormatValue(tags -> StringTagsUtil.format(TagsUtil.tagsAsStrings(tags)))
      .attrMarkScenarioSupported()
      .attrToProp();


   /**
    * Displays the name of the first material when it is INamed; a null or empty array, or an
    * unnamed first entry, shows as the localized "<default>".
    */
   public static final DisplayProp<IMaterial[]> MATERIAL =
      DisplayProps.build("MATERIAL", IMaterial[].class, new IMaterial[0], Intl.intl("Material"), "")
      .attrMarkScenarioSupported()
      .attrFormatValue(mats -> mats == null || mats.length == 0 || !(mats[0] instanceof INamed)
         ? Intl.intl("<default>")
         : ((INamed) mats[0]).getName())
      .attrToProp();

   public static final Object
      TOPOLOGY = "TOPOLOGY",
      CONNECTION = "CONNECTION";
   /**
    * Defaults to true and is shown as "Enabled" or "Disabled".
    */
   public final static DisplayProp<Boolean> ENABLED =
      DisplayProps.build("ENABLED", true, Intl.intl("Enabled"), "")
         .attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
         .attrMarkScenarioSupported()
         .attrToProp();

   /**
    * Null means the model has no file yet; reset and loadFrom clear it, getNewFilePath falls back
    * to "untitled" names while it is null, and updateBackup passes it to the backup.
    */
   public transient String         filename = null;
   /**
    * Transient, so it is never saved; ModifiedListener sets it on modifying events and
    * reset/loadFrom overwrite it.
    */
   public transient boolean        modified = false;
   /**
    * Not registered as an observer; MerlinEvents.fireNotice calls it directly before the other
    * observers are notified.
    */
   private final transient IEventObserver d_modifiedListener = new ModifiedListener();

   /**
    * Component containers. They are created here and survive reset and loadFrom, which refill them
    * in place, so references held elsewhere stay valid.
    */
   public ScenarioRoot             scenarios = new ScenarioRoot();
   public GeomComposite<ICompElement> sceneGeom = new GeomComposite<>(Intl.intl("Imported Geometry"));
   public FloorComposite           floors = new FloorComposite();
   public OccProfileComp           profiles = new OccProfileComp();
   public VehicleShapeComp         vehicleShapes = new VehicleShapeComp();
   public AssistedEvacTeamComp     assistedEvacTeams = new AssistedEvacTeamComp();
   public EgressAgentComp          agents = new EgressAgentComp(Intl.intl("Occupants"));
   public BehaviorRoot             behaviors = new BehaviorRoot();
   public QueueObjectComp          queues = new QueueObjectComp();
   public ElevatorRoot             elevators = new ElevatorRoot();
   public CameraList               cameras = new CameraList(Intl.intl("Views"));
   public JsonGroup                json = new JsonGroup("");
   public ScriptGroup              customScripts = new ScriptGroup("");
   public MeasurementRegions       regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
   public OccSourceObj.OccSourceComp occSources = new OccSourceObj.OccSourceComp();
   public OccGroupObj.OccGroupComp occGroups = new OccGroupObj.OccGroupComp();
   public OccGroupTypeObj.OccGroupTypeComp occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
   public AttractorComp            attractors = new AttractorComp();
   public AttractorTemplateComp    attractorTemplates = new AttractorTemplateComp();
   /**
    * Wraps attractors and attractorTemplates; getChildren lists this root rather than the two
    * containers.
    */
   public AttractorRootComp        attractorsRoot = new AttractorRootComp(attractors, attractorTemplates);
   @Deprecated public OccTargetComp occLocations = new OccTargetComp();
   public OccTargetComp            occTargets = new OccTargetComp();
   public EgressBlockageComp       blockages = new EgressBlockageComp();
   public TagsComp                 tags = new TagsComp(Intl.intl("Tags"));
   public OccAreaMgr               occAreas = new OccAreaMgr();

   // Default parameter values.
   public final int                defaultOccSpacing = 1;
   /**
    * Shared instance copied into every spec built by getDefaultOccupancySpec.
    */
   public final IOccCount          defaultOccCount = new ConstOccCount(0);

   public final FloorSort          floorSortOptions;
   public final ViewProps          viewProps;   // 3D view properties

   /** @deprecated Only needed to convert old files. */
   public @Deprecated GenerateModelFromBIMProps actionProps;
   /**
    * Set before defaultReadObject in readObject so a stream without this field still ends up with
    * a value; the deprecated actionProps is migrated into it there.
    */
   public ActionProps actionProperties;

   // Unique name generators.
   public INameGenerator scenarioNameGen,
                         roomNameGen,
                         doorNameGen,
                         stairNameGen,
                         rampNameGen,
                         blockageNameGen;
   public IOccNameGen    occNameGen;
   public SequentialNameGen profNameGen;
   public INameGenerator vehicleShapeNameGen,
                         assistedEvacTeamNameGen,
                         cameraNameGen,
                         cameraTourNameGen,
                         densityNameGen,
                         occSourceNameGen,
                         occGroupNameGen,
                         occGroupTypeNameGen,
                         customScriptNameGen,
                         queueObjectNameGen,
                         queueServiceNameGen,
                         queuePathNameGen,
                         attractorsNameGen,
                         behaviorNameGen,
                         occTargetsNameGen,
                         blkgNameGen,
                         animNameGen,
                         tagNameGen;

   public MerlinSelectionModel selection = new MerlinSelectionModel();
   public transient MerlinHierarchy hierarchy = new MerlinHierarchy();
   public Proxies                  proxies = new Proxies();

   /**
    * Replaced, not refilled, by loadFrom, which detaches the old instance from this domain first.
    */
   public SimParams                simParams = new SimParams(); // overall simulation parameters
   public MonteCarlo               monteCarlo;
   public MaterialDB               materials;
   public AnimationDB              animations;

   // A structure for efficiently locating features in the model geometry given 2D or 3D points.
   public final transient GeomLocation geomLocation;
   public final transient AgentOverlapDetector agentOverlapDetector;
   public final transient EgressTopology topology;
   public final transient DisplayFilter displayFilter;
   /**
    * Configured from user preferences by updateBackup; its modified flag is kept in step with the
    * model's by ModifiedListener.
    */
   public final transient ModelBackup backup = new ModelBackup("Pathfinder", "pth", new BackupHandler());

   /**
    * Created only when the constructor is asked for autosave; otherwise it stays null and no
    * backup listener exists.
    */
   private transient BackupEvtListener d_backupListener;
   /**
    * Transient; rebuilt from d_unitSystemInt in readObject.
    */
   private transient UnitSystem        d_unitSystem;
   /**
    * 0 stands for the SI singleton and 1 for anything else; readObject maps 1 back to EnglishUS.
    */
   private int                         d_unitSystemInt = 0; // serialized form of the unit system

   /**
    * Guards model access across threads: lockRead takes its read side only off the event dispatch
    * thread, and the write side is taken only on that thread.
    */
   private final transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();


   // options used when locating occupants
   public static final int
         FOPT_SUPPRESS_BOUNDARIES = 0x2,
         FOPT_ATTACHED_POSITIONS  = 0x4,
         FOPT_VISIBLE_GEOM_ONLY   = 0x8;


   /**
    * Builds a model with egress topology enabled.
    */
   public MerlinData(boolean autosave)
   {
      this(autosave, true);
   }

   /**
    * Order matters here. Events must be installed before anything can pause updates or fire
    * events. Field initializers have already run, so profiles exists when monteCarlo reads
    * profiles.NO_CHANGE. setDomain runs only after every child has been constructed.
    */
   public MerlinData(boolean autosave, boolean topologyEnabled)
   {
      setEvents(new MerlinEvents());

      initNameGenerators();
      floorSortOptions = new FloorSort();
      floorSortOptions.setDomain(this);
      viewProps = new ViewProps();
      viewProps.setDomain(this);
      actionProperties = new ActionProps();

      simParams.setDomain(this);
      monteCarlo = new MonteCarlo(profiles.NO_CHANGE);
      monteCarlo.setDomain(this);
      geomLocation = new GeomLocation(this);
      agentOverlapDetector = new AgentOverlapDetector(this);
      topology = new EgressTopology(this, topologyEnabled);
      displayFilter = new DisplayFilter(this);
      // Without a running Application the library and app-data directories stay null, and the
      // databases are built with null directories.
      File libDir = null;
      if(Application.getApp() != null)
         libDir = new File(Application.getApp().getInstallDir(), "lib");
      materials = new MaterialDB(libDir, Intl.intl("Materials"));
      File appDataDir = null;
      if(Application.getApp() != null)
         appDataDir = new File(Application.getApp().getAppDataDir());
      animations = new AnimationDB(appDataDir, Intl.intl("Animations"));

      setDomain();
      if(autosave)
      {
         // Only autosaving models track MODEL_RESET, MODEL_LOADED, MODEL_SAVED and PREFS_CHANGED;
         // updateBackup applies the current preferences right away.
         d_backupListener = new BackupEvtListener();
         getEvents().addObserver(d_backupListener);
         updateBackup();
      }
   }


   @Override
   public Object clone()
   {
      // With assertions disabled, callers receive null rather than a copy.
      assert false; // Cloning is not supported
      return null;
   }


   @Override
   public long getResultsId()
   {
      return 0;
   }


   // Returns true iff the current thread owns a lock on this MerlinData instance with read access.
   public boolean isReadLockedByCurrentThread()
   {
      // Counts only read holds: a thread that holds just the write lock gets false.
      return d_lock.getReadHoldCount() > 0;
   }


   /**
    * Use with try-with-resources. On the event dispatch thread the returned lock acquires nothing,
    * because that thread also takes the write lock and ReentrantReadWriteLock cannot upgrade a
    * held read lock to a write lock.
    */
   public ReadLock lockRead()
   {
      return new ReadLock(!EventQueue.isDispatchThread());
   }


   /**
    * d_valid records whether this instance actually holds the read lock, and close clears it, so
    * closing twice unlocks only once.
    */
   public class ReadLock implements AutoCloseable
   {
      private boolean d_valid;

      private ReadLock(boolean valid)
      {
         d_valid = valid;

         if(d_valid)
            d_lock.readLock().lock();
      }


      @Override
      public void close()
      {
         if(d_valid)
         {
            d_valid = false;
            d_lock.readLock().unlock();
         }
      }
   }


   /**
    * Off the event dispatch thread this logs a severe message (or fails the assertion when
    * assertions are enabled) and returns a lock that holds nothing, so callers get no exclusion at
    * all.
    */
   public WriteLock lockWrite()
   {
      assert EventQueue.isDispatchThread() : "Writes must be performed on the event dispatch thread";
      if(!EventQueue.isDispatchThread())
         LOGGER.log(Level.SEVERE, "Attempting to acquire a write lock on a non-event dispatch thread, which could lead to deadlock. Restructure code to avoid this condition. Returning an invalid lock.");

      return new WriteLock(EventQueue.isDispatchThread());
   }


   /**
    * Pauses event delivery before locking so every change made under the lock is delivered as one
    * batch. On close the lock is released before resumeUpdates, so whatever resuming triggers runs
    * without the write lock held by this object.
    */
   public class WriteLock implements AutoCloseable
   {
      private boolean d_valid;

      private WriteLock(boolean valid)
      {
         d_valid = valid;

         if(d_valid)
         {
            pauseUpdates();
            d_lock.writeLock().lock();
         }
      }


      @Override
      public void close()
      {
         if(d_valid)
         {
            d_valid = false;
            d_lock.writeLock().unlock();
            resumeUpdates();
         }
      }
   }


   /** Returns all {@link IEgressConnector connectors} in the model that are exits. */
   public List<IEgressConnector> getAllExits()
   {
      // Connectors are gathered from every egress component anywhere under floors before
      // filtering, so exits on nested components are included.
      List<IEgressConnector> connectors = new ArrayList<>();

      for(IEgressComp comp : floors.getDeepMembers(IEgressComp.class))
         comp.getConnectors(connectors);

      List<IEgressConnector> exits = new ArrayList<IEgressConnector>();

      for(IEgressConnector connector : connectors)
         if(connector.isExit())
            exits.add(connector);

      return exits;
   }


   /** Executes the specified supplier on the EDT. Blocks calling thread until the supplier completes. */
   public <T> T ui(Callable<T> worker)
      throws CancellationException
   {
      // Runs directly when already on the event dispatch thread. Otherwise it blocks in
      // invokeAndWait, and the result comes back through a one-element array because the lambda
      // cannot assign a local variable.
      try
      {
         if(EventQueue.isDispatchThread())
            return worker.call();

         // add supplier to queue
         Object[] result = new Object[1];
         // call() turns every failure except CancellationException into a crash, so only
         // cancellation can surface here, wrapped in InvocationTargetException.
         EventQueue.invokeAndWait(()->result[0] = call(worker));

         // return result as generic type
         return (T) result[0];
      }
      catch(InvocationTargetException e)
      {
         // Unwraps cancellation so the background caller sees the same exception as if it had run
         // the worker itself; any other wrapped cause crashes the app and yields null.
         if(e.getCause() instanceof CancellationException)
            throw (CancellationException) e.getCause();
         else
            MerlinApp.crash(e);
         return null;
      }
      catch(CancellationException e)
      {
         throw e;
      }
      catch(Throwable e)
      {
         // Covers worker failures on the dispatch thread path and interruption while waiting; both
         // crash the app and return null.
         MerlinApp.crash(e);
         return null;
      }
   }


   /** Executes the specified runnable on the EDT. Blocks calling thread until the worker completes. */
   public void ui(Runnable worker)
      throws CancellationException
   {
      // EventQueue.invokeAndWait throws an Error when called from the event dispatch thread, so on
      // that thread the worker runs directly.
      try
      {
         if(EventQueue.isDispatchThread())
            worker.run();
         else
            EventQueue.invokeAndWait(worker);
      }
      catch(CancellationException e)
      {
         throw e;
      }
      catch(Throwable e)
      {
         MerlinApp.crash(e);
      }
   }

   /**
    * Wrapper used inside invokeAndWait. Cancellation passes through so ui(Callable) can rethrow
    * it; anything else crashes the app and returns null.
    */
   private <T> T call(Callable<T> worker)
      throws CancellationException
   {
      try
      {
         return worker.call();
      }
      catch(CancellationException e)
      {
         throw e;
      }
      catch(Throwable e)
      {
         MerlinApp.crash(e);
         return null;
      }
   }


   /**
    * Keeps the modified flag and the backup's modified flag in step. fireNotice calls it on each
    * batch of events before the observers are notified.
    */
   private class ModifiedListener implements IEventObserver
   {
      // Animation and undo-status events are ignored, as they do not count as model modifications.
      private boolean isModifiedEvt(Events events)
      {
         IEventRecord<Object> oevts = events.getEvents(Object.class, AnimationDB.class, Animation.class, Undo.UndoStatus.class);

         return !oevts.filterChanges(EventUtil.acceptOnlyModifying()).isEmpty();
      }

      private boolean hasExplicitModify(Events events)
      {
         IEventRecord<MerlinData> mevts = events.getEvents(MerlinData.class);
         return mevts.hasChangedObjs(MODIFIED_CHANGED);
      }


      /**
       * An explicit MODIFIED_CHANGED wins over other changes in the same batch. For example, reset
       * sets modified to false and fires MODIFIED_CHANGED alongside many reset events, so the
       * backup is told false instead of being marked dirty.
       */
      @Override
      public void update(Events events)
      {
         // if the modified flag was explicitly modified then reflect this change in the backup
         if(hasExplicitModify(events))
            backup.setModified(modified);
         // otherwise, if this was a modification event, then ensure that both are set
         else if(isModifiedEvt(events))
         {
            modified = true;
            backup.setModified(true);
         }
      }
   }



   /**
    * Updates stay paused while every child and the extra members outside getChildren (selection,
    * json, scripts, floor sort, view properties) are bound to this model, so the resulting events
    * are delivered together on resume.
    */
   public void setDomain()
   {
      pauseUpdates();

      for(IMerlinObj child : getChildren())
         child.setDomain(this, this);

      selection.setDomain(this);
      json.setDomain(this);
      customScripts.setDomain(this);
      floorSortOptions.setDomain(this);
      viewProps.setDomain(this);

      resumeUpdates();
   }


   /**
    * Only missing generators are created, so generators restored from a file keep their counters.
    * The base-name checks cast to SequentialNameGen and rename older "Blockage" and "Attractor"
    * bases, which means those two generators must be SequentialNameGen instances.
    */
   public void initNameGenerators()
   {
      if(scenarioNameGen == null)
         scenarioNameGen = new SequentialNameGen(Intl.intl("Scenario"), 2);
      if(roomNameGen == null)
         roomNameGen = new SequentialNameGen(Intl.intl("Room"), 2);
      if(doorNameGen == null)
         doorNameGen = new SequentialNameGen(Intl.intl("Door"), 2);
      if(stairNameGen == null)
         stairNameGen = new SequentialNameGen(Intl.intl("Stair"), 2);
      if(rampNameGen == null)
         rampNameGen = new SequentialNameGen(Intl.intl("Ramp"), 2);
      if(blockageNameGen == null)
         blockageNameGen = new SequentialNameGen(Intl.intl("Obstacle"), 2);
      // Renames a generator restored from an older file that used the old base name.
      if(((SequentialNameGen) blockageNameGen).getBaseName().equals(Intl.intl("Blockage"))) // upgrade from older name generator
         ((SequentialNameGen) blockageNameGen).setBaseName(Intl.intl("Obstacle"));
      if(occNameGen == null)
         occNameGen = new SeqOccNameGen("", 5);
      if(profNameGen == null)
         profNameGen = new SequentialNameGen(Intl.intl("Profile"), 2);
      if(vehicleShapeNameGen == null)
         vehicleShapeNameGen = new SequentialNameGen(Intl.intl("VehicleShape"), 2);
      if(assistedEvacTeamNameGen == null)
         assistedEvacTeamNameGen = new SequentialNameGen(Intl.intl("AETeam"), 2);
      if(cameraNameGen == null)
         cameraNameGen = new SequentialNameGen(Intl.intl("View"), 2);
      if(cameraTourNameGen == null)
         cameraTourNameGen = new SequentialNameGen(Intl.intl("Tour"), 2);
      if(densityNameGen == null)
         densityNameGen = new SequentialNameGen(Intl.intl("Region"), 2);
      if(occSourceNameGen == null)
         occSourceNameGen = new SequentialNameGen(Intl.intl("OccSource"), 2);
      if(occGroupNameGen == null)
         occGroupNameGen = new SequentialNameGen(Intl.intl("MovementGroup"), 2);
      if(occGroupTypeNameGen == null)
         occGroupTypeNameGen = new SequentialNameGen(Intl.intl("MovementGroupTemplate"), 2);
      if(customScriptNameGen == null)
         customScriptNameGen = new SequentialNameGen("Script", 2);
      if(queueObjectNameGen == null)
         queueObjectNameGen = new SequentialNameGen(Intl.intl("Queue"), 2);
      if(queuePathNameGen == null)
         queuePathNameGen = new SequentialNameGen(Intl.intl("Path"), 2);
      if(queueServiceNameGen == null)
         queueServiceNameGen = new SequentialNameGen(Intl.intl("Service"), 2);
      if(attractorsNameGen == null)
         attractorsNameGen = new SequentialNameGen(Intl.intl("Trigger"), 2);
      // Same upgrade for trigger names.
      if(((SequentialNameGen) attractorsNameGen).getBaseName().equals(Intl.intl("Attractor")))
         ((SequentialNameGen) attractorsNameGen).setBaseName(Intl.intl("Trigger"));
      if(behaviorNameGen == null)
         behaviorNameGen = new SequentialNameGen(Intl.intl("Behavior"), 2);
      if(occTargetsNameGen == null)
         occTargetsNameGen = new SequentialNameGen(Intl.intl("OccTarget"), 5);
      if(blkgNameGen == null)
         blkgNameGen = new SequentialNameGen(Intl.intl("Obstacle"), 2);
      if(animNameGen == null)
         animNameGen = new SequentialNameGen(Intl.intl("Animation"), 2);
      if (tagNameGen == null)
         tagNameGen = new SequentialNameGen(Intl.intl("Tag"),2);
   }


   /**
    * Empties every component and resets name generators with updates paused, so observers receive
    * a single batch carrying MODIFIED_CHANGED and MODEL_RESET.
    */
   public void reset()
   {
      pauseUpdates();

      scenarios.reset();
      scenarioNameGen.reset();
      floors.reset();
      profiles.reset();
      vehicleShapes.reset();
      assistedEvacTeams.reset();
      agents.reset();
      behaviors.reset();
      queues.reset();
      elevators.reset();
      sceneGeom.reset();
      selection.reset();
      occNameGen.reset();
      densityNameGen.reset();
      vehicleShapeNameGen.reset();
      queueObjectNameGen.reset();
      queueServiceNameGen.reset();
      queuePathNameGen.reset();
      assistedEvacTeamNameGen.reset();
      occSourceNameGen.reset();
      occGroupNameGen.reset();
      occGroupTypeNameGen.reset();
      roomNameGen.reset();
      doorNameGen.reset();
      stairNameGen.reset();
      rampNameGen.reset();
      blockageNameGen.reset();
      simParams.reset();
      monteCarlo.reset(profiles.NO_CHANGE);
      displayFilter.reset();
      floorSortOptions.reset();
      viewProps.reset();
      actionProperties.reset();

      materials.reset();
      animations.reset();
      cameras.reset();
      cameraNameGen.reset();
      json.reset();
      customScripts.reset();
      regions.reset();
      occSources.reset();
      occGroups.reset();
      occGroupTypes.reset();
      attractors.reset();
      attractorsNameGen.reset();
      attractorTemplates.reset();
      occTargets.reset();
      tags.reset();
      tagNameGen.reset();
      occTargetsNameGen.reset();
      blockages.reset();
      blkgNameGen.reset();
      animNameGen.reset();

      // Cleared before the events are fired so that ModifiedListener, seeing MODIFIED_CHANGED,
      // copies false into the backup.
      modified = false;

      getEvents().changed(this, MODIFIED_CHANGED);
      getEvents().changed(this, MODEL_RESET);

      resumeUpdates();

      // Set false again after resumeUpdates, so the model reads as unmodified whatever the flushed
      // notifications did; the filename is cleared because the model no longer corresponds to a
      // file.
      modified = false;
      filename = null;
      System.gc();
   }


   /**
    * The selection was just copied from the other model, so it may refer to that model's
    * containers; swapping them keeps a selected container pointing at this model's instance.
    */
   private void replaceInSel(Object old, Object repl)
   {
      if(selection.isSelected(old))
      {
         selection.deselect(old);
         selection.select(repl);
      }
   }


   /**
    * Copies the content of md into this model's existing containers, which keeps outside
    * references to them valid. simParams, monteCarlo and several name generators are instead taken
    * over by reference, so afterward both models share those objects.
    */
   public void loadFrom(MerlinData md)
   {
      pauseUpdates();

      // The display filter and the spatial locator are cleared first so that nothing from the old
      // geometry survives into the new content.
      displayFilter.reset();
      geomLocation.getLocator().reset();
      scenarios.loadFrom(md.scenarios);
      sceneGeom.loadFrom(md.sceneGeom);
      floors.loadFrom(md.floors);
      profiles.loadFrom(md.profiles);
      vehicleShapes.loadFrom(md.vehicleShapes);
      assistedEvacTeams.loadFrom(md.assistedEvacTeams);
      agents.loadFrom(md.agents);
      behaviors.loadFrom(md.behaviors);
      queues.loadFrom(md.queues);
      elevators.loadFrom(md.elevators);
      cameras.loadFrom(md.cameras);
      json.loadFrom(md.json);
      customScripts.loadFrom(md.customScripts);
      regions.loadFrom(md.regions);
      occSources.loadFrom(md.occSources);
      occGroups.loadFrom(md.occGroups);
      occGroupTypes.loadFrom(md.occGroupTypes);
      attractors.loadFrom(md.attractors);
      attractorTemplates.loadFrom(md.attractorTemplates);
      occTargets.loadFrom(md.occTargets);
      blockages.loadFrom(md.blockages);
      tags.loadFrom(md.tags);
      selection.loadFrom(md.selection);
      // reassign items in the current selection that are being replaced
      replaceInSel(md.scenarios, this.scenarios);
      replaceInSel(md.agents, this.agents);
      replaceInSel(md.behaviors, this.behaviors);
      replaceInSel(md.queues, this.queues);
      replaceInSel(md.elevators, this.elevators);
      replaceInSel(md.sceneGeom, this.sceneGeom);
      replaceInSel(md.floors, this.floors);
      replaceInSel(md.profiles, this.profiles);
      replaceInSel(md.vehicleShapes, this.vehicleShapes);
      replaceInSel(md.assistedEvacTeams, this.assistedEvacTeams);
      replaceInSel(md.cameras, this.cameras);

      replaceInSel(md.json, this.json);
      replaceInSel(md.customScripts, this.customScripts);
      replaceInSel(md.regions, this.regions);
      replaceInSel(md.occSources, this.occSources);
      replaceInSel(md.occGroups, this.occGroups);
      replaceInSel(md.occGroupTypes, this.occGroupTypes);
      replaceInSel(md.attractorsRoot, this.attractorsRoot);
      replaceInSel(md.attractors, this.attractors);
      replaceInSel(md.attractorTemplates, this.attractorTemplates);
      replaceInSel(md.occTargets, this.occTargets);
      replaceInSel(md.blockages, this.blockages);
      replaceInSel(md.tags, this.tags);

      // The old instance is detached before the replacement is bound to this model.
      simParams.setDomain(null);
      simParams = md.simParams;
      simParams.setDomain(this);
      monteCarlo.setDomain(null);
      monteCarlo = md.monteCarlo;
      monteCarlo.setDomain(this);
      // Unique name generators
      scenarioNameGen = md.scenarioNameGen;
      occNameGen = md.occNameGen;
      roomNameGen = md.roomNameGen;
      doorNameGen = md.doorNameGen;
      stairNameGen = md.stairNameGen;
      rampNameGen = md.rampNameGen;
      blockageNameGen = md.blockageNameGen;
      cameraNameGen = md.cameraNameGen;
      densityNameGen = md.densityNameGen;
      occSourceNameGen = md.occSourceNameGen;
      occGroupNameGen = md.occGroupNameGen;
      occGroupTypeNameGen = md.occGroupTypeNameGen;
      attractorsNameGen = md.attractorsNameGen;
      occTargetsNameGen = md.occTargetsNameGen;
      blkgNameGen = md.blkgNameGen;
      animNameGen = md.animNameGen;
      tagNameGen = md.tagNameGen;
      floorSortOptions.loadFrom(md.floorSortOptions);
      viewProps.loadFrom(md.viewProps);
      actionProperties.loadFrom(md.actionProperties);
      materials.loadFrom(md.materials);
      animations.loadFrom(md.animations);

      // Goes through setUnitSystem so the serialized unit code is updated and UNITSYSTEM_CHANGED
      // is fired.
      setUnitSystem(md.getUnitSystem());

      // The modified state comes from md, but filename always ends up null regardless of
      // md.filename.
      modified = md.modified;
      getEvents().changed(this, MODIFIED_CHANGED);
      getEvents().changed(this, MODEL_LOADED);

      resumeUpdates();

      filename = null;
      System.gc();
   }


   // Returns a path for a new file with the given suffix.
   public Path getNewFilePath(String suffix)
   {
      // Resolution order: with no filename, a localized "untitled" name in the working directory.
      // Otherwise, a path inside the active scenario's output directory, created if needed. If
      // that fails with an IOException, the model file name without its extension plus the suffix.
      // If any path is invalid, the non-localized "untitled" plus the suffix.
      try
      {
         if(filename == null)
            return Path.of(Intl.intl("untitled") + suffix);

         try
         {
            SimOutputDir scenarioDir =
                  ScenarioUtil.getOutputDir(filename, scenarios.getActive().getName(),
                  scenarios.flatten(Scenario.class).size(), 0, 1);
            // The suffix is turned into a relative path and resolved under the scenario output
            // directory.
            Path path = scenarioDir.current.getFilePath(Path.of(suffix));
            Files.createDirectories(path.getParent());

            return path;
         }
         catch(IOException e)
         {
         }

         return Path.of(guiUtil.getFileNameNoExt(filename) + suffix);
      }
      catch(InvalidPathException e)
      {
      }

      return Path.of("untitled" + suffix);
   }


   /**
    * Returns a new spec on each call, with spacing 1 and the shared zero-count default.
    */
   public OccupancySpec getDefaultOccupancySpec()
   {
      OccupancySpec occ = new OccupancySpec();

      occ.setSpacing(defaultOccSpacing);
      occ.setOccCount(defaultOccCount);

      return occ;
   }


   /**
    * Brings the agent overlap detector and the geometry locator up to date with whatever has been
    * marked dirty.
    */
   public void updateSearches()
   {
      agentOverlapDetector.updateDirty();
      geomLocation.updateDirty();
   }


   public void updateTopology()
   {
      topology.update();
   }


   /** Merlin events, which contain information about which objects were changed and overrides the
    * {@link Events#fireNotification()} function to perform updates such as verifying that all
    *  selected objects still exist. */
   private class MerlinEvents extends Events
   {
      /**
       * Steps, in order: show the wait cursor; rebuild topology under the write lock; with updates
       * paused, deselect every object removed in this batch, so the selection never refers to
       * deleted objects; resume; update the modified flags; then notify the observers. The finally
       * block restores the cursor even if a step throws.
       */
      private void fireNotice()
      {
         Application app = Application.getApp();

         // indicate that the app is busy
         if(app != null)
            app.beginWaitCursor();

         try
         {
            // Since the model has changed, the topology must be updated first.
            d_lock.writeLock().lock();
            try
            {
               updateTopology();
            }
            finally
            {
               d_lock.writeLock().unlock();
            }

            pauseUpdates(false);
            // deselect all objects that no longer exist
            d_lock.writeLock().lock();
            try
            {
               for(EventChannel<?> channel : getAffectedChannels(Object.class))
                  selection.deselectAll(channel.getRemovedObjs());
            }
            finally
            {
               d_lock.writeLock().unlock();
            }
            resumeUpdates();

            // Keep the backup's modified flag up-to-date with changes to the modified flag.
            d_modifiedListener.update(this);

            super.fireNotification();
         }
         finally
         {
            if(app != null)
               app.endWaitCursor();
         }
      }


      /**
       * Delivery is routed through ui, so observers always run on the event dispatch thread and a
       * background thread that triggers a notification blocks until delivery finishes.
       */
      @Override
      protected void fireNotification()
      {
         Runnable noticer = new Runnable() {
            @Override public void run()     { fireNotice(); }
         };

         ui(noticer);
      }
   }


   public Floor activeFloor()
   {
      return floors.getActive();
   }


   @Override
   public boolean isComposite()
   {
      return true;
   }


   /**
    * The order here is the traversal order for setDomain and for dependency snapshots.
    * Arrays.asList returns a fixed-size list, so callers cannot add or remove entries. Selection,
    * json, custom scripts and the view and sort options are not listed and are bound separately.
    */
   @Override
   public Collection<? extends IMerlinObj> getChildren()
   {
      return Arrays.asList(
         scenarios, materials, animations, cameras, sceneGeom, profiles, vehicleShapes,
         assistedEvacTeams, behaviors, queues, occSources, agents, occGroups, occGroupTypes,
         occTargets, attractorsRoot, blockages, elevators, floors, regions, tags, actionProperties,
         monteCarlo);
   }


   @Override
   public MerlinData getDomain()
   {
      return this;
   }


   /**
    * The model is its own domain (getDomain returns this), so being assigned a domain has no
    * effect.
    */
   @Override
   public void setDomain(MerlinData domain, IMerlinObj parent)
   {
   }


   @Override
   public void setDomain(MerlinData owner)
   {
   }


   @Override
   public boolean changedEvt(Object... changes)
   {
      return false;
   }


   /**
    * Pauses the shared event hub; each call must be matched by resumeUpdates, or events stay held
    * back.
    */
   @Override
   public void pauseUpdates()
   {
      getEvents().pause();
   }


   @Override
   public boolean resumeUpdates()
   {
      return getEvents().resume();
   }


   public AgentOverlapDetector getOverlapDetector()
   {
      return agentOverlapDetector;
   }


   /**
    * The profile's shoulder width also serves as the maximum downward search distance: with a
    * width of 0.5 length units, the ray starts just above loc and travels 0.5 + 1e-6 units.
    */
   public OccLocation findValidOccLocation(
      OccProfile prof, long profileSeed, Point3d loc, double orient, int options,
      Predicate<EgressAgent> toIgnore)
   {
      UnitDouble shoulderWidth = EgressAgent.getShoulderWidth(prof, profileSeed);
      return findValidOccLocation(prof.getProperty(OccProfile.PROP_SHAPE), loc,
         EgressAgent.getShoulderWidth(prof, profileSeed), shoulderWidth.getValue(Geometry.LENGTH_UNIT),
         orient, options, EgressAgent.getRoomFilter(prof), toIgnore);
   }


   /**
    * Uses the shoulder width as the search distance and ignores no agents.
    */
   public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d loc, UnitDouble shoulderWidth,
      double angle, int options, Predicate<IEgressOccupiable> roomFilter)
   {
      return findValidOccLocation(shape, loc, shoulderWidth,
         shoulderWidth.getValue(Geometry.LENGTH_UNIT), angle, options, roomFilter,
         Filters.alwaysFalse());
   }


   /** Finds the floor to place an occupant at the specified location, if possible. This will cast a
    * ray downward and use the intersections to determine the occupant's location, if located on a
    * floor/room feature.
    * @param loc The initial spine position.
    * @param shoulderWidth The occupant's shoulder width. */
   public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d loc, UnitDouble shoulderWidth,
      double maxZDist, double angle, int options, Predicate<IEgressOccupiable> roomFilter,
      Predicate<EgressAgent> toIgnore)
   {
      // The ray starts 1e-6 above loc so that a floor lying exactly at loc.z is still hit, and the
      // search length is extended by the same amount. A null result comes either from finding no
      // surface or from first reaching a room that does not allow occupants; in both cases the
      // spot is evaluated in place without a room.
      double shoulderWidthVal = shoulderWidth.getValue(Geometry.LENGTH_UNIT);
      Point3d begin = new Point3d(loc.x, loc.y, loc.z+1e-6);
      OccLocation occLoc = findValidOccLocation(shape, begin, GeomConstants.VEC3D_ZNEG, maxZDist + 1e-6,
         shoulderWidth, angle, options, roomFilter, toIgnore);

      // if no room intersection found on the floor below, try at the position itself
      if(occLoc == null)
      {
         // With no room known there are no boundaries to test, and the flag also skips wall checks
         // if one were given.
         options |= FOPT_SUPPRESS_BOUNDARIES;

         double radius = shoulderWidthVal * 0.5;
         occLoc = getValidOccLoc(shape, null, loc, radius, angle, options, roomFilter, toIgnore);
      }

      return occLoc;
   }


   public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d rayBegin, Vector3d rayDirN,
      double maxDist, UnitDouble shoulderWidth, double angle, int options,
      Predicate<IEgressOccupiable> roomFilter, Predicate<EgressAgent> toIgnore)
   {
      double shoulderWidthVal = shoulderWidth.getValue(Geometry.LENGTH_UNIT);
      double radius = shoulderWidthVal * 0.5;
      // Whether or not geometry is visible does not affect whether it can constrain agent motions,
      // so this should be disabled by default, but some tasks (particularly GUI tasks) need
      // visibility filtering.
      int finderOptions = (options & FOPT_VISIBLE_GEOM_ONLY) == 0 ? 3 : 0;
      Collection<Pair<IEgressOccupiable, Point3d>> isects =
         findRayIsects(rayBegin, rayDirN, maxDist, IEgressOccupiable.class, finderOptions);

      if(isects.isEmpty())
         return null;

      // Return the first location that is fully valid. If no such location is found, return the
      // first location found.
      OccLocation first = null;
      // Intersections arrive nearest first. A location is fully valid when it has a room, overlaps
      // no walls, passes the room filter and touches no agents. If a room that forbids occupants
      // is reached before a fully valid spot is found, the method returns null even when a partial
      // candidate was already recorded.
      for(Pair<IEgressOccupiable, Point3d> isect : isects)
      {
         if(!isect.v1.getOccupantsAllowed())
            return null;

         // getDomain() is this model.
         OccLocation loc = getDomain().getValidOccLoc(shape, isect.v1, isect.v2, radius, angle,
            options, roomFilter, toIgnore);

         if(loc.room != null && !loc.overlapsWalls && !loc.failsFilter &&
            loc.getOverlappingAgents().isEmpty())
            return loc;

         if(first == null)
            first = loc;
      }

      // The list is non-empty and every iteration either returns or has already set first, so
      // first is set here.
      assert first != null;

      return first;
   }


   /** @return The intersection pairs ordered by distance along the ray. */
   private <T extends IMerlinGeomSrc> Collection<Pair<T, Point3d>> findRayIsects(Point3d p1, Vector3d rayDirN,
      double maxDist, final Class<T> type, int options)
   {
      // Keyed by squared distance, so iteration runs nearest first: hits at distances 2 and 1 get
      // keys 4 and 1 and come out as 1, then 4. Two hits at exactly the same distance share a key,
      // and only the later one is kept.
      final Map<Double, Pair<T, Point3d>> isects = new TreeMap<Double, Pair<T, Point3d>>();
      // The same ray test serves two purposes: it prunes the locator's spatial search and it is
      // passed to pickPoints to compute the exact hits.
      RayAABoxTest tester = new RayAABoxTest(p1, rayDirN, maxDist, 1e-6);

      IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
         // We're only interested in the points being collected.
         List<Point3d> d_points = new ArrayList<>();
         IIsectCollector d_isects = new IIsectCollector() {
            @Override public void validate() throws CancellationException   { }

            public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
            {
               d_points.add(p);
            }

            @Override public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
               Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps faceProps)
            {
               d_points.add(p);
            }

            @Override public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
            {
               d_points.add(p);
            }};

         // Only faces are picked for ray intersections.
         DefaultFilter d_filter = new DefaultFilter(GeomType.FACE);

         // Called by the locator for each candidate it finds; objects that are not of the
         // requested type are skipped.
         @Override public void mark(IDisplayableGeomSrc obj, Containment ctmt)
         {
            if(!type.isInstance(obj))
               return;

            d_points.clear();

            type.cast(obj).pickPoints(d_isects, d_filter, p1, rayDirN, maxDist, tester);
            for(Point3d p : d_points)
            {
               // Squared distance gives the same order as true distance and avoids a square root.
               double dist = p1.distanceSquared(p);
               isects.put(dist, new Pair<>(type.cast(obj), p));
            }
         }
      };

      geomLocation.getLocator().find(tester, result, options);

      return isects.values();
   }


   /** Checks the occupant location for validity, returning the location with its overlap and
    *  filter results.
    * @param room Room where the occupant is located, if determined. May be null. */
   private OccLocation getValidOccLoc(OccProfile.OccShape shape, IEgressOccupiable room, Point3d loc,
      double radius, double angle, int options, Predicate<IEgressOccupiable> roomFilter,
      Predicate<EgressAgent> toIgnore)
   {
      // Agent overlap is checked even when no room is known. A null room never fails the filter.
      // The do/while(false) lets break skip the wall tests when the room is null or boundaries are
      // suppressed.
      BitOptions opts = new BitOptions(options);

      Collection<EgressAgent> overlappingOccs =
         agentOverlapDetector.detectOverlap(shape, loc, radius, angle, opts.get(FOPT_ATTACHED_POSITIONS), toIgnore);
      boolean failsFilter = room != null && !roomFilter.test(room);
      boolean overlapsWall = false;

      do
      {
         if(room == null || (opts.get(FOPT_SUPPRESS_BOUNDARIES)))
            break;

         // Check for collisions with partitions. Take the vehicle shape into account instead of using the spine position.
         if(shape == null || shape.type.equals(VehicleShape.ShapeType.CYLINDER))
         {
            // Cylindrical or unspecified shapes count as touching a wall when any nearby boundary
            // lies closer than the radius: with radius 0.25, a boundary point 0.2 away overlaps,
            // while one 0.3 away does not.
            ITest<AABox> test = new BoundingSphere(loc, radius);

            List<? extends ICurve> nearBounds = RoomUtil.findBoundaries(room, test);
            for(ICurve boundarySeg : nearBounds)
            {
               Point3d nearestPt = boundarySeg.project(loc, 1e-6);
               if(loc.distance(nearestPt) < radius)
               {
                  overlapsWall = true;
                  break;
               }
            }
         }
         else
         {
            // Vehicle shapes are tested as a polygon: a boundary vertex inside it, or a boundary
            // segment crossing one of its edges, counts as an overlap. Attached positions use the
            // outer points so that separation between vehicles is preserved.
            Point3d [] pointsOnFace = shape.vehicleShape.getBodyPoints(loc, angle);
            if(opts.get(FOPT_ATTACHED_POSITIONS)) // must check against exterior positions to maintain collision separation
               pointsOnFace = shape.vehicleShape.getOuterPoints(loc, angle);
            ITest<AABox> test = new AABox(pointsOnFace);
            List<? extends ICurve> nearBounds = RoomUtil.findBoundaries(room, test);
            for(ICurve boundarySeg : nearBounds)
            {
               Mesh segments = boundarySeg.getSegments(1e-6);

               // Check for vertices within the face.
               for(Point3d p : segments.vertices)
               {
                  if(Inter3D.pointInPoly(1e-6, p, pointsOnFace))
                  {
                     overlapsWall = true;
                     // This break leaves only the vertex loop, and the edge break below leaves
                     // only the innermost loop; the remaining checks still run, but nothing can
                     // reset overlapsWall to false.
                     break;
                  }
               }

               // Check for line segs intersecting the edges of the shape.
               Collection<IGeom> lineSegs = segments.explode(new ArrayList<IGeom>());
               for(IGeom l : lineSegs)
               {
                  if (!(l instanceof LineSeg))
                     continue;
                  LineSeg lineSeg = (LineSeg) l;
                  // Check for each edge of the face.
                  for(int i = 0; i < pointsOnFace.length; i++)
                  {
                     Point3d p1 = pointsOnFace[i];
                     // The modulo closes the polygon: with four points the edges are 0-1, 1-2, 2-3
                     // and 3-0.
                     Point3d p2 = pointsOnFace[(i + 1) % pointsOnFace.length];

                     if(Inter3D.getLineSegLineSegIntersection(
                        lineSeg.p1, lineSeg.p2, p1, p2, 1e-6, 1e-6) != null)
                     {
                        overlapsWall = true;
                        break;
                     }
                  }
               }
            }
         }
      }
      while(false);

      return new OccLocation(room, overlappingOccs, overlapsWall, failsFilter, loc);
   }


   /**
    * Model objects are judged by their entry point. Other displayable geometry must be visible
    * itself and must not be removed by the display filter. Any other object depends only on the
    * display filter.
    */
   public boolean isVisible(Object obj)
   {
      if(obj instanceof IMerlinObj)
         return isVisible((IMerlinObj) obj);
      else if(obj instanceof IDisplayableGeomSrc)
      {
         boolean basevis = ((IDisplayableGeomSrc) obj).isVisible();
         return basevis && !displayFilter.filter(obj);
      }
      else
         return !displayFilter.filter(obj);
   }

   public boolean isVisible(IMerlinObj obj)
   {
      return EntryPointFactory.get(obj).isVisible(this, obj);
   }

   /**
    * Unlike setUnitSystem, this fires no event and leaves d_unitSystemInt unchanged, so the value
    * that gets saved still reflects the last setUnitSystem call or the loaded file.
    */
   public void setInitialUnitSystem(UnitSystem us)
   {
      d_unitSystem = us;
   }

   public void setUnitSystem(UnitSystem us)
   {
      d_unitSystem = us;
      // This is an identity check against the SI singleton: any other unit system is stored as 1,
      // and readObject restores 1 as EnglishUS.
      d_unitSystemInt = (us == SIUS.getInstance()) ? 0 : 1;
      getEvents().changed(this, UNITSYSTEM_CHANGED);
   }

   public UnitSystem getUnitSystem()
   {
      return d_unitSystem;
   }


   /**
    * Covers all scenarios and names no target objects.
    */
   public MerlinDepSnapshot takeFullDependencySnapshot()
   {
      return takeDependencySnapshot(MerlinDepSnapshot.ALL_SCENARIOS, Collections.emptySet());
   }


   /** Returns a snapshot of the dependencies for all {@link Scenario}s in the model that match the
    *  given filter on which the specified objects may depend.
    * @param scenarios A filter function for the scenarios to be evaluated.
    * @param interestingTargets Objects that may be dependent upon. */
   public MerlinDepSnapshot takeDependencySnapshot(
      Predicate<? super Scenario> scenarios, Collection<?> interestingTargets)
   {
      // The traversal starts from getChildren, so only components listed there contribute
      // dependencies.
      MerlinDepSnapshot deps = new MerlinDepSnapshot(this, scenarios, interestingTargets);
      deps.start(this, getChildren());
      return deps;
   }


   /**
    * Every material in the database is offered as a target; the result keeps the materials
    * directly depended on, using identity rather than equals.
    */
   public Set<Material> getMaterialsInUse(Predicate<? super Scenario> scenarios)
   {
      MerlinDepSnapshot deps = takeDependencySnapshot(scenarios, materials.flatten(Material.class));
      Set<Material> result = new LinkedIdentityHashSet<>();
      result.addAll(theUtil.filter(deps.getAllDirectDependedOn(), Material.class));
      return result;
   }


   /**
    * Deserialization skips this class's constructor and field initializers, so its transient
    * members, such as d_lock, topology and backup, stay null in the restored instance. Only the
    * fields set here are rebuilt.
    */
   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      // default for files saved without action properties
      actionProperties = new ActionProps();

      in.defaultReadObject();

      // Any stored value other than 0 is read as English units.
      if(d_unitSystemInt == 0)
         d_unitSystem = SIUS.getInstance();
      else
         d_unitSystem = EnglishUS.getInstance();

      // Older files store the BIM action properties in the deprecated field; they are moved under
      // the "GenerateModelFromBIMProps" key and the old field is cleared so they are not carried
      // twice.
      if(actionProps != null)
      {
         actionProperties.setActionProps("GenerateModelFromBIMProps", actionProps);
         actionProps = null;
      }
   }


   /**
    * Reapplies backup settings whenever the model's file identity may have changed or the
    * preferences were edited.
    */
   private class BackupEvtListener implements IEventObserver
   {
      @Override
      public void update(Events events)
      {
         IEventRecord<MerlinData> evts = events.getEvents(MerlinData.class);

         // track new file or if the prefs changed
         if(evts.hasChangedObjs(MODEL_RESET, MODEL_LOADED, MODEL_SAVED, PREFS_CHANGED))
            updateBackup();
      }
   }


   /**
    * Reads the current preferences on each call. The autosave interval is read in minutes. The
    * custom directory path is pushed only while that option is on, so switching it off leaves the
    * previously set path in the backup.
    */
   private void updateBackup()
   {
      // get backup preferences
      UnitDouble autosavePeriod = MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE);
      backup.setAutosavePeriod(autosavePeriod);
      backup.setFilename(filename);

      boolean autosaveEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE);
      backup.setAutosaveEnabled(autosaveEnabled);

      boolean backupEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN);
      backup.setBackupEnabled(backupEnabled);

      boolean customBackDirEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR);
      backup.setUseCustomBackupDir(customBackDirEnabled);

      if(customBackDirEnabled)
      {
         String customBackupDir = MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
         backup.setCustomBackupDir(customBackupDir);
      }
   }
}
