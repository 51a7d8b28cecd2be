package inferno.sim;

import inferno.data2.ai.IProgressNote;
import inferno.io.InputFileVersion;
import inferno.parse2.SimpleParser;
import inferno.sim.occsource.OccSource;
import inferno.sim.output.SummaryWriter;
import inferno.sim.profiling.TimeAccum;
import inferno.sim.scripting.ScriptHandler;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TeciProps;

/**
 * Runs a simulation: time step after time step until every occupant has left (or nothing can
 * change any more, or the end time is reached). Each step applies the events due, releases the
 * occupants of the sources, moves the elevators, lets every occupant choose and make its move,
 * runs the scripts, and writes the CSV outputs; at the end the summary is written. Progress is
 * reported to the observers (the META_ properties) about once per dt_wall_meta of wall time.
 * <p>
 * The run happens on a thread of its own ({@link #run}); {@link #waitUntilFinished} joins it.
 */
@SuppressWarnings("deprecation")
public class Engine extends Observable implements Serializable {
	/**
	 * Snapshots hold a serialized Engine, so changing the saved fields breaks reading older
	 * snapshot files.
	 */
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(Engine.class.getName());

	/** Longest a run goes on with nothing progressing, s of simulation time. */
	private static final double STUCK_TIME = 10.0;
	/**
	 * Longest a run without an end time goes on while no occupant changes rooms or leaves, s of
	 * simulation time.
	 */
	private static final double NO_CHANGE_TIME = 600.0;

	public enum State {
		INIT, RUNNING, PAUSED, FINISHED, CANCELED;
	}

	public static final IPropertySet.Prop<Long> META_TIME_TS = new IPropertySet.Prop<>("Engine.META_TIME_TS", 0L);
	public static final IPropertySet.Prop<Double> META_TIME_SIM = new IPropertySet.Prop<>("Engine.META_TIME_SIM", 0.0);
	public static final IPropertySet.Prop<Double> META_TIME_WALL = new IPropertySet.Prop<>("Engine.META_TIME_WALL", 0.0);
	public static final IPropertySet.Prop<Integer> META_OCCS_REM = new IPropertySet.Prop<>("Engine.META_OCCS_REM", 0);
	public static final IPropertySet.Prop<Integer> META_OCCS_TOTAL = new IPropertySet.Prop<>("Engine.META_OCCS_TOTAL", 0);
	/** Distances to goal (along the paths) of the occupants: smallest, largest, average. */
	public static final IPropertySet.Prop<Double> META_DTG_MIN = new IPropertySet.Prop<>("Engine.META_DTG_MIN", 0.0);
	public static final IPropertySet.Prop<Double> META_DTG_MAX = new IPropertySet.Prop<>("Engine.META_DTG_MAX", 0.0);
	public static final IPropertySet.Prop<Double> META_DTG_AVG = new IPropertySet.Prop<>("Engine.META_DTG_AVG", 0.0);
	public static final IPropertySet.Prop<Boolean> META_STUCK_STATUS = new IPropertySet.Prop<>("Engine.META_STUCK_STATUS", false);
	public static final IPropertySet.Prop<State> META_STATE = new IPropertySet.Prop<>("Engine.META_STATE", State.INIT);

	/**
	 * The fields from here to d_scriptsStarted go into a snapshot and carry a resumed run on from
	 * where it stopped.
	 */
	private final KB d_kb;
	private final Param d_params;
	private TimeAccum d_ticks;
	private long d_ts = 0;
	/**
	 * NaN means the run is not stuck; otherwise this is the simulation time since which nothing
	 * has progressed.
	 */
	private double d_stuckSince = Double.NaN;
	/**
	 * Starts at -1 so that the first check always records the KB's progress count and time.
	 */
	private long d_lastProgressCount = -1;
	private double d_lastProgressTime = 0;
	private boolean d_scriptsStarted = false;

	/**
	 * The fields from here on are not saved in a snapshot; readObject resets the flags, and a
	 * resumed run builds the rest again.
	 */
	private transient volatile State d_state = State.INIT;
	private transient volatile boolean d_cancel = false;
	private transient volatile boolean d_paused = false;
	private transient volatile boolean d_snapshotRequested = false;
	private transient Thread d_thread;
	private transient Throwable d_error;
	private transient Output d_output;
	private transient ScriptHandler d_scripts;
	private transient JFrame d_view;
	private transient long d_wallStart;
	private transient double d_nextMeta;
	private transient double d_nextSnapshot;

	/**
	 * @param ticks where startup and run times are accumulated, or null
	 */
	public Engine(KB kb, Param params, TimeAccum ticks) {
		d_kb = kb;
		d_params = params;
		// A null ticks gets a private accumulator, so the timing calls never need a null check.
		d_ticks = ticks != null ? ticks : new TimeAccum();
		kb.init(thunderheadeng.util.EmptyTaskProgress.INSTANCE);
	}

	/** @return the number of threads to use for work spread over many items. */
	public static int getNumProcThreads() {
		// Never below 1, so callers can size a pool with it directly.
		return Math.max(1, Runtime.getRuntime().availableProcessors());
	}

	public KB getKB() {
		return d_kb;
	}

	/** @return the window of the live view of the run, or null when there is none. */
	public JFrame getGLView() {
		return d_view;
	}

	/** @return the number of occupants so far. */
	public int getAgentCount() {
		return d_kb.getAllAgentsEver().size();
	}

	/**
	 * Called when an occupant source added an agent during the run.
	 */
	public void agentAdded(OccAgent agent) {
		// The creation time is the start of the current step, because sources run before time
		// advances.
		agent.setCreationTime(d_kb.getCurrentSimTime());
		OccEnvData env = d_kb.getOccEnvData();
		if (env != null)
			env.addOccupant(agent.getOcc(), d_kb.getCurrentSimTime());
	}

	// ---------------------------------------------------------------- control

	/**
	 * Starts the run on a thread of its own (once).
	 */
	public synchronized void run(TeciProps prefs) {
		// A second call does nothing, so the run never gets two threads.
		if (d_thread != null)
			return;
		if (d_params.show_vis)
			showVis();
		d_thread = new Thread(this::runLoop, "inferno-engine");
		d_thread.setDaemon(false);
		// Set before the thread starts, so isFinished is false as soon as run returns.
		d_state = State.RUNNING;
		d_thread.start();
	}

	/**
	 * Waits until the run is over, checking every pollMs.
	 *
	 * @throws FileNotFoundException when an output file could not be written
	 * @throws ExecutionException when the run failed
	 */
	public void waitUntilFinished(long pollMs) throws FileNotFoundException, ExecutionException {
		Thread t;
		synchronized (this) {
			t = d_thread;
		}
		// Returns at once when the run was never started.
		if (t == null)
			return;
		try {
			// The timeout is at least 1, because join(0) would wait with no limit.
			while (t.isAlive())
				t.join(Math.max(1, pollMs));
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into a failure.
			Thread.currentThread().interrupt();
			throw new ExecutionException(e);
		}
		Throwable err = d_error;
		// A FileNotFoundException reaches the caller as it is; any other failure is wrapped.
		if (err instanceof FileNotFoundException)
			throw (FileNotFoundException) err;
		if (err != null)
			throw new ExecutionException(err);
	}

	public boolean isFinished() {
		return d_state == State.FINISHED || d_state == State.CANCELED;
	}

	/** Ends the run at the next time step; the outputs so far are written. */
	public void cancel() {
		d_cancel = true;
		// Clears the pause too, so a paused loop wakes up and sees the cancel.
		d_paused = false;
		synchronized (this) {
			notifyAll();
		}
	}

	public boolean wasCanceled() {
		return d_state == State.CANCELED;
	}

	public void pause() {
		if (!isFinished()) {
			d_paused = true;
			d_state = State.PAUSED;
			// Reports at once, so observers see PAUSED without waiting for a step.
			report();
		}
	}

	public synchronized void resume() {
		if (d_paused) {
			d_paused = false;
			if (!isFinished())
				d_state = State.RUNNING;
			// Wakes waitWhilePaused; this needs the lock that the method holds.
			notifyAll();
		}
	}

	/** Asks for a snapshot of the run to be saved at the next time step. */
	public void scheduleSnapshot() {
		d_snapshotRequested = true;
	}

	/**
	 * Shows the live view of the run (a top view of the mesh and the occupants), unless there is
	 * no display.
	 */
	public void showVis() {
		if (GraphicsEnvironment.isHeadless()) {
			LOGGER.info("No display for the live view of the simulation.");
			return;
		}
		// The window is made or raised on the event thread; an open window is reused.
		SwingUtilities.invokeLater(() -> {
			if (d_view == null || !d_view.isDisplayable())
				d_view = LiveView.open(this);
			else
				d_view.toFront();
		});
	}

	// ---------------------------------------------------------------- the run

	private void runLoop() {
		try {
			d_ticks.begin("SIMULATION");
			d_wallStart = System.nanoTime();
			// d_ts is 0 only for a fresh run; a run resumed from a snapshot keeps appending to the
			// old file.
			if (d_ts == 0 && d_params.out_snapshot_base != null) {
				// a fresh run starts a new snapshot file
				File f = new File(d_params.out_snapshot_base + ".snapshot");
				if (f.exists() && !f.delete())
					LOGGER.warning("Could not remove the old snapshots " + f);
			}
			d_nextMeta = 0;
			// With no positive dt_snapshot, snapshots are written only on request.
			d_nextSnapshot = d_params.dt_snapshot > 0 ? d_kb.getCurrentSimTime() + d_params.dt_snapshot
					: Double.POSITIVE_INFINITY;
			boolean resumed = d_ts > 0;
			d_output = new Output(d_kb);
			// A resumed run reopens the outputs to append and does not write its first row again.
			d_output.open(resumed);
			if (!resumed)
				d_output.update(d_kb.getCurrentSimTime(), true);
			startScripts();

			boolean canceled = false;
			while (true) {
				if (d_cancel) {
					canceled = true;
					break;
				}
				waitWhilePaused();
				// Checked again after a pause, so a cancel that arrives during the pause runs no
				// further step.
				if (d_cancel) {
					canceled = true;
					break;
				}
				step();
				if (d_params.slower > 0 && d_view != null && d_view.isShowing())
					Thread.sleep((long) d_params.slower);
				// The 1e-9 lets a time on the step grid count as reaching the snapshot time.
				if (d_snapshotRequested || d_kb.getCurrentSimTime() >= d_nextSnapshot - 1e-9) {
					d_snapshotRequested = false;
					writeSnapshot();
					if (d_params.dt_snapshot > 0)
						d_nextSnapshot = d_kb.getCurrentSimTime() + d_params.dt_snapshot;
				}
				if (isOver())
					break;
				if (d_kb.isEndRequested())
					break;
			}
			// a snapshot asked for together with the cancel (a stop, to resume later) is saved
			// before the run ends
			if (d_snapshotRequested) {
				d_snapshotRequested = false;
				writeSnapshot();
			}
			finishRun(canceled);
			d_state = canceled ? State.CANCELED : State.FINISHED;
		} catch (Throwable t) {
			// Kept for waitUntilFinished; the state becomes CANCELED so that isFinished turns
			// true.
			d_error = t;
			LOGGER.log(Level.SEVERE, "The simulation failed", t);
			d_state = State.CANCELED;
			try {
				if (d_output != null)
					d_output.close();
			} catch (Throwable t2) {
				LOGGER.log(Level.SEVERE, "Could not close the outputs", t2);
			}
		} finally {
			d_ticks.end("SIMULATION");
			// Runs on success and on failure, and the last report shows the final state.
			d_kb.shutdownThreadPool();
			report();
		}
	}

	/**
	 * The wait is timed because pause changes the flags without the lock, so the loop checks them
	 * again at least every 200 ms.
	 */
	private synchronized void waitWhilePaused() throws InterruptedException {
		while (d_paused && !d_cancel)
			wait(200);
	}

	private void startScripts() {
		// Scripts start once per run; readObject clears d_scriptsStarted, so a resumed run starts
		// them again.
		if (d_scriptsStarted && d_scripts != null)
			return;
		List<Pair<String, String>> scripts = SimpleParser.getCustomScripts(d_kb);
		if (scripts.isEmpty()) {
			// With no scripts, a null handler stands in, so the callback calls need no check.
			d_scripts = ScriptHandler.createNullHandler();
		} else {
			d_scripts = new ScriptHandler(this, d_kb);
			for (Pair<String, String> script : scripts) {
				try {
					// A failing script is reported and skipped; the other scripts still start.
					d_scripts.init(script.v2);
				} catch (RuntimeException e) {
					d_params.err.printf("Error in script \"%s\": %s%n", script.v1, e.getMessage());
					LOGGER.log(Level.WARNING, "Error in script " + script.v1, e);
				}
			}
		}
		d_scriptsStarted = true;
	}

	/**
	 * One time step: from the current time t to t + dt.
	 */
	private void step() {
		KB kb = d_kb;
		// A dt_init that is not positive falls back to 0.025 s.
		double dt = d_params.dt_init > 0 ? d_params.dt_init : 0.025;
		double t = kb.getCurrentSimTime();

		// timed changes of the model
		List<KB.Event> due = kb.takeDueEvents(t);
		// Events due at t apply before sources and moves, so this step already sees their changes.
		for (KB.Event ev : due)
			ev.op.apply(this, kb);
		if (!due.isEmpty()) {
			// the model changed (a door opened, a blockage went): occupants held until now may
			// get on, so the time with nothing progressing starts over
			d_stuckSince = Double.NaN;
			d_lastProgressTime = t;
		}

		// new occupants
		for (OccSource source : kb.getOccSources())
			source.update(this, dt);
		kb.updateOccIndex();

		kb.getElevatorModel().update(kb);
		if (kb.getOccEnvData() != null)
			kb.getOccEnvData().update(kb, t);
		for (inferno.data2.ai.AssistedEvacTeam team : kb.getAssistedEvacTeams())
			team.update(kb);

		// A copy, because finished agents are removed while it is walked; agents released by the
		// sources above are in it and move this step.
		List<OccAgent> agents = new ArrayList<>(kb.getActiveAgents());
		if (!kb.getAllAttractors().isEmpty()) {
			for (OccAgent a : agents)
				a.updateAttractors(kb);
		}
		kb.getPathEstimates().update(agents);
		// Every phase runs for all agents before the next begins, so each velocity is chosen
		// before any agent moves this step.
		for (OccAgent a : agents)
			a.preMove(kb, dt);
		for (OccAgent a : agents)
			a.chooseVelocity(kb, dt);
		for (OccAgent a : agents)
			a.move(kb, dt);

		// kept on the grid of steps (not summed), so that times such as a source's end are met exactly
		t = Math.rint((t + dt) / dt) * dt;
		kb.setCurrentSimTime(t);
		d_ts++;

		// postMove and finish already see the advanced time.
		for (OccAgent a : agents)
			a.postMove(kb, dt);
		for (OccAgent a : agents) {
			// An agent leaves the active list only when finish returns true.
			if (a.isDone() && a.finish(kb))
				kb.removeActiveAgent(a);
		}

		d_scripts.invokeCallbacks("onUpdate");
		d_output.update(t, false);
		updateStuck();

		double wall = (System.nanoTime() - d_wallStart) * 1e-9;
		if (wall >= d_nextMeta) {
			// Observers hear at most every 0.05 s of wall time, whatever dt_wall_meta says.
			d_nextMeta = wall + Math.max(0.05, d_params.dt_wall_meta);
			report();
		}
	}

	/**
	 * Tracks whether nothing progresses: no occupant gets on with its goals and no source releases
	 * anyone, with no events left.
	 */
	private void updateStuck() {
		KB kb = d_kb;
		boolean progressing = false;
		for (OccAgent a : kb.getActiveAgents()) {
			IProgressNote note = a.getProgress(kb);
			if (note.isProgressing()) {
				progressing = true;
				break;
			}
		}
		if (!progressing) {
			for (OccSource s : kb.getOccSources()) {
				// A source counts only while it is unfinished, flowing and making progress itself.
				if (!s.isFinished(kb.getCurrentSimTime()) && s.getProgress(kb).isProgressing() && s.isFlowing()) {
					progressing = true;
					break;
				}
			}
		}
		// A change in the KB's progress count resets the clock that NO_CHANGE_TIME is measured
		// against.
		if (kb.getProgressCount() != d_lastProgressCount) {
			d_lastProgressCount = kb.getProgressCount();
			d_lastProgressTime = kb.getCurrentSimTime();
		}
		if (progressing)
			d_stuckSince = Double.NaN;
		else if (Double.isNaN(d_stuckSince))
			d_stuckSince = kb.getCurrentSimTime();
	}

	private boolean isStuck() {
		return !Double.isNaN(d_stuckSince);
	}

	/**
	 * @return whether the run is over: the end time is reached, or no occupant is left and no
	 *         source will release more, or nothing has progressed for a while and nothing is
	 *         scheduled.
	 */
	private boolean isOver() {
		KB kb = d_kb;
		double t = kb.getCurrentSimTime();
		// The 1e-9 makes an end time on the step grid end the run at that step.
		if (d_params.max_time > 0 && t >= d_params.max_time - 1e-9)
			return true;
		boolean sourcesDone = true;
		for (OccSource s : kb.getOccSources()) {
			if (!s.isFinished(t) && s.isFlowing()) {
				sourcesDone = false;
				break;
			}
		}
		if (kb.getActiveAgents().isEmpty() && sourcesDone)
			return true;
		// This limit applies only to runs without an end time.
		if (d_params.max_time <= 0 && t - d_lastProgressTime > NO_CHANGE_TIME
				&& kb.getNextEventTime() == Double.POSITIVE_INFINITY && sourcesDone) {
			d_params.err.printf("No occupant changed rooms for %.0f s: the simulation ends at %.2f s.%n", NO_CHANGE_TIME, t);
			return true;
		}
		if (isStuck() && kb.getNextEventTime() == Double.POSITIVE_INFINITY && sourcesDone) {
			// nothing can change any more (occupants wait until the end, or cannot get anywhere)
			return t - d_stuckSince >= STUCK_TIME || allWaitForever();
		}
		return false;
	}

	/** @return whether every occupant left waits until the end (completed in place). */
	private boolean allWaitForever() {
		for (OccAgent a : d_kb.getActiveAgents()) {
			// Returns true for an empty list.
			if (Double.isNaN(d_kb.getTagTime(a, d_kb.getCompletionTags())))
				return false;
		}
		return true;
	}

	private void finishRun(boolean canceled) throws IOException {
		KB kb = d_kb;
		// onExit runs before the last output row, so changes made by the scripts appear in it.
		d_scripts.invokeCallbacks("onExit");
		d_output.update(kb.getCurrentSimTime(), true);
		d_output.close();

		List<OccAgent> stuck = new ArrayList<>();
		for (OccAgent a : kb.getActiveAgents())
			if (Double.isNaN(kb.getTagTime(a, kb.getCompletionTags())))
				stuck.add(a);
		if (!stuck.isEmpty() && d_params.out_stuck != null) {
			try (PrintStream s = Output.openTxtStream(d_params.out_stuck)) {
				s.printf("Occupants that did not finish at %.2f s:%n", kb.getCurrentSimTime());
				for (OccAgent a : stuck)
					s.printf("%d\t%s\t%s%n", a.getId(), a.getName(),
							a.getOcc().curNode != null ? a.getOcc().curNode.annotatedName : "");
			}
		} else if (d_params.out_stuck != null) {
			// no list of an earlier run beside this run's outputs
			new File(d_params.out_stuck).delete();
		}

		// Writing the summary can throw, which ends the run as failed; a failure to log it only
		// warns.
		SummaryWriter.printSummary(kb, d_ticks);
		if (d_params.out_results != null && d_params.out_dir != null) {
			// the results file names the run's other outputs, relative to it
			common.io.pfr.PFRWriter.createResultsFiles(d_params.out_dir, d_params.root_name,
					d_params.simulations_file != null && !d_params.simulations_file.isEmpty() ? d_params.simulations_file
							: common.io.FileUtil.getSuffixFn(new java.io.File(d_params.out_dir), d_params.root_name, common.io.FileUtil.SUFFIX_SIMULATIONS).getPath(),
					d_params.out_results,
					d_params.out_occ_history, common.io.FileUtil.getGeomHistFn(new java.io.File(d_params.out_dir), d_params.root_name).getPath(),
					d_params.imported_geom, d_params.views);
		}
		if (d_params.enable_json_output)
			SummaryWriter.printSummaryJson(kb, d_ticks);
		try {
			SummaryWriter.logSummary(LOGGER, kb, d_ticks);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Could not log the summary", e);
		}
	}

	/**
	 * Reports the run's progress to the observers.
	 */
	private void report() {
		KB kb = d_kb;
		PropertySet meta = new PropertySet();
		meta.set(META_TIME_TS, d_ts);
		meta.set(META_TIME_SIM, kb.getCurrentSimTime());
		meta.set(META_TIME_WALL, d_wallStart != 0 ? (System.nanoTime() - d_wallStart) * 1e-9 : 0.0);
		meta.set(META_OCCS_REM, kb.getActiveAgents().size());
		meta.set(META_OCCS_TOTAL, kb.getAllAgentsEver().size());
		// Agents with no path, or with an infinite or NaN distance, are left out; with none left,
		// all three are 0.
		double min = Double.POSITIVE_INFINITY, max = 0, sum = 0;
		int n = 0;
		for (OccAgent a : kb.getActiveAgents()) {
			var pf = a.getPathFollow();
			if (pf == null)
				continue;
			double d = pf.getRemainingDistance(a, true);
			if (Double.isInfinite(d) || Double.isNaN(d))
				continue;
			min = Math.min(min, d);
			max = Math.max(max, d);
			sum += d;
			n++;
		}
		meta.set(META_DTG_MIN, n > 0 ? min : 0.0);
		meta.set(META_DTG_MAX, n > 0 ? max : 0.0);
		meta.set(META_DTG_AVG, n > 0 ? sum / n : 0.0);
		// Shown only after half of STUCK_TIME (5 s) stuck, and not when every occupant is just
		// waiting.
		meta.set(META_STUCK_STATUS, isStuck() && !kb.getActiveAgents().isEmpty()
				&& kb.getCurrentSimTime() - d_stuckSince >= STUCK_TIME / 2 && !allWaitForever());
		meta.set(META_STATE, d_state);
		setChanged();
		notifyObservers(meta);
	}

	/**
	 * Appends a snapshot of the run to the snapshot file: a record of its length, the time, then
	 * the file version and the engine, serialized.
	 */
	private void writeSnapshot() {
		if (d_params.out_snapshot_base == null)
			return;
		File f = new File(d_params.out_snapshot_base + ".snapshot");
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// Written to a buffer first, because the record's length goes ahead of the bytes.
			try (ObjectOutputStream oos = new ObjectOutputStream(buf)) {
				oos.writeInt(InputFileVersion.CURR_VERSION);
				oos.writeObject(this);
			}
			byte[] bytes = buf.toByteArray();
			// Appends, so the file holds every snapshot in turn; a failure only warns and the run
			// goes on.
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f, true))) {
				out.writeLong(bytes.length);
				out.writeDouble(d_kb.getCurrentSimTime());
				out.write(bytes);
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Could not write a snapshot", e);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields come back with their defaults; the flags are set explicitly so that a
		// restored engine starts idle.
		d_state = State.INIT;
		d_cancel = false;
		d_paused = false;
		d_snapshotRequested = false;
		d_scriptsStarted = false;
		if (d_ticks == null)
			d_ticks = new TimeAccum();
	}
}
