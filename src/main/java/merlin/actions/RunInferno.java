/*
 * Drives the run-simulation action: the user picks scenarios, the model is checked and saved,
 * output folders and per-variation inputs are built, and then one engine after another runs on a
 * background thread. The work splits into a chain of validation helpers, prepareEngines (which
 * returns one InfernoData per scenario variation plus the shared output root), and the static run
 * loop, which is steered through the IRunApi Responder. COUNT is the shared state: checkInProgress
 * reads it to refuse a second run while a simulation thread is alive. Dialogs are shown before any
 * engine is created, and each engine is built on the event-dispatch thread from a lazily supplied,
 * possibly disk-cached input.
 */
package merlin.actions;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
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
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.vecmath.Point3d;

import merlin.ErrorAnalysis;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccSourceObj;
import merlin.data.RestorableProperties;
import merlin.data.SimParams;
import merlin.data.egress.ScenarioSimError;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.IUnreachable;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.montecarlo.SimulationInputList;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.ScenarioVariationKey;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.ABooleanListDlg;
import merlin.gui.RunSimDlg;
import merlin.mv.ModelView;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import montecarlo.ProcessResults;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SmvParseUtil;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Menu operation that starts a simulation run; the debug and normal hooks below share it and
 * differ only in the flag given to the constructor.
 */
@SuppressWarnings("serial")
public class RunInferno extends AMerlinOp
{
	public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png"); //$NON-NLS-1$
	public static final UIHook UI_HOOK_RUN = new UIHook(new RunInferno(false), Intl.intl("&Run Simulation...,-,Run Simulation"), ICON); //$NON-NLS-1$
	/**
	 * Same action with the debug flag set, which prepareEngines passes on into every variation's
	 * Param.
	 */
	public static final UIHook UI_HOOK_DEBUG = new UIHook(new RunInferno(true), Intl.intl("&Debug Simulation...,-,Debug Simulation"), null); //$NON-NLS-1$

	private static final Logger LOGGER = Logger.getLogger(RunInferno.class.getName());

	/**
	 * Number of simulation threads now running; the run thread raises it on start and lowers it in
	 * a finally block, so checkInProgress only blocks while a thread is actually alive.
	 */
	public static final AtomicInteger COUNT = new AtomicInteger(0);

	/**
	 * Passed to prepareEngines and from there into InfernoData parameter creation for every
	 * variation.
	 */
	private final boolean d_debug;

	public RunInferno(boolean debug)
	{
		d_debug = debug;
	}

	/**
	 * Runs on the event thread. It asks which scenarios to run, remembers that choice in the
	 * model, prepares the engines, starts the run loop and wires the progress dialog to it. A
	 * cancel anywhere in preparation hides the dialog and detaches the log handler. The handler is
	 * detached again when the run thread ends, and removing a handler that is no longer present
	 * does nothing.
	 */
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		JFrame parentFrame = app.getActiveFrame();
		// Sorted copy so the chooser and the single-scenario path both list scenarios in the same
		// order.
		List<Scenario> existingScenarios = new ArrayList<>(md.scenarios.flatten(Scenario.class));
		existingScenarios.sort(ScenarioUtil.SCENARIO_SORTER);
		// With no saved choice yet, every existing scenario counts as previously chosen, so all of
		// them start checked.
		ActionProps props = (ActionProps)md.actionProperties.getActionProps(ActionProps.KEY);
		if (props == null)
		{
			props = new ActionProps();
			props.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(existingScenarios));
		}
		// Drops remembered scenarios that were deleted since the last run, so the chooser only
		// pre-checks scenarios that still exist.
		Set<Scenario> lastRunScenarios = props.get(ActionProps.PROP_SCENARIOS).stream()
				.filter(s -> existingScenarios.contains(s))
				.collect(Collectors.toSet());
		Collection<Scenario> chosenScenarios;
		// The chooser is only shown when there is a real choice; with one or zero scenarios, all
		// of them run.
		if (existingScenarios.size() > 1)
		{
			ScenarioChooserDialog dialog = new ScenarioChooserDialog(parentFrame,
					Intl.intl("Run Scenarios"), //$NON-NLS-1$
					Intl.intl("Scenarios"), //$NON-NLS-1$
					Intl.intl("Select the Scenarios to run:")); //$NON-NLS-1$
			dialog.setAvailObjs(existingScenarios);
			dialog.setObjectSelectionState(lastRunScenarios, Collections.emptySet());
			// Any result other than 1 from the modal dialog abandons the action before anything is
			// saved or validated.
			if (dialog.doModal() != 1)
				return;
			chosenScenarios = dialog.getSelectedObjs(Scenario.class).stream()
					.sorted(ScenarioUtil.SCENARIO_SORTER).toList();
		}
		else
		{
			chosenScenarios = existingScenarios;
		}
		// The chosen set is stored under the write lock even if preparation later fails, so the
		// next run starts from this choice.
		try (MerlinData.WriteLock lock = md.lockWrite())
		{
			props.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(chosenScenarios));
			md.actionProperties.setActionProps(ActionProps.KEY, props);
		}

		// Created up front so it can show a wait cursor during preparation; prepareEngines opens
		// it through showDlg only after the quick checks and overwrite prompt have passed.
		RunSimDlg dlg = new RunSimDlg(parentFrame);
		dlg.beginWaitCursor();
		Runnable showDlg = new Runnable()
		{
			@Override
			public void run()
			{
				dlg.doModeless();
			}
		};
		// Redirect default logging output
		Handler dlgHandler = dlg.createLogHandler();
		dlgHandler.setLevel(Level.INFO);
		// The handler is added to the root logger so LOGGER.info calls from preparation and from
		// the run thread appear in the dialog.
		Logger.getLogger("").addHandler(dlgHandler); //$NON-NLS-1$
		Runnable removeDefaultLogger = () -> Logger.getLogger("").removeHandler(dlgHandler); //$NON-NLS-1$
		// Closing the dialog detaches the handler, so a closed dialog no longer receives log
		// records.
		dlg.addWindowListener(new WindowAdapter()
		{
			// This runs on the Event Dispatching thread:
			@Override
			public void windowClosed(WindowEvent e)
			{
				removeDefaultLogger.run();
			}
		});

		// Prepare and check the engines:
		List<InfernoData> infernos;
		MultiSimulationOutputDir outDir;
		try {
			// Throws CancelledException while another simulation thread is running, which ends the
			// action through the catch below.
			checkInProgress(app);
			Pair<List<InfernoData>, MultiSimulationOutputDir> engines = prepareEngines(app, md, chosenScenarios, showDlg, d_debug);
			infernos = engines.v1;
			outDir = engines.v2;
			// An empty engine list means there is nothing to run, so the dialog is left as it is
			// and the loop is never started.
			if (infernos.isEmpty() || infernos.contains(null))
				return;
		} catch (CancelledException e)
		{
			// A cancel during preparation leaves no run thread to clean up later, so the handler
			// has to be removed here.
			dlg.setVisible(false);
			removeDefaultLogger.run();
			return;
		} finally
		{
			dlg.endWaitCursor();
		}

		// Run, and let the dialog offer a scenario picker for the results:
		IRunApi api = run(dlg, dlg.prepareRunCallback(), app.getPrefs(), infernos, outDir);
		// Output directories are kept as keys so statuses can still be looked up after the engine
		// data is released; the Responder keys statuses by these same instances.
		List<SimOutputDir> simKeys = infernos.stream().map(data -> data.outputDir).toList();
		infernos = null; // Try to give hint to the VM that we want to garbage collect all those engines.
		Runnable showResults = () -> {
			// Rebuilt each time results are shown, so scenarios deleted or renamed since the run
			// started are left out of the picker.
			Map<String, Scenario> nameScenarioLookup = new HashMap<>();
			// Name lookup, because SimOutputDir only carries the scenario's name and the picker
			// needs the Scenario itself.
			md.scenarios.flatten(Scenario.class).forEach(s -> nameScenarioLookup.put(s.getName(), s));
			LinkedHashMap<ScenarioVariationKey, SimOutputDir> options = simKeys.stream()
					.filter(key -> nameScenarioLookup.containsKey(key.scenarioName()))
					.collect(Collectors.toMap(key -> new ScenarioVariationKey(nameScenarioLookup.get(key.scenarioName()), key.variationIndex(), key.variationCount()), key -> key, (v1, v2) -> v2, LinkedHashMap::new));
			// Nothing to offer when none of the run's scenarios still exist by name.
			if (options.isEmpty())
				return;
			// The default choice is the first variation still in progress, else the first
			// completed one, else the last entry in run order.
			var recentlyRunning = options.entrySet().stream()
					.filter(pair -> api.getStatus(pair.getValue()) == ScenarioStatus.IN_PROGRESS)
					.findFirst()
					.orElseGet(() -> options.entrySet().stream()
							.filter(entry -> api.getStatus(entry.getValue()) == ScenarioStatus.COMPLETED)
							.findFirst()
							.orElseGet(() -> {
								Map.Entry<ScenarioUtil.ScenarioVariationKey, SimOutputDir> last = null;
								for (var it = options.entrySet().iterator(); it.hasNext(); )
									last = it.next();
								return last;
							}));
			ScenarioVariationKey defaultOption = recentlyRunning.getKey();
			// Builds the picker label. A single variation shows its own status; a group of
			// variations gets one combined status plus a completed count.
			Function<Collection<ScenarioUtil.ScenarioVariationKey>, String> describeRun = variationKeys -> {
				if (variationKeys.isEmpty())
				{
					assert false;
					return ""; //$NON-NLS-1$
				}
				else if (variationKeys.size() == 1)
				{
					ScenarioUtil.ScenarioVariationKey key = variationKeys.iterator().next();
					return String.format(Intl.intl("%1$s [%2$s]"), //$NON-NLS-1$
							key.scenario().getName(), api.getStatus(options.get(key)).desc);
				}
				else
				{
					// Tally of statuses across the group; Integer::sum adds 1 for each variation
					// that has that status.
					Map<ScenarioStatus, Integer> statusCounts = new HashMap<>();
					for (ScenarioUtil.ScenarioVariationKey key : variationKeys)
					{
						ScenarioStatus status = api.getStatus(options.get(key));
						statusCounts.merge(status, 1, Integer::sum);
					}
					int numVariations = variationKeys.size();
					int completedVariations = statusCounts.getOrDefault(ScenarioStatus.COMPLETED, 0);
					// Combined status precedence: in progress, then error, then all completed,
					// then canceled (only canceled or queued remain), then incomplete (some
					// completed, some canceled), else queued. Example with three variations:
					// COMPLETED, CANCELED, QUEUED gives INCOMPLETE, because canceled plus queued
					// is 2, not 3; with CANCELED, CANCELED, QUEUED it gives CANCELED.
					ScenarioStatus status;
					if (statusCounts.getOrDefault(ScenarioStatus.IN_PROGRESS, 0) > 0)
						status = ScenarioStatus.IN_PROGRESS;
					else if (statusCounts.getOrDefault(ScenarioStatus.ERROR, 0) > 0)
						status = ScenarioStatus.ERROR;
					else if (completedVariations == numVariations)
						status = ScenarioStatus.COMPLETED;
					else if (statusCounts.getOrDefault(ScenarioStatus.CANCELED, 0) > 0
							&& statusCounts.getOrDefault(ScenarioStatus.CANCELED, 0)
							+ statusCounts.getOrDefault(ScenarioStatus.QUEUED, 0) == numVariations)
						status = ScenarioStatus.CANCELED;
					else if (completedVariations > 0
							&& statusCounts.getOrDefault(ScenarioStatus.CANCELED, 0) > 0)
						status = ScenarioStatus.INCOMPLETE;
					else
						status = ScenarioStatus.QUEUED;
					return String.format(Intl.intl("%1$s [%2$s; %3$d/%4$d Variations Completed]"), //$NON-NLS-1$
							variationKeys.iterator().next().scenario().getName(), status.desc,
							completedVariations, numVariations);
				}
			};
			// The picker maps each chosen key back to its SimOutputDir through options::get.
			Behemoth.runScenarioPicker(dlg, options.keySet(), describeRun, options::get, defaultOption);
		};
		// The dialog's controls go through api; showResults is the action the dialog runs to open
		// the results picker.
		dlg.connect(api, false, showResults);

		// Clean up when done:
		new Thread(() -> {
			// A zero timeout makes Thread.join wait for as long as the simulation thread runs, so
			// the handler is only removed after the last engine finishes.
			api.join(0);
			removeDefaultLogger.run();
		}).start();
	}

	/**
	 * Reports the faces of the room's geometry that lie inside bounds. The box's six faces are
	 * merged into a copy of the room model under their own group id, and the faces that meet the
	 * box edges are then tested. If any box face can't be added, nothing is reported.
	 * CancellationException from the consumer goes back to the caller so it can stop early; other
	 * failures are printed and swallowed.
	 */
	private static void getRoomFaces(AABox bounds, IEgressOccupiable room, Consumer<Face> result)
	{
		// An array so the lambda below can capture it; the value is only used as the group id
		// tagging the box's faces and edges.
		final int[] boxid = { 0x9FA9F3 };
		IntPredicate gtest = g -> g != boxid[0];

		// Create a model of the room and insert the bounding box into it:
		try {
			// Works on a clone so the room's own model is never changed by the inserted box.
			Model model = room.getModel().clone();
			boolean allAdded = true;
			for (Point3d[] face : bounds.getFaces())
			{
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				// A box face with no plane, or one the model rejects, makes the result
				// meaningless, so the search stops.
				if (plane == null
					|| !model.addPolygonFace(plane, new Point3d[][] { face }, boxid, Collections.nCopies(4, boxid), Collections.emptyList()))
				{
					allAdded = false;
					break;
				}
			}
			if (!allAdded)
				return;
			// One face can touch several box edges; the identity set makes each face get tested
			// and reported once.
			Set<Face> closedFaces = new IdentityHashSet<>();
			for (Edge edge : model.getEdges(boxid[0]))
			{
				for (Face eface : edge.faces)
				{
					// Skips faces already seen and faces whose groups fail the test that excludes
					// the box's own group, so the box's faces are never reported.
					if (!closedFaces.add(eface) || !NmtUtil.testGroups(eface.groups, gtest))
						continue;
					// An interior point of the face decides containment, with a 1e-6 tolerance on
					// the box bounds; a face with no such point is skipped.
					Point3d tp = model.findPointInFace(eface);
					if (tp == null || !bounds.contains(tp, 1e-6))
						continue;
					result.accept(eface);
				}
			}
		} catch (CancellationException e)
		{
			// Rethrown, not swallowed, because callers use it to end the search after the first
			// hit.
			throw e;
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Like getRoomFaces, but reports the model edges along the box outline that also belong to
	 * room geometry; used for boxes that have no area.
	 */
	private static void getRoomLineSegs(AABox bounds, IEgressOccupiable room, Consumer<Edge> result)
	{
		final int[] boxid = { 0x9FA9F3 };

		// Create a model of the room and insert the bounding box into it:
		try {
			Model model = room.getModel().clone();
			// Unlike getRoomFaces, a face that can't be added is skipped and does not end the
			// search, so a box with some unusable faces can still yield edges.
			boolean anyAdded = false;
			for (Point3d[] face : bounds.getFaces())
			{
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				anyAdded |= plane != null && model.addPolygonFace(plane, new Point3d[][] { face }, boxid, Collections.nCopies(4, boxid), Collections.emptyList());
			}
			// With no box face inserted there are no box edges to look at.
			if (!anyAdded)
				return;
			// Find all the edges inside the bounding box:
			IntPredicate gtest = g -> g != boxid[0];
			// Edges tagged with the box group that also pass the group test, which excludes the
			// box's own group, are reported.
			for (Edge edge : model.getEdges(boxid[0]))
			{
				if (!NmtUtil.testGroups(edge.groups, gtest))
					continue;
				result.accept(edge);
			}
		} catch (CancellationException e)
		{
			// Rethrown so the caller's early stop reaches it; other failures are only printed.
			throw e;
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * True when both width and depth exceed 1e-6; height is not checked. A 2 x 0 x 3 box, for
	 * example, is not an area, so the caller uses the edge test for it.
	 */
	private static boolean isArea(AABox box)
	{
		return !theUtil.eq0(box.getWidth(), 1e-6)
			&& !theUtil.eq0(box.getDepth(), 1e-6);
	}

	/**
	 * Stops at the first face found: the consumer records a hit and throws, getRoomFaces rethrows,
	 * and the catch here ends the search.
	 */
	private static boolean testAABoxPartiallyContainsRoom(AABox bounds, IEgressOccupiable room)
	{
		final boolean[] result = { false };
		try {
			getRoomFaces(bounds, room, f -> {
				result[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e)
		{ /* ignore */ }
		// Stays false when no face was found, and also when the faces could not be inserted.
		return result[0];
	}

	/**
	 * Edge-based version of the test above for boxes with no area, using the same throw-to-stop
	 * pattern.
	 */
	private static boolean testAABoxIntersectsRoom(AABox bounds, IEgressOccupiable room)
	{
		final boolean[] result = { false };
		try {
			getRoomLineSegs(bounds, room, e -> {
				result[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e)
		{ /* ignore */ }
		return result[0];
	}

	/**
	 * Only checks anything when the model has no enabled exits. In that case, every behavior used
	 * by agents or occupant sources that contains a go-to-any-exit step gets one critical error.
	 */
	private static void validateExits(MerlinData md, Consumer<SimError> addError, ITaskProgress progress)
	{
		// Connectors that are not AEgressComp always count; an AEgressComp counts only while it is
		// enabled.
		Collection<IEgressConnector> exits = theUtil.filter(md.getAllExits(), d -> !(d instanceof AEgressComp ac) || ac.isEnabled());
		progress.setMessage(Intl.intl("Validating exits")); //$NON-NLS-1$
		if (exits.isEmpty())
		{
			Set<Behavior> closedBehaviors = new IdentityHashSet<>();
			// Each behavior is checked once; repeat visits and behaviors without a go-to-any step
			// yield null.
			Function<Behavior, SimError> getBehaviorError = behavior -> {
				if (closedBehaviors.add(behavior))
				{
					Optional<GotoExits> badExit = behavior.deepFlatten(GotoExits.class).stream()
							.filter(GotoExits::isGotoAny)
							.findFirst();
					if (badExit.isPresent())
					{
						return new SimError(SimError.Level.CRITICAL, Intl.intl("Simulation requires at least one exit door."),
								Intl.intl("Create at least one exit door."),
								badExit.get());
					}
				}
				return null;
			};

			for (EgressAgent agent : md.agents.flatten(EgressAgent.class))
			{
				progress.check();
				Behavior behavior = agent.getBehavior();
				SimError error = getBehaviorError.apply(behavior);
				// Null results are passed on as well; the consumer set up in validate drops them.
				addError.accept(error);
			}
			for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class))
			{
				progress.check();
				@SuppressWarnings("unchecked")
				List<Behavior> behaviors = ((IUrn<Behavior>)os.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getUnique(ArrayList.class);
				for (Behavior behavior : behaviors)
				{
					progress.check();
					SimError error = getBehaviorError.apply(behavior);
					addError.accept(error);
				}
			}
		}
	}

	/**
	 * Only applies when forced separation is on. All agents with a social-distance filter are
	 * gathered into one moderate error, and each problem is blamed on the agent or on the profile
	 * parent, whichever defines the filter.
	 */
	private static void validateSocialDistance(MerlinData md, Consumer<SimError> addError, Param param, ITaskProgress progress)
	{
		if (!param.force_separation)
			return;
		progress.setMessage(Intl.intl("Validating social distance"));
		Set<IMerlinObj> badObjs = new LinkedIdentityHashSet<>();
		for (EgressAgent agent : md.agents.flatten(EgressAgent.class))
		{
			progress.check();
			OccProfile occProfile = agent.getProfile();
			// A filter in NONE mode means social distancing is off for this agent.
			if (occProfile.getProperty(OccProfile.PROP_SOCIAL_DIST_FILTER).mode == ObjsFilter.Mode.NONE)
				continue;
			// The blame goes to the agent only when the agent's own profile sets the filter;
			// otherwise it goes to the inherited parent profile.
			if (occProfile.isDefinedLocally(OccProfile.PROP_SOCIAL_DIST_FILTER))
				badObjs.add(agent);
			else
				badObjs.add(occProfile.getProfParent());
		}
		// One combined error is added, with every affected object attached, rather than one error
		// per agent.
		if (!badObjs.isEmpty())
		{
			addError.accept(new SimError(SimError.Level.MODERATE,
					Intl.intl("Both Forced Separation and Social Distancing are enabled."),
					Intl.intl("Disable Forced Separation in the Simulation Parameters, or disable Social Distancing on affected Occupants."),
					badObjs));
		}
	}

	/**
	 * Collects the go-to-queue steps of enabled agents and sources, then flags a step that selects
	 * no queues and asks each selected queue to validate itself at critical level.
	 */
	private static void validateQueues(MerlinData md, Consumer<SimError> addError, ITaskProgress progress)
		throws CancellationException
	{
	    progress.setMessage(Intl.intl("Validating queues")); //$NON-NLS-1$
	    // A set, so a step shared by several agents or sources is checked only once.
	    Set<GotoQueue> gotosToCheck = new HashSet<>();
	    for (EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class, true))
	    {
			progress.check();
	        gotosToCheck.addAll(occ.getBehavior().deepFlatten(GotoQueue.class));
	    }
	    for (OccSourceObj src : MerlinUtil.getEnabledMembers(md, md.occSources, OccSourceObj.class, true))
	    {
			progress.check();
	        for (Behavior behavior : src.getAllBehaviors())
	        {
				progress.check();
	            gotosToCheck.addAll(behavior.deepFlatten(GotoQueue.class));
	        }
	    }

		for (GotoQueue gotoQ : gotosToCheck)
		{
			progress.check();
			// A step with no queues still reaches the loop below, which then does nothing.
			if (gotoQ.getQueues().isEmpty())
			{
				addError.accept(new SimError(SimError.Level.CRITICAL,
						Intl.intl("No queues are selected."),
						Intl.intl("Specify queues to go to."),
						gotoQ));
			}
			Collection<QueueObject> needToTestQueues = gotoQ.getQueues();
			for (QueueObject qo : needToTestQueues)
			{
				progress.check();
				qo.validate(md, SimError.Level.CRITICAL, addError);
			}
		}
	}

	/**
	 * Checks whether each leg of every used behavior can be reached, and whether each agent,
	 * occupant source or source room can reach its behavior's first destination. Tests run in
	 * parallel on a thread pool and are gathered in the order they were submitted. Errors the app
	 * already records for each agent are added at the end.
	 */
	private static void validateDestinations(MerlinApp app, MerlinData md, Consumer<SimError> addError, ITaskProgress progress)
			throws CancellationException
	{
		progress.setMessage(Intl.intl("Validating destinations")); //$NON-NLS-1$
		Collection<EgressAgent> agents = md.agents.getDeepMembers(EgressAgent.class);
		// The pool size follows the engine's processing thread count; the finally block shuts the
		// pool down even when progress is cancelled.
		ExecutorService runner = Executors.newFixedThreadPool(Engine.getNumProcThreads());
		try
		{
			// Equal (component, destination) keys share one future, so a reachability test
			// repeated for many sources is computed only once while each source still gets its own
			// error.
			Map<Pair<IEgressComp, IDestination>, Future<IUnreachable>> uniqueFutures = new HashMap<>();
			List<Pair<IMerlinObj, Future<IUnreachable>>> futures = new ArrayList<>();
			// Runs on a pool thread, so getUnreachable must not depend on the calling thread.
			Function<Pair<IEgressComp, IDestination>, Future<IUnreachable>> newFuture = key -> { return runner.submit(() -> key.v2.getUnreachable(key.v1)); };
			// Tuple order is (object to blame, starting component, destination).
			Consumer<Tuple3<IMerlinObj, IEgressComp, IDestination>> submitTest = tuple -> {
				Pair<IEgressComp, IDestination> key = new Pair<>(tuple.v2, tuple.v3);
				Future<IUnreachable> future = uniqueFutures.computeIfAbsent(key, newFuture);
				futures.add(new Pair<>(tuple.v1, future));
			};

			// Check all individual destination pairs:
			Map<Behavior, List<Pair<IDestinationAction, IDestination>>> behaviorDestMap = new LinkedIdentityHashMap<>();
			// Only behaviors referenced in the active scenario are checked.
			Set<Behavior> usedBehaviors = Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO, Behavior.class, Predicates.alwaysTrue());
			for (Behavior behavior : usedBehaviors)
			{
				progress.check();
				List<Pair<IDestinationAction, IDestination>> dests = new ArrayList<>();
				for (IDestinationAction destAction : behavior.getMembers(IDestinationAction.class))
					dests.add(new Pair<>(destAction, destAction.getDestination()));
				// Checks each pair of consecutive destinations: from every exit component of
				// destination m, destination m+1 must be reachable. A list of n destinations gives
				// n-1 legs, and none when n is 0 or 1.
				for (int m = 0; m < dests.size() - 1; m++)
				{
					progress.check();
					Pair<IDestinationAction, IDestination> dest1 = dests.get(m);
					Collection<? extends IEgressComp> exitComps;
					// When the exit components can't be computed, the rest of this behavior's legs
					// are skipped, but the behavior is still recorded below.
					try {
						exitComps = dest1.v2.getExitComponents();
					} catch (Exception e)
					{
						// Computing the exits requires some expensive operations that might get run into trouble
						// if there are big problems elsewhere in the model
						break;
					}
					// A destination with no exit components can't start the next leg, so it gets a
					// critical error instead of a test.
					if (exitComps.isEmpty())
					{
						addError.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Invalid destination."),
								"", behavior)); //$NON-NLS-1$
					}
					else
					{
						Pair<IDestinationAction, IDestination> dest2 = dests.get(m + 1);
						for (IEgressComp exitComp : exitComps)
						{
							// Blames the action itself when it is a model object, else the whole
							// behavior.
							IMerlinObj source = dest1.v1 instanceof IMerlinObj ? (IMerlinObj)dest1.v1 : behavior;
							submitTest.accept(new Tuple3<>(source, exitComp, dest2.v2));
						}
					}
				}
				behaviorDestMap.put(behavior, dests);
			}

			// Add non-empty agent behaviors to the tests:
			for (EgressAgent occ : agents)
			{
				progress.check();
				// Disabled agents are not tested.
				if (!occ.isEnabled())
					continue;
				IEgressOccupiable room = occ.getRoom();
				// Every behavior of the active scenario was recorded above, so the agent's list is
				// looked up rather than rebuilt.
				List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(occ.getBehavior());
				// Nothing to test when the behavior has no destination steps.
				if (dests.isEmpty())
					continue;
				IDestination firstDest = dests.get(0).v2;
				submitTest.accept(new Tuple3<>(occ, room, firstDest));
			}

			// Shared by the source branches below: queues one test per behavior, from the given
			// component to that behavior's first destination.
			TriConsumer<IMerlinObj, IEgressComp, Collection<Behavior>> addTests =
				(obj, comp, behaviors) -> {
					for (Behavior behavior : behaviors)
					{
						progress.check();
						List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(behavior);
						if (dests.isEmpty())
							continue;
						IDestination firstDest = dests.get(0).v2;
						submitTest.accept(new Tuple3<>(obj, comp, firstDest));
					}
				};

			// Add OS behaviors to the tests:
			for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class))
			{
				progress.check();
				if (!os.isEnabled())
					continue;
				IEgressComp comp = os.getComponent();
				@SuppressWarnings("unchecked")
				List<Behavior> behaviors = ((IUrn<Behavior>)os.get(OccSourceObj.PROP_BEHAVIOR_DIST)).getUnique(ArrayList.class);
				// A source tied to a component is tested from that component; otherwise every room
				// its bounding box touches is tested.
				if (comp != null)
				{
					addTests.accept(os, comp, behaviors);
				}
				else
				{
					// Rooms are found through the spatial locator with a 1e-6 box test, then
					// filtered by real geometry overlap below.
					AABox bounds = os.getGeom().getBoundingBox(new AABox());
					IResult<? super IDisplayableGeomSrc> searchResult =
							(obj, ctmt) -> {
								progress.check();
								if (obj instanceof IEgressOccupiable r && r.getOccupantsAllowed())
								{
									IEgressOccupiable room = r;
									// A box with area must contain some room face; a flat box only
									// needs to touch a room edge.
									boolean isArea = isArea(bounds);
									if ((isArea && testAABoxPartiallyContainsRoom(bounds, room))
											|| (!isArea && testAABoxIntersectsRoom(bounds, room)))
									{
										addTests.accept(os, room, behaviors);
									}
								}
							};
					md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-6), searchResult, 1);
				}
			}

			// Collect test results:
			for (Pair<IMerlinObj, Future<IUnreachable>> entry : futures)
			{
				progress.check();
				try
				{
					// Blocks until the test finishes; a non-null result becomes an error blamed on
					// the object that queued the test.
					IUnreachable result = entry.v2.get();
					if (result != null)
						addError.accept(result.getError(entry.v1));
				} catch (ExecutionException e)
				{
					// This should never happen, but just in case:
					throw new RuntimeException(e.getCause());
				} catch (InterruptedException e)
				{ /* ignore */ }
			}
			for (EgressAgent occ : agents)
			{
				progress.check();
				for (SimError err : app.getErrors().getErrors(occ))
					addError.accept(err);
			}
		} finally
		{
			// shutdownNow stops pending tests if validation was cancelled part way through.
			try
			{
				runner.shutdownNow();
			} catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	/**
	 * Flags go-to-exits behaviors that name any exit outside the enabled set, and enabled agents
	 * whose behavior has no domain.
	 */
	private static void validateBehaviors(MerlinData md, Consumer<SimError> addError, ITaskProgress progress)
	{
		progress.setMessage(Intl.intl("Validating behaviors"));

		// Same enabled-exit rule as validateExits: only disabled AEgressComp connectors are left
		// out.
		Set<IEgressConnector> exits = theUtil.filter(
				md.getAllExits(), d -> !(d instanceof AEgressComp ac) || ac.isEnabled());

		for (GotoExits b : MerlinUtil.getEnabledMembers(md, md.behaviors.flatten(), GotoExits.class))
		{
			progress.check();
			// One disabled or missing exit in the behavior's list is enough for a critical error.
			if (!exits.containsAll(b.get(GotoExits.PROP_EXITS)))
			{
				addError.accept(new SimError(SimError.Level.CRITICAL,
						Intl.intl("Invalid behavior detected in the model."), //$NON-NLS-1$
						Intl.intl("Check behavior's exits"), b)); //$NON-NLS-1$
			}
		}
		for (EgressAgent agent : MerlinUtil.getEnabledMembers(md, md.agents.flatten(), EgressAgent.class))
		{
			progress.check();
			Behavior behavior = agent.getBehavior();
			// A null domain marks the agent's behavior as invalid, so the agent is blamed.
			if (behavior.getDomain() == null)
			{
				addError.accept(new SimError(SimError.Level.CRITICAL,
						Intl.intl("Invalid behavior detected in the model."), //$NON-NLS-1$
						Intl.intl("Reassign agent's behavior."), agent)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Runs the five validators for each distinct scenario in params, under a progress dialog, with
	 * that scenario made active and the model read-locked. Returns every error tagged with its
	 * scenario.
	 */
	private static List<ScenarioSimError> validate(Window parent,
			MerlinApp app,
			MerlinData md,
			Map<ScenarioVariationKey, Param> params)
		throws CancellationException
	{
		TaskProgress progress = new TaskProgress();
		return MerlinUtil.execLongTaskNoThrow(parent, Intl.intl("Validating Model"), progress, () -> { //$NON-NLS-1$
			// Variations share a scenario, so the keys are reduced to an insertion-ordered
			// identity set of scenarios.
			Set<Scenario> scenarios = params.keySet().stream()
					.map(ScenarioVariationKey::scenario)
					.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
			List<ScenarioSimError> errors = new ArrayList<>();
			// One progress slot per scenario, each split into five slots, one for each validator.
			try (SplitProgress scenariosProg = progress.split(scenarios.size()))
			{
				ScenarioUtil.forEachScenarioActivated(md, scenarios, true, (scenario, index, count, prevActive) -> {
					// Null errors are dropped here, which lets validators pass on "no error"
					// results without checking.
					Consumer<SimError> addError = e -> {
						if (e != null)
							errors.add(new ScenarioSimError(scenario, e));
					};
					// The read lock is held for one scenario at a time, while that scenario is
					// active.
					try (MerlinData.ReadLock lock = md.lockRead();
							SplitProgress checksProg = scenariosProg.split(5))
					{
						checksProg.setParentMessage((curr, max) -> String.format(
								Intl.intl("Validating scenario %1$d/%2$d"), //$NON-NLS-1$
								index + 1, count));
						// Lets a cancel from the dialog stop between scenarios.
						scenariosProg.check();
						validateExits(md, addError, checksProg);
						checksProg.incrementParent();
						// Social distance uses the params of the scenario's first variation (keys ignore the count).
						validateSocialDistance(md, addError, params.get(new ScenarioVariationKey(scenario, 0, 1)), checksProg);
						checksProg.incrementParent();
						validateDestinations(app, md, addError, checksProg);
						checksProg.incrementParent();
						validateQueues(md, addError, checksProg);
						checksProg.incrementParent();
						validateBehaviors(md, addError, checksProg);
						checksProg.incrementParent();
					}
					// Returning true continues to the next scenario.
					scenariosProg.incrementParent();
					return true;		
				});
			}
			return errors;
		});
	}

	/**
	 * Fast check before any files are written. Any critical model error cancels the run. Warnings
	 * ask whether to go on. A missing, invalid or unresolvable SMV data file, when SMV data is
	 * enabled, cancels the run. Each problem type is reported once, listing every affected
	 * scenario or file.
	 */
	public static void quickCheckForErrors(MerlinApp app, MerlinData md, Collection<Scenario> scenarios) throws CancelledException
	{
		List<Scenario> criticalScenarios = new ArrayList<>();
		List<Scenario> moderateScenarios = new ArrayList<>();
		Set<String> missingSMVFiles = new TreeSet<>();
		Set<String> missingFDSResultsFiles = new TreeSet<>();
		Set<String> invalidSMVPaths = new TreeSet<>();		
		// Each scenario is activated in turn so its own errors and simulation parameters are read.
		ScenarioUtil.forEachScenarioActivated(md, scenarios, true, (scenario, index, count, prevActive) -> {
			// The active scenario reuses the app's existing error analysis; other scenarios get a
			// fresh one built for that activation.
			ErrorAnalysis analysis = prevActive ? app.getErrors() : new ErrorAnalysis(md, false);
			if (analysis.streamDeepErrors(md).anyMatch(err -> err.level == SimError.Level.CRITICAL))
				criticalScenarios.add(scenario);
			else if (analysis.streamDeepErrors(md).findAny().isPresent())
				moderateScenarios.add(scenario);
			// The SMV checks run per scenario because the file name comes from the activated
			// scenario's parameters.
			if (md.simParams.get(SimParams.SMV_DATA_ENABLE))
			{	
				String relSmv = md.simParams.get(SimParams.SMV_DATA_FILE_NAME);
				try
				{
					// A relative name is resolved against the model, and an unusable path ends up
					// in invalidSMVPaths through the catch below.
					File f = MerlinUtil.resolveFile(md, relSmv).toFile();
					if(f.exists() && f.canRead())
					{
						if (!SmvParseUtil.isSmvValid(f))
							missingFDSResultsFiles.add(relSmv);
					}
					else // SMV file missing or unreadable
					{
						// Before recording the file as missing, a guessed location next to the
						// model is tried; that attempt can rewrite the stored file name.
						if (!retryCheckingForResultsFiles(f, md.filename, md))
							missingSMVFiles.add(relSmv);
					}
				} catch (InvalidPathException e)
				{
					invalidSMVPaths.add(relSmv);
				}
			}
			return true;		
		});
		// Critical errors take priority: only this dialog is shown, and the run is cancelled.
		if (!criticalScenarios.isEmpty())
		{
			String scenarioList = criticalScenarios.stream().map(NamedMerlinObj::getName).collect(Collectors.joining(", ")); //$NON-NLS-1$
			String msg = String.format(Intl.intl("The model contains errors in scenarios: %s. Activate the scenarios and expand the tree on the left to identify the errors."), //$NON-NLS-1$
					scenarioList);
			JOptionPane.showMessageDialog(app.getActiveFrame(),
					msg,
					Intl.intl("Model Errors"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			throw new CancelledException();
		}
		// Warnings only cancel when the user does not answer Yes.
		if (!moderateScenarios.isEmpty())
		{
			String scenarioList = moderateScenarios.stream().map(NamedMerlinObj::getName).collect(Collectors.joining(", ")); //$NON-NLS-1$
			String msg = String.format(Intl.intl("The model contains warnings in scenarios: %s. Activate the scenarios and expand the tree on the left to identify the warnings.\nWould you like to ignore the warnings and continue?"), //$NON-NLS-1$
					scenarioList);
			int option = JOptionPane.showConfirmDialog(app.getActiveFrame(),
					msg,
					Intl.intl("Model Problems"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
			if (option != JOptionPane.YES_OPTION)
				throw new CancelledException();
		}
		// The three file problems share one error dialog, and each ends the check with a cancel.
		Consumer<String> showSmvErr = message -> { JOptionPane.showMessageDialog(app.getActiveFrame(),
				message, Intl.intl("Model Error"), JOptionPane.ERROR_MESSAGE); }; //$NON-NLS-1$
		// The TreeSets keep these lists sorted and free of duplicates across scenarios.
		if (!missingSMVFiles.isEmpty())
		{
			String msg = String.format(Intl.intl("FDS integration is enabled, but FDS output data not found:\n%s\n\nDisable FDS integration to continue."), //$NON-NLS-1$
					String.join("\n", missingSMVFiles)); //$NON-NLS-1$
			showSmvErr.accept(msg);
			throw new CancelledException();
		}
		if (!missingFDSResultsFiles.isEmpty())
		{
			String msg = String.format(Intl.intl("FDS integration is enabled, but FDS results files are missing:\n%s\n\nDisable FDS integration to continue."), //$NON-NLS-1$
					String.join("\n", missingFDSResultsFiles)); //$NON-NLS-1$
			showSmvErr.accept(msg);
			throw new CancelledException();
		}
		if (!invalidSMVPaths.isEmpty())
		{
			String msg = String.format(Intl.intl("FDS integration is enabled, but SMV paths are invalid:\n%s\n\nDisable FDS integration or fix paths to continue."), //$NON-NLS-1$
					String.join("\n", invalidSMVPaths)); //$NON-NLS-1$
			showSmvErr.accept(msg);
			throw new CancelledException();
		}
	}
	
	/**
	 * Looks for the SMV file in a folder beside the model, named after the model file. Example:
	 * model "/models/My Model.pth" and file "run.smv" give "/models/My_Model/run.smv". If that
	 * file is valid, the stored SMV name is replaced with this full path and true is returned.
	 */
	private static boolean retryCheckingForResultsFiles(File smvFile, String pthFileName, MerlinData md)
	{
		// look in the model directory for a folder with a similar name to model
		if (pthFileName == null)
			return false;
		File pthFile = new File(pthFileName);
		if(pthFile.getParentFile().exists())
		{
			// Spaces become underscores, and everything from the first dot on is cut, so "a.b.pth"
			// gives folder "a".
			String smvFolderGuess = pthFile.getName().replace(" ", "_"); //$NON-NLS-1$ //$NON-NLS-2$
			int ix = smvFolderGuess.indexOf("."); //$NON-NLS-1$
			// A model file name with no dot yields no guess.
			if(ix == -1) return false;
			
			String smvPathGuess = pthFile.getParent()
					+ File.separator 
					+ smvFolderGuess.substring(0, ix)
					+ File.separator + smvFile.getName();
			System.out.println("smv path guess: "+smvPathGuess); //$NON-NLS-1$
			File smvPathGuessFile = new File(smvPathGuess);
			if(SmvParseUtil.isSmvValid(smvPathGuessFile))
			{
				LOGGER.warning(String.format("Original SMV file path invalid, replacing with %s", smvPathGuess)); //$NON-NLS-1$
				// Stores the absolute guessed path in the active scenario's parameters, so later
				// reads use it.
				md.simParams.set(SimParams.SMV_DATA_FILE_NAME, smvPathGuess);
				return true;
			}
			else return false;
		}
		else
			return false;
	}

	/**
	 * Full validation run after the quick check. Cancelling the progress dialog and rejecting the
	 * error dialog both come out as CancelledException.
	 */
	public static void thoroughCheckForErrors(Window parent, MerlinApp app, MerlinData md, Map<ScenarioVariationKey, Param> params) throws CancelledException
	{
		try {
			List<ScenarioSimError> errors = validate(parent, app, md, params);
			// No dialog is shown when validation found nothing.
			if (errors.isEmpty())
				return;
			validateErrors(app, md, errors);
		} catch (CancellationException e)
		{
			throw new CancelledException(e);
		}
	}

	/**
	 * Shows the errors in a dialog and returns only when the user chose to continue; every other
	 * outcome throws CancelledException. When any critical error exists, only the critical ones
	 * are listed and continuing is impossible. Otherwise the moderate ones are listed with Ignore,
	 * Cancel and Investigate choices.
	 */
	private static void validateErrors(MerlinApp app, MerlinData md, Collection<? extends ScenarioSimError> errors) throws CancelledException
	{
		if (errors.isEmpty())
			return;
		Collection<? extends ScenarioSimError> criticalErrors =
				theUtil.filter(errors, e -> e.error.level == SimError.Level.CRITICAL);
		Collection<? extends ScenarioSimError> moderateErrors =
				theUtil.filter(errors, e -> e.error.level == SimError.Level.MODERATE);
		// Moderate errors are hidden while critical ones exist, so the user fixes blockers first.
		final Collection<? extends ScenarioSimError> showErrors = !criticalErrors.isEmpty() ? criticalErrors : moderateErrors;
		WarningReport<ScenarioSimError> report = new WarningReport<>(ScenarioSimError.class, new int[] { 3, 0, 1, 2 },
				new String[] { Intl.intl("Scenario"), Intl.intl("Message"), Intl.intl("How to Fix"), Intl.intl("Components") }, 0); //$NON-NLS-1$
		for (ScenarioSimError error : showErrors)
		{
			report.addWarning(error);
		}
		// Button id used both in the flag mask below and in the getButton calls that relabel and
		// wire this button.
		int investigateBtn = 2;
		WarningDlg<ScenarioSimError> dlg = new WarningDlg<>(
				app.getActiveFrame(),
				!criticalErrors.isEmpty() ? Intl.intl("Model Errors") : Intl.intl("Model Warnings"), //$NON-NLS-1$
				!criticalErrors.isEmpty() ? Intl.intl("The following errors must be fixed before continuing.") : Intl.intl("The following issues might cause problems with the simulation. What would you like to do?"), //$NON-NLS-1$
				report,
				!criticalErrors.isEmpty() ? investigateBtn | 0x10 : investigateBtn | 1 | 8 | 0x10,
				!criticalErrors.isEmpty() ? WarningDlg.Severity.ERROR : WarningDlg.Severity.WARNING);
		JButton resetToSelectedBtn = new JButton(Intl.intl("Show Selected Objects")); //$NON-NLS-1$
		resetToSelectedBtn.setToolTipText(Intl.intl("Reset the view to the objects that may have caused the problems.")); //$NON-NLS-1$
		// Sets the model selection inside an undo step, so the selection from before the
		// investigation can be restored.
		Consumer<List<IMerlinObj>> selectObjs = objs -> {
			MerlinOp selOp = new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData md)
				{
					try (MerlinData.WriteLock lock = md.lockWrite())
					{
						Undo.begin(Intl.intl("Select Warning objects")); //$NON-NLS-1$
						Undo.insertUndoEntry_restoreSelection(md);
						md.selection.set(objs);
						Undo.end(md);
					}
				}
			};
			UIHook.run(resetToSelectedBtn, "Select Warning Objects", selOp, 0); //$NON-NLS-1$
		};
		// Selects the objects blamed by the chosen rows and resets the view to them; rows with no
		// objects give a message instead.
		resetToSelectedBtn.addActionListener(e -> {
			List<ScenarioSimError> warnings = dlg.getSelectedWarnings();
			if (warnings.isEmpty())
			{
				JOptionPane.showMessageDialog(dlg,
						Intl.intl("Select at least one row first."), //$NON-NLS-1$
						Intl.intl("Select a Row"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				return;
			}
			List<IMerlinObj> objs = warnings.stream()
					.flatMap(se -> se.error.causeObjs.stream())
					.collect(Collectors.toList());
			if (objs.isEmpty())
			{
				JOptionPane.showMessageDialog(dlg, Intl.intl("There are no objects associated with the selected rows."), Intl.intl("No Objects"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
				return;
			}
			selectObjs.accept(objs);
			ModelView mv = app.getModelView();
			mv.getResetViewToSelOp().run(UIHook.getComponent(e));
		});
		// Starts hidden and is only shown once the user chooses to investigate.
		dlg.getActionPanel().add(resetToSelectedBtn, 0);
		resetToSelectedBtn.setVisible(false);

		// The preferred size is cleared so the button resizes to fit its new label.
		BiConsumer<Integer, String> changeBtnText = (i, text) -> {
			JButton btn = dlg.getButton(i);
			if (btn == null)
				return;
			btn.setPreferredSize(null);
			btn.setText(text);
		};
		BiConsumer<Integer, Boolean> setBtnVisible = (i, vis) -> {
			JButton btn = dlg.getButton(i);
			if (btn != null)
				btn.setVisible(vis);
		};
		// Button 0x10 is hidden until the user chooses to investigate.
		setBtnVisible.accept(0x10, false);
		// Only the warnings-only dialog has the buttons 1 and 8 that this relabels and adds tips
		// to.
		if (criticalErrors.isEmpty())
		{
			dlg.getButton(1).setText(Intl.intl("Ignore")); //$NON-NLS-1$
			dlg.getButton(1).setToolTipText(Intl.intl("Ignore the errors and continue with the simulation.")); //$NON-NLS-1$
			dlg.getButton(8).setToolTipText(Intl.intl("Cancel the simulation.")); //$NON-NLS-1$
		}
		changeBtnText.accept(investigateBtn, Intl.intl("Investigate"));
		dlg.getButton(investigateBtn).setToolTipText(Intl.intl("Cancel the simulation and investigate errors.")); //$NON-NLS-1$
		
		// Removes rows blamed on objects that are deleted while the dialog is open.
		IEventObserver cancelObserver = (events) -> {
			IEventRecord<IMerlinObj> oevts = events.getEvents(IMerlinObj.class);
			if (oevts.hasRemovedObjs())
			{
				Set<IMerlinObj> removed = oevts.getRemovedObjs();
				dlg.removeIf(err -> err.error.causeObjs.stream().anyMatch(removed::contains));
			}
		};
		md.getEvents().addObserver(cancelObserver);

		// Wait for the user to make a choice before going on:
		EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
		// Pumps events while blocking this method, so the modeless dialog stays usable until the
		// loop exits.
		@SuppressWarnings("deprecation")
		SecondaryLoop waitLoop = eq.createSecondaryLoop();
		// Array so the button listener can set it; once set it forces a cancel when the loop
		// returns.
		boolean[] investigating = { false };
		// Investigate turns the dialog into a browser: the choice buttons are hidden, row
		// selection drives the model selection, and the waiting caller is released so the run is
		// cancelled while the dialog stays open.
		dlg.getButton(investigateBtn).addActionListener(e -> {
			// Only a warnings-only dialog asks for confirmation, since with critical errors the
			// run can't go on anyway.
			if (criticalErrors.isEmpty())
			{
				int opt = JOptionPane.showConfirmDialog(dlg,
						Intl.intl("Are you sure you want to cancel the simulation and investigate errors?"), //$NON-NLS-1$
						Intl.intl("Cancel Simulation?"), //$NON-NLS-1$
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (opt != JOptionPane.YES_OPTION)
					return;
			}
			resetToSelectedBtn.setVisible(true);
			setBtnVisible.accept(0x10, true);
			setBtnVisible.accept(investigateBtn, false);
			setBtnVisible.accept(8, false);
			setBtnVisible.accept(1, false);
			dlg.setMessage(Intl.intl("Investigate the following errors:")); //$NON-NLS-1$
			dlg.getTable().getSelectionModel().addListSelectionListener(le -> {
				if (!le.getValueIsAdjusting())
				{
					List<IMerlinObj> objs = dlg.getSelectedWarnings().stream()
							.flatMap(se -> se.error.causeObjs.stream())
							.collect(Collectors.toList());
					if (objs.isEmpty())
						return;
					selectObjs.accept(objs);
				}
			});
			investigating[0] = true;
			waitLoop.exit();
		});
		// Closing the dialog detaches the model observer and releases the wait, whichever button
		// closed it.
		dlg.addWindowListener(new WindowAdapter()
		{
			// This runs on the Event Dispatching thread:
			@Override
			public void windowClosed(WindowEvent e)
			{
				md.getEvents().removeObserver(cancelObserver);
				waitLoop.exit();
			}
		});
		dlg.doModeless();
		// Blocks until waitLoop.exit is called by Investigate or by the window closing.
		waitLoop.enter();
		int status = dlg.getStatus();
		// Continuing needs no critical errors, no investigation and a dialog status of 1.
		if (investigating[0] || status != 1 || !criticalErrors.isEmpty())
			throw new CancelledException();
	}

	/**
	 * Refuses to start while COUNT shows a simulation thread running, after telling the user in a
	 * modal dialog.
	 */
	public static void checkInProgress(MerlinApp app) throws CancelledException
	{
		// Check for concurrent sims:
		if (COUNT.get() > 0)
		{
			guiDialog inProgressDlg = new guiDialog(app.getMainFrame(), Intl.intl("Simulation In Progress"), 1);
			guiLabel errorIcon = new guiLabel(UIManager.getIcon("OptionPane.errorIcon")); //$NON-NLS-1$
			guiPanel contents = new guiPanel(new MigLayout());
			contents.add(errorIcon);
			guiLabel messageLabel = new guiLabel("A Pathfinder simulation is already in progress."); //$NON-NLS-1$
			contents.add(messageLabel);
			inProgressDlg.add(contents);
			inProgressDlg.doModal();
			throw new CancelledException();
		}
	}

	/**
	 * Prepares everything before a run, in order: quick checks, saving an unsaved model, output
	 * paths for every scenario variation, output folders, per-variation parameters, an overwrite
	 * prompt, full validation, then for each variation the simulation input and input file.
	 * Returns one InfernoData per variation, in scenario and variation order. Any refusal or
	 * cancel comes out as CancelledException.
	 */
	public static Pair<List<InfernoData>, MultiSimulationOutputDir> prepareEngines(MerlinApp app, MerlinData md, Collection<Scenario> scenarios, Runnable preCheckCompleted, boolean debug)
		throws CancelledException
	{
		// Model events are held back for the whole preparation, which activates scenarios many
		// times.
		try (Events.EventPause pause = md.getEvents().openPause(false))
		{
			// Shared by profileBegin and profileEnd, which log each step and its duration in
			// seconds.
			theTimer timer = new theTimer();
			Consumer<String> profileBegin = msg -> { LOGGER.info(msg); timer.reset(); };
			Runnable profileEnd = () -> { LOGGER.info(String.format("Done (%.2f s)", timer.curr())); timer.reset(); }; //$NON-NLS-1$

			profileBegin.accept(Intl.intl("Checking errors...")); //$NON-NLS-1$
			quickCheckForErrors(app, md, scenarios);
			profileEnd.run();

			// Output paths are derived from the model file name, so the model must be saved first.
			if (md.filename == null)
			{
				profileBegin.accept(Intl.intl("Saving model...")); //$NON-NLS-1$
				if (!Save.saveToFile(app, md, false))
					throw new CancelledException();
				profileEnd.run();
			}
	
			// getting scenario variations info
			List<Scenario> modelScenarios = new ArrayList<>(md.scenarios.flatten(Scenario.class));
			// A scenario with no variation-count value counts as one variation.
			Map<Scenario, Integer> variationCounts = new IdentityHashMap<>();
			for (Scenario scenario : modelScenarios)
			{
				int count = md.scenarios.getScenarioValue(
						scenario, md.monteCarlo, MonteCarlo.VARIATION_COUNT)
						.orElseGet(() -> new ScenarioRoot.ScenarioValue<>(false, 1)).value();
				variationCounts.put(scenario, count);
			}

			// Output dirs are computed for every model scenario, not just the chosen ones, and the
			// chosen set is passed separately to SimulationInputList.
			MultiSimulationOutputDir outDir = null;
			Map<ScenarioVariationKey, SimOutputDir> outputDirs = new HashMap<>();

			// Retries until paths can be built: on IOException the map is cleared and the model
			// saved again (with the flag set to true), and a refused save ends with a cancel.
			do
			{
				try {
					for (Scenario scenario : modelScenarios)
					{
						int variationCount = variationCounts.get(scenario);
						for (int variationIndex = 0; variationIndex < variationCount; variationIndex++)
						{
							outputDirs.put(new ScenarioVariationKey(scenario, variationIndex, variationCount),
									ScenarioUtil.getOutputDir(md, scenario, variationIndex));
						}
					}
					
					// The output root is a folder next to the model file, named after the model's
					// root name, and holds "<name>_simulations.json".
					Path outputBaseName = Path.of(InfernoUtil.rootFn(md.filename));
					Path outputRootDir = Path.of(md.filename).getParent().resolve(outputBaseName);
					outDir = new MultiSimulationOutputDir(
							outputRootDir, 
							outputRootDir.resolve(outputBaseName + "_simulations.json"), //$NON-NLS-1$
							new SimulationInputList(md, scenarios, outputRootDir, outputDirs));
				} catch (IOException e)
				{
					JOptionPane.showMessageDialog(app.getActiveFrame(),
							Intl.intl("Could not determine output file path. Try saving the model in a different location."), //$NON-NLS-1$
							Intl.intl("Error Creating Outputs"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
					outputDirs.clear();
					profileBegin.accept(Intl.intl("Saving model...")); //$NON-NLS-1$
					if (!Save.saveToFile(app, md, true))
						throw new CancelledException();
					profileEnd.run();
				}
			} while (outputDirs.isEmpty());

			profileBegin.accept(Intl.intl("Creating scenario output directories..."));
			// Fails when a plain file sits where the folder or its parent should be, or when the
			// folder can't be created.
			for (SimOutputDir outputDir : outputDirs.values())
			{
				File dir = outputDir.current.outputDir().toFile();
				if (dir.getParentFile().isFile() || dir.isFile())
					throw new CancelledException();
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new CancelledException();
			}
			profileEnd.run();

			// Linked map so later iteration follows scenario, then variation order.
			Map<ScenarioVariationKey, Param> params = new LinkedHashMap<>();
			final MultiSimulationOutputDir finalOutDir = outDir;
			// Each chosen scenario is activated so mkInfernoParam sees that scenario's settings.
			ScenarioUtil.forEachScenarioActivated(md, scenarios, false, (scenario, index, count, prevActive) -> {
				int variationCount = variationCounts.get(scenario);
				for (int i = 0; i < variationCounts.get(scenario); i++)
				{
					SimOutputDir outputDir = outputDirs.get(new ScenarioVariationKey(scenario, i, variationCount));
					params.put(new ScenarioVariationKey(scenario, i, variationCount),
							InfernoUtil.mkInfernoParam(
									app, md,
									outputDir.current.outputDir().toFile(),
									outputDir.current.outputFileBasename().toString(), 
									finalOutDir.simulationListFile.toFile(), 
									debug));
				}
				return true;
			});
			// All output files any variation would write are checked together, and the user is
			// asked once.
			List<File> efiles = getExistingFiles(params.values().stream().flatMap(p -> Arrays.stream(p.getOuputFiles())).toList());
			if (!efiles.isEmpty())
			{
				String msg = Intl.intl("Existing output files will be overwritten.\nWould you like to continue?"); //$NON-NLS-1$
				int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
						msg, Intl.intl("Overwrite Files?"), //$NON-NLS-1$
						JOptionPane.YES_NO_OPTION);
				if (option != JOptionPane.YES_OPTION)
				{
					throw new CancelledException();
				}
			}

			// Opens the run dialog here, after the quick checks and the overwrite prompt have
			// passed.
			if (preCheckCompleted != null)
				preCheckCompleted.run();
			profileBegin.accept(Intl.intl("Validating model...")); //$NON-NLS-1$
			thoroughCheckForErrors(app.getActiveFrame(), app, md, params);
			profileEnd.run();

			profileBegin.accept(Intl.intl("Creating simulation data")); //$NON-NLS-1$
			List<ScenarioSimError> errors = new ArrayList<>();
			// Only the last input-file failure is kept; it is reported after all variations are
			// prepared.
			AtomicReference<Exception> inputFileError = new AtomicReference<>();
			// Suppliers defer loading each variation's input until its engine is created;
			// insertion order becomes the run order.
			Map<ScenarioVariationKey, Supplier<KB>> kbs = new LinkedHashMap<>();
			TaskProgress progress = new TaskProgress();
			try
			{
				MerlinUtil.execLongTaskNoThrow(app.getActiveFrame(),
						Intl.intl("Preparing Simulator"), //$NON-NLS-1$
						progress, () -> {
					// Progress is split per scenario, then per variation, then into two steps:
					// building the input and writing the input file.
					try (SplitProgress scenariosProg = progress.split(scenarios.size()))
					{
						ScenarioUtil.forEachScenarioActivated(md, scenarios, true, (scenario, scenarioIndex, scenarioCount, prevActive) -> {
							List<SimError> scenarioErrors = new ArrayList<>();
							try (SplitProgress variationsProg = scenariosProg.split(md.monteCarlo.get(MonteCarlo.VARIATION_COUNT)))
							{
								variationsProg.check();
								// The generator calls back once per variation with its index,
								// count and errors; returning true continues.
								MonteCarloVariationGenerator.generateVariations(md, (variationIndex, variationCount, variationErrors) -> {
									try (SplitProgress stepsProg = variationsProg.split(2))
									{
										stepsProg.setParentMessage((curr, max) -> String.format(
										Intl.intl("Preparing scenario %1$d/%2$d; variation %3$d/%4$d"),  //$NON-NLS-1$
										scenarioIndex + 1, scenarioCount,
										variationIndex + 1, variationCount));
										stepsProg.check();
										// Builds the input for this variation from the parameters
										// prepared earlier, collecting problems in scenarioErrors.
										InfernoUtil.KBInfo kbInfo = InfernoUtil.mkInfernoKB(md, params.get(new ScenarioVariationKey(scenario, variationIndex, variationCount)), scenarioErrors, stepsProg);
										KB kb = kbInfo.kb;
										stepsProg.incrementParent();
										
										SimOutputDir outputDir = outputDirs.get(new ScenarioVariationKey(scenario, variationIndex, variationCount));
										// A single scenario with a single variation keeps its
										// input in memory. Otherwise each input is written to its
										// KB path and the supplier captures only the file, so the
										// in-memory object is not held while other variations run.
										if (scenarios.size() <= 1 && variationCount <= 1)
										{
											kbs.put(new ScenarioVariationKey(scenario, variationIndex, variationCount), () -> kb);
										}
										else 
										{ 
											File file = outputDir.current.getKBPath().toFile();
											try (FileOutputStream fos = new FileOutputStream(file);
												 ObjectOutputStream oos = new ObjectOutputStream(fos))
											{ 
												oos.writeObject(kb);
												// The supplier is single-use: it deletes the file
												// after reading it, and any read failure returns
												// null, which finalizeEngine treats as a skip.
												kbs.put(new ScenarioVariationKey(scenario, variationIndex, variationCount), () -> {
													KB loaded;
													try (FileInputStream fis = new FileInputStream(file);
														 ObjectInputStream ois = new ObjectInputStream(fis))
													{
														loaded = (KB)ois.readObject();
													} catch (Exception e)
													{
														return null;
													}
													try { file.delete(); } catch (Exception e) { /* leave the file there */ }
													return loaded;
												});
											} catch (IOException e) 
											{
												// When the file can't be written, the in-memory
												// input is kept so the variation can still run.
												kbs.put(new ScenarioVariationKey(scenario, variationIndex, variationCount), () -> kb);
											}
										}
										try
										{
											// A null input is routed into the same failure record
											// as a write error.
											if (kb == null)
												throw new IOException();
											WriteMesh.writeInputFile(
													md, 
													outputDir.current.outputDir().toFile(),
													outputDir.current.outputFileBasename().toString(),
													kbInfo,
													params.get(new ScenarioVariationKey(scenario, variationIndex, variationCount)),
													stepsProg);
										} catch (IOException e)
										{
											// Remember the error so the remaining variations can still be prepared;
											// it is reported once all of them are done
											inputFileError.set(e);
										}
										stepsProg.incrementParent();
									}
									// The generator's own errors for this variation join the ones
									// from building the input.
									scenarioErrors.addAll(variationErrors);
									variationsProg.incrementParent();
									return true;
								});
							}
							// Errors are tagged with their scenario so the dialog's Scenario
							// column can show it.
							errors.addAll(scenarioErrors.stream()
									.map(error -> new ScenarioSimError(scenario, error))
									.toList());
							scenariosProg.incrementParent();
							return true;
						});
					}
					return null;
				});
			} catch (CancellationException e)
			{
				throw new CancelledException(e);
			}
			profileEnd.run();
			// Shows the preparation errors; critical ones or a refusal cancel before any engine
			// exists.
			validateErrors(app, md, errors);
			// Report a failure to write an input file:
			if (inputFileError.get() != null)
				guiUtil.showError(app, Intl.intl("File Error"), //$NON-NLS-1$
				Intl.intl("Could not write input file."), inputFileError.get().getCause()); //$NON-NLS-1$

			// Each InfernoData creates its engine later, on the event thread; when called from
			// another thread, invokeAndWait blocks until it is built, and any failure is logged
			// and gives a null engine.
			List<InfernoData> infernoData = kbs.entrySet().stream().map(entry -> new InfernoData(
					outputDirs.get(entry.getKey()),
					dlg -> {
						// This is the implementation of InfernoData:createEngine.
						// Basically, anything that needs to happen on the EventDispatchThread happens here.
						Supplier<Engine> createEngine = () -> finalizeEngine(dlg, entry.getValue());
						if (SwingUtilities.isEventDispatchThread())
						{
							return createEngine.get();
						}
						else
						{
							AtomicReference<Engine> result = new AtomicReference<>();
							try {
								SwingUtilities.invokeAndWait(() -> result.set(createEngine.get()));
							} catch (Throwable t)
							{
								TeciLogging.log(LOGGER, t);
								return null;
							}
							return result.get();
						}
					})).toList();
			return new Pair<>(infernoData, outDir);
		}
	}

	/**
	 * Keeps the order of the input and lists only files that already exist.
	 */
	private static List<File> getExistingFiles(Collection<File> files)
	{
		List<File> efiles = new ArrayList<>();
		for (File file : files)
			if (file.exists())
				efiles.add(file);
		return efiles;
	}

	/**
	 * Loads the input and builds an engine under a progress dialog: init first, then the Engine
	 * constructor. A null input, an ExecutionException or a cancel all return null, and the run
	 * loop skips that variation.
	 */
	private static Engine finalizeEngine(Window parent, Supplier<KB> loadKB)
	{
		KB kb = loadKB.get();
		if (kb == null)
		{
			LOGGER.severe(Intl.intl("Error: Could not load cached simulation state. Skipping this scenario.")); //$NON-NLS-1$
			return null;
		}
		try
		{
			TaskProgress progress = new TaskProgress();
			return MerlinUtil.execLongTask(parent, Intl.intl("Finalizing simulator"),  //$NON-NLS-1$
					progress, () -> {
				// Two progress steps, one for init and one for building the engine.
				try (SplitProgress sprog = progress.split(2))
				{
					kb.init(sprog);
					sprog.incrementParent();
					Engine engine = new Engine(kb, kb.getParams(), null);
					sprog.incrementParent();
					return engine;
				}
			});
		} catch (ExecutionException e)
		{
			// Could not write results file: return "null" to skip this sim
			LOGGER.severe(Intl.intl("Error: Could not write results files.")); //$NON-NLS-1$
			return null;
		} catch (CancellationException e)
		{
			// Skipping this sim is as good as cancelling the whole thing at this point:
			return null;
		}
	}

	/**
	 * Starts one background thread that writes the simulation list, runs each queued variation in
	 * order, then collects results across simulations. Returns the Responder that controls it.
	 * Skipped variations are marked in progress and never updated, and failures are recorded as
	 * ERROR. The loop goes on to the next variation either way.
	 */
	public static IRunApi run(Window parent, IRunCallback callback, TeciProps prefs, Collection<? extends InfernoData> sims, MultiSimulationOutputDir outDir)
	{
		// The Responder shares this queue, so clearQueue and clearVariations shorten the loop
		// while it runs.
		Queue<InfernoData> infernos = new ArrayDeque<>(sims);
		Responder api = new Responder(infernos);
		Thread t = new Thread(() -> {
			// Incremented on the run thread itself, so COUNT only goes up once the thread has
			// started.
			COUNT.incrementAndGet();
			try {

				// With no output root there is no simulation list to write and no results to
				// collect afterwards.
				if (outDir != null)
				{
					LOGGER.info(Intl.intl("Writing simulation list...")); //$NON-NLS-1$
					try {
						WriteScenarios.writeSimulationList(outDir.simulationList, outDir.simulationListFile);
						LOGGER.info(Intl.intl("Finished writing simulation list.")); //$NON-NLS-1$
					} catch (Exception e)
					{
						LOGGER.severe(Intl.intl("Error writing simulation list:")); //$NON-NLS-1$
						logExceptionChain(e);
					}
				}
				
				// used to keep track of the last sim
				int simCount = infernos.size();
				int currentSim = 0;
				
				while (!infernos.isEmpty())
				{
					InfernoData infernoData = infernos.poll();
					// First count includes the current variation; the second counts it plus the
					// queued entries right after it with the same scenario name. Example: current
					// A and queue [A, A, B] gives 4 and 3.
					callback.setSimulationsRemaining(
							1 + infernos.size(),
							1 + (int)infernos.stream().takeWhile(data -> data.outputDir.scenarioName().equals(infernoData.outputDir.scenarioName())).count());
					api.setStatus(infernoData, ScenarioStatus.IN_PROGRESS);
					// Runs finalizeEngine on the event thread; null means skip.
					Engine inferno = infernoData.createEngine.apply(parent);
					if (inferno == null)
					{
						// Scenario is skipped. Try the next one.
						currentSim = simCount-1;
						api.setEngine(null, ""); //$NON-NLS-1$
						callback.setState(RunState.SIM_NEXT);
						continue;
					}
					// Zero-based position of this simulation. Example: 5 simulations and 4 still
					// queued after the poll gives 0.
					currentSim = simCount-1 - infernos.size();
					callback.nextSim(infernoData.getOutputDir().current.getResultsFile().toString(), currentSim, simCount,
							infernoData.getOutputDir().variationIndex(), infernoData.getOutputDir().variationCount(), inferno);
					callback.setState(RunState.SIM_PRE);
					// Exposes the engine to the Responder so cancel, pause and stop act on it.
					api.setEngine(inferno, infernoData.outputDir.scenarioName());
					// Engine notifications are passed to the callback as dialog states.
					inferno.addObserver(new RunCallbackUpdater(callback));
					inferno.run(prefs);
					try
					{
						// Completion is reported only when the engine was not cancelled; otherwise
						// the status is CANCELED.
						inferno.waitUntilFinished(100);
						if (!inferno.wasCanceled())
						{
							callback.completed();
							api.setStatus(infernoData, ScenarioStatus.COMPLETED);
						}
						else
						{
							api.setStatus(infernoData, ScenarioStatus.CANCELED);
						}
					} catch (FileNotFoundException e)
					{
						LOGGER.severe(Intl.intl("The simulation cannot continue:")); //$NON-NLS-1$
						logExceptionChain(e);
						api.setStatus(infernoData, ScenarioStatus.ERROR);
					} catch (ExecutionException e)
					{
						callback.report(e.getCause() != null ? e.getCause() : e);
						api.setStatus(infernoData, ScenarioStatus.ERROR);
					}
					api.setEngine(null, ""); //$NON-NLS-1$
					// Clears the Responder's engine so controls have no effect between
					// simulations.
					callback.setState(RunState.SIM_NEXT);
				}
				
				// Do multi-sim postprocessing
				if (outDir != null)
				{
					LOGGER.info(Intl.intl("Collecting multi-simulation results...")); //$NON-NLS-1$
					try {
						// Runs even when every simulation was skipped or cancelled; failures are
						// only logged.
						ProcessResults.processResults(outDir.simulationList, outDir.rootDir);
						WriteScenarios.writeCleanScript(outDir.rootDir.resolve("_clean.bat"), outDir.simulationListFile.getFileName().toString(), MerlinApp.getApp().getInstallDir()); //$NON-NLS-1$
						LOGGER.info(Intl.intl("Finished multi-simulation results.")); //$NON-NLS-1$
					} catch (Exception e)
					{
						LOGGER.severe(Intl.intl("Error collecting multi-simulation results:")); //$NON-NLS-1$
						logExceptionChain(e);
					}
				}
				
				// Reached only when the loop ends normally; the finally block still lowers COUNT
				// if it throws.
				callback.finished();
				callback.setState(RunState.SIM_FINISHED);
			}
			finally
			{
				COUNT.decrementAndGet();
			}
		});
		// Stored before start so join works as soon as the api is returned.
		api.setSimThread(t);
		t.start();
		return api;
	}

	
	/**
	 * Logs the exception and each cause in turn, one severe line each, as "[SimpleName] message".
	 */
	public static void logExceptionChain(Throwable t)
	{
		if (t != null)
		{
			String message = String.format("[%s] %s", t.getClass().getSimpleName(), t.getMessage()); //$NON-NLS-1$
			LOGGER.severe(message);
			
			logExceptionChain(t.getCause());
		}
	}
	
	/**
	 * Progress sink for the run thread; every call comes from that thread, not the event thread.
	 */
	public static interface IRunCallback
	{
		public void setSimulationsRemaining(int remaining, int scenarioRemaining);
		public void nextSim(String name, int index, int total, int variationIndex, int variationCount, Engine engine);
		public void setState(RunState state);
		public void update(IPropertySet props);
		public void report(Throwable t);
		public void completed();
		public void finished();
	}

	/**
	 * Passes output on to the console stream while gathering each line and handing it to the
	 * dialog log when a newline arrives.
	 */
	@SuppressWarnings("unused")
	private static class RunDlgEchoStream extends FilterOutputStream
	{
		public final PrintStream out;
		public final RunSimDlg dlg;
		private StringBuffer d_buffer;

		public RunDlgEchoStream(PrintStream consoleOut, RunSimDlg dlg)
		{
			super(consoleOut);
			out = consoleOut;
			this.dlg = dlg;
			d_buffer = new StringBuffer();
		}

		@Override
		public synchronized void flush() throws IOException
		{
			super.flush();
			// Flushing also sends a partial line, so text without a trailing newline still reaches
			// the log.
			if (0 < d_buffer.length())
			{
				dlg.printToLog(d_buffer.toString());
				d_buffer.delete(0, d_buffer.length());
			}
		}

		@Override
		public synchronized void write(int b) throws IOException
		{
			super.write(b);
			// The newline itself is not stored; it ends the line being sent.
			if (b == '\n')
			{
				dlg.printToLog(d_buffer.toString());
				d_buffer.delete(0, d_buffer.length());
			}
			else
			{
				d_buffer.append((char)b);
			}
		}
	}

	/**
	 * Control surface for a running batch; every method acts on the current engine or on the
	 * remaining queue.
	 */
	public static interface IRunApi
	{
		public void cancel();
		public void pause();
		public void resume();
		/** Take a snapshot and cancel the simulation. Return true if a snapshot was scheduled. */
		public boolean stop();
		public void showDebugView(Window parent);
		public void clearQueue();
		public void clearVariations();
		public ScenarioStatus getStatus(SimOutputDir scenario);
		/** Join the simulation loop with the calling thread. Returns true if the join was successful, or false if the join timed out. */
		public boolean join(long timeoutMS);
	}

	/**
	 * The run thread writes the current engine and statuses; UI calls read them. Engine and status
	 * access is synchronized on this object.
	 */
	private static class Responder implements IRunApi
	{
		/**
		 * Null between simulations and after the last, so controls do nothing then.
		 */
		private Engine d_inferno = null;
		private String d_scenarioName = ""; //$NON-NLS-1$
		private final Queue<InfernoData> d_infernos;
		/**
		 * Identity map: lookups must use the same SimOutputDir instances that InfernoData carries.
		 */
		private final Map<SimOutputDir, ScenarioStatus> d_status = new IdentityHashMap<>();

		/**
		 * Weak, so the Responder does not keep a finished thread alive; a collected thread counts
		 * as done in join.
		 */
		private WeakReference<Thread> d_simThread;

		public Responder(Queue<InfernoData> engines)
		{
			d_infernos = engines;
		}

		private void setSimThread(Thread t)
		{
			assert d_simThread == null;
			d_simThread = new WeakReference<>(t);
		}

		private synchronized void setEngine(Engine inferno, String scenarioName)
		{
			d_inferno = inferno;
			d_scenarioName = scenarioName;
		}

		private synchronized void setStatus(InfernoData inferno, ScenarioStatus status)
		{
			d_status.put(inferno.outputDir, status);
		}

		@Override
		public synchronized ScenarioStatus getStatus(SimOutputDir sim)
		{
			// Variations not yet reached report QUEUED.
			return d_status.getOrDefault(sim, ScenarioStatus.QUEUED);
		}

		@Override
		public boolean join(long timeoutMS)
		{
			if (d_simThread == null)
			{
				assert false;
				return false;
			}
			try {
				// A thread already collected has finished, so the join counts as successful.
				Thread t = d_simThread.get();
				if (t == null)
					return true;
				// A zero timeout waits without limit; the result is whether the thread has ended.
				t.join(timeoutMS);
				return !t.isAlive();
			} catch (InterruptedException e)
			{
				TeciLogging.log(LOGGER, e);
				return false;
			}
		}

		@Override
		public synchronized void cancel()
		{
			if (d_inferno != null && !d_inferno.isFinished())
				d_inferno.cancel();
		}

		@Override
		public synchronized void showDebugView(Window parent)
		{
			if (d_inferno != null)
				d_inferno.showVis();
		}

		@Override
		public synchronized void pause()
		{
			if (d_inferno != null)
				d_inferno.pause();
		}

		@Override
		public synchronized void resume()
		{
			if (d_inferno != null)
				d_inferno.resume();
		}

		@Override
		public synchronized boolean stop()
		{
			if (d_inferno != null && !d_inferno.isFinished())
			{
				// The snapshot is scheduled before the cancel so the engine can take it while
				// stopping.
				d_inferno.scheduleSnapshot();
				d_inferno.cancel();
				return true;
			}
			return false;
		}

		@Override
		public synchronized void clearQueue()
		{
			// Only pending entries are dropped; the running engine keeps going.
			d_infernos.clear();
		}

		@Override
		public synchronized void clearVariations()
		{
			if (d_inferno != null)
			{
				// Removes queued entries from the front that share the running scenario's name,
				// which leaves later scenarios queued; with no engine running it does nothing.
				while (d_infernos.peek() != null && d_infernos.peek().outputDir.scenarioName().equals(d_scenarioName))
					d_infernos.poll();
			}
		}
	}

	/**
	 * Forwards each engine update to the callback and maps the engine's state: RUNNING and PAUSED
	 * map to their dialog states, anything else to SIM_NEXT.
	 */
	private static class RunCallbackUpdater implements Observer
	{
		private IRunCallback d_callback;

		public RunCallbackUpdater(IRunCallback callback)
		{
			d_callback = callback;
		}

		@Override
		public void update(Observable o, Object arg)
		{
			assert o instanceof Engine;
			IPropertySet meta = (IPropertySet)arg;
			d_callback.update(meta);
			RunState state;
			switch (meta.get(Engine.META_STATE))
			{
			case RUNNING:
				state = RunState.SIM_RUNNING;
				break;
			case PAUSED:
				state = RunState.SIM_PAUSED;
				break;
			default:
				state = RunState.SIM_NEXT;
				break;
			}
			final RunState dlgState = state;
			d_callback.setState(dlgState);
		}
	}

	/**
	 * One runnable variation: where its output goes, and how to build its engine on demand.
	 */
	public static class InfernoData
	{
		public final SimOutputDir outputDir;
		/**
		 * Takes the dialog's parent window and may return null, which the run loop treats as a
		 * skip.
		 */
		public final Function<? super Window, Engine> createEngine;
		public InfernoData(SimOutputDir outputDir, Function<? super Window, Engine> createEngine)
		{
			this.outputDir = outputDir;
			this.createEngine = createEngine;
		}
		public SimOutputDir getOutputDir()
		{
			return outputDir;
		}
	}

	/**
	 * Keeps the remembered run selection in step with scenario edits. Scenarios added later start
	 * out selected, and removed ones are dropped. Resets, loads and saves are ignored.
	 */
	public static class ScenarioRunObserver implements IEventObserver
	{
		private final MerlinData d_md;

		public ScenarioRunObserver(MerlinData md)
		{
			d_md = md;
			// Registers itself on construction, so building the object is enough to start it.
			d_md.getEvents().addObserverInDomain(this, Scenario.class,
					true, true, new Object[0]);
		}

		@Override
		public void update(Events events)
		{
			IEventRecord<MerlinData> modelRecord = events.getEvents(MerlinData.class);
			// Model-wide changes such as load or save are skipped so they don't count as scenario
			// edits.
			if (modelRecord.containsChange(MerlinData.MODEL_RESET)
				|| modelRecord.containsChange(MerlinData.MODEL_LOADED)
				|| modelRecord.containsChange(MerlinData.MODEL_SAVED))
				return;

			IEventRecord<Scenario> scenarioRecord = events.getEvents(Scenario.class);
			if (scenarioRecord.hasAddedObjs() || scenarioRecord.hasRemovedObjs())
			{
				ActionProps props = (ActionProps)d_md.actionProperties.getActionProps(ActionProps.KEY);
				if (props != null)
				{
					// Works on a copy and sets it back, so the change goes through the property
					// and its change event.
					IdentityHashSet<Scenario> scenariosToRun = new IdentityHashSet<>(props.get(ActionProps.PROP_SCENARIOS));
					scenariosToRun.removeAll(scenarioRecord.getRemovedObjs());
					scenariosToRun.addAll(scenarioRecord.getAddedObjs());
					props.set(ActionProps.PROP_SCENARIOS, scenariosToRun);
					d_md.getEvents().changed(props, ActionProps.PROP_SCENARIOS);
				}
			}
		}
	}

	/**
	 * Per-model memory of the last scenario choice, stored in actionProperties under KEY.
	 */
	public static class ActionProps extends RestorableProperties implements IDirectDependent<MerlinData>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * This is the key that clients should use to find correct MerlinData property that
		 * returns the correct instance of ActionProps.
		 */
		public static final String KEY = "RunInferno.ActionProps"; //$NON-NLS-1$

		/**
		 * Defaults to empty; run treats a missing ActionProps as every scenario chosen, not as
		 * this empty default.
		 */
		public static final IPropertySet.Prop<Set<Scenario>> PROP_SCENARIOS =
				new IPropertySet.Prop<>("RunInferno.SCENARIOS", Collections.emptySet()); //$NON-NLS-1$

		//
		// PROPERTIES
		//

		private static final PropertyDefs<ActionProps> PROPS =
				new PropertyDefs<>(ActionProps.class, List.of(),
						IPropertySet.getAllDeclaredPublicStaticProps(ActionProps.class), new Object[0]);
		static
		{
			// DEPENDENCIES
			DepCallback<MerlinData, ActionProps, Set<Scenario>, Scenario> SCENARIOS_CALLBACK =
					Dependencies.newDependencyInSet(PROP_SCENARIOS, DLink.WEAK, Scenario.class, null);
			// A weak set dependency on Scenario, so the stored set tracks the scenario objects
			// through the dependency system.
			PROPS.registerDependency(PROP_SCENARIOS, SCENARIOS_CALLBACK);
		}

		//
		// RestorableProperties
		//

		@Override
		public PropertyDefs<? extends ICompElement> getAllLocalProperties()
		{
			return PROPS;
		}

		@Override
		public void takeDepSnapshot(DepList<MerlinData> deps)
		{
			PROPS.takeDepSnapshot(this, deps);
		}
	}

	/**
	 * Check-list dialog for scenarios, showing each by name with the app's usual object
	 * decoration.
	 */
	@SuppressWarnings("deprecation")
	static class ScenarioChooserDialog extends ABooleanListDlg<Scenario>
	{
		private static final long serialVersionUID = 1L;

		protected ScenarioChooserDialog(Window parent, String title, String header, String desc)
		{
			super(parent, title, header, desc, 8, false,
					new DefaultTableCellRenderer()
					{
						private static final long serialVersionUID = 1L;

						@Override
					    public Component getTableCellRendererComponent(JTable table, Object value,
					            boolean isSelected, boolean hasFocus, int row, int column)
					    {
							super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
							// Non-scenario values keep the default rendering.
							if (value instanceof Scenario s)
							{
								setText(s.getName());
								merlin.gui.guiUtil.decorateCellRenderer(MerlinApp.getAppData(), () -> {}, value, this, isSelected, hasFocus, true, false);
								
							}
					        return this;
					    }
					});
		}

		@Override
		public String format(Scenario mobj)
		{
			return mobj.getName();
		}
	}

	/**
	 * Status of one variation; desc is the localized text shown in the results picker.
	 */
	public static enum ScenarioStatus
	{
		QUEUED(Intl.intl("Not Started")), //$NON-NLS-1$
		IN_PROGRESS(Intl.intl("In Progress")), //$NON-NLS-1$
		COMPLETED(Intl.intl("Completed")), //$NON-NLS-1$
		CANCELED(Intl.intl("Canceled")), //$NON-NLS-1$
		ERROR(Intl.intl("Error")), //$NON-NLS-1$
		INCOMPLETE(Intl.intl("Incomplete")), //$NON-NLS-1$
		;
		public final String desc;
		private ScenarioStatus(String desc)
		{
			this.desc = desc;
		}
	}

	/**
	 * Dialog states sent by the run loop and the engine observer.
	 */
	public static enum RunState
	{
		SIM_PRE,
		SIM_RUNNING,
		SIM_PAUSED,
		SIM_FINISHED,
		SIM_NEXT,
	}

	/**
	 * Holds an error's blame object, its start component and its destination in
	 * validateDestinations.
	 */
	private static class Tuple3<T1, T2, T3>
	{
		public final T1 v1;
		public final T2 v2;
		public final T3 v3;
		public Tuple3(T1 v1, T2 v2, T3 v3)
		{
			this.v1 = v1;
			this.v2 = v2;
			this.v3 = v3;
		}
	}

	/**
	 * Output root for a run, the path of the simulation list file inside it, and the list of
	 * simulation inputs written there.
	 */
	public record MultiSimulationOutputDir(Path rootDir, Path simulationListFile, SimulationInputList simulationList)
	{}
}
