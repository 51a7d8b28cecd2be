package prilenor;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.test.ParsePth;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;

import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * The commands of the server, one per line: a word, then its arguments. Each answer starts with
 * "OK" or "ERROR"; the answer of occupants has one more line per occupant. The progress of a run
 * is sent to every client of the async server as "PROGRESS ..." lines, and "END ..." when the
 * run is over.
 */
@SuppressWarnings("deprecation")
public class Api implements Observer
{
	/**
	 * The list starts with "OK" so it fits the answer format like any other answer.
	 */
	private static final String HELP = String.join("\n",
			"OK commands:",
			"  load [PTH_FILE]      load a model (without a file: the PTH_FILE of the settings)",
			"  run                  start the simulation of the loaded model, or resume it",
			"  pause                pause the simulation",
			"  resume               resume the simulation",
			"  stop                 end the simulation; the results so far are written",
			"  status               state, time and occupants of the simulation",
			"  time                 the simulation time, s",
			"  occupants            the occupants still in the model: id, name, x, y, z",
			"  connect PORT [HOST]  send progress to a client listening there (HOST: localhost)",
			"  quit                 end the simulation and the server",
			"  help                 this list");
	
	/** Progress lines replace each other in the queue of a slow client. */
	private static final String MERGE_PROGRESS = "progress";
	
	private final Config d_cfg;
	private final TeciProps d_prefs;
	private final IServer d_asyncServer;
	
	/**
	 * Volatile, because update reads it on the engine's thread, outside the lock of exec.
	 */
	private volatile Engine d_engine;
	private String d_modelName;
	private boolean d_started;
	private boolean d_paused;
	/**
	 * Read by the command threads without taking the lock.
	 */
	private volatile boolean d_quitting;
	
	
	public Api(Config cfg, TeciProps prefs, IServer asyncServer)
	{
		d_cfg = cfg;
		d_prefs = prefs;
		d_asyncServer = asyncServer;
	}
	
	/**
	 * @return whether the quit command was given: the command threads end.
	 */
	public boolean isQuitting()
	{
		return d_quitting;
	}
	
	/**
	 * Handles one command; commands from all servers are handled one at a time.
	 *
	 * @return the answer, or null for an empty line
	 */
	public synchronized String exec(IPacket pkt)
	{
		// A null message is treated like an empty line.
		String line = pkt.getMsg() == null ? "" : pkt.getMsg().trim();
		if (line.isEmpty()) {
			return null;
		}
		// The limit of 2 keeps spaces inside the argument, e.g. a file path containing spaces.
		String[] words = line.split("\\s+", 2);
		// Commands are matched without case; the argument keeps its case.
		String cmd = words[0].toLowerCase(Locale.ROOT);
		String arg = words.length > 1 ? words[1].trim() : "";
		
		try {
			switch (cmd) {
			case "load":
				return load(arg.isEmpty() ? d_cfg.getString("PTH_FILE") : arg);
			case "run":
				return run();
			case "pause":
				return pause();
			case "resume":
				return resume();
			case "stop":
				return stop();
			case "status":
				return "OK " + status();
			case "time":
				return d_engine == null ? "ERROR no model loaded"
						: String.format(Locale.ROOT, "OK %.3f", d_engine.getKB().getCurrentSimTime());
			case "occupants":
				return occupants();
			case "connect":
				return connect(arg);
			case "quit":
			case "exit":
				return quit();
			case "help":
				return HELP;
			default:
				return "ERROR unknown command: " + cmd + " (help lists the commands)";
			}
		} catch (Throwable t) {
			t.printStackTrace();
			String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
			return "ERROR " + msg.replace('\n', ' ');
		}
	}
	
	
	/**
	 * Loads a .pth model as the simulator does and makes it the current simulation; a run still
	 * going is ended first.
	 */
	private String load(String fn) throws Throwable
	{
		if (fn == null || fn.isEmpty()) {
			return "ERROR no model file: load PTH_FILE";
		}
		File file = new File(fn).getAbsoluteFile();
		if (!file.isFile()) {
			return "ERROR no such file: " + file;
		}
		if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".pth")) {
			return "ERROR not a .pth model: " + file;
		}
		
		// The old run is ended first, and the model is cleared before parsing, so a failed load
		// leaves no model rather than the old one.
		endRun();
		d_engine = null;
		d_modelName = null;
		
		System.out.printf("Loading model: %s%n", file);
		KB kb;
		try (InputStream in = new FileInputStream(file)) {
			// Outputs go beside the model, as for the simulator.
			kb = ParsePth.load(in, file.getParentFile(), file.getName(), null, null, 0);
		}
		kb.init(EmptyTaskProgress.INSTANCE);
		Engine engine = new Engine(kb, kb.getParams(), null);
		// Registered before the engine becomes current; update ignores every engine other than
		// d_engine, so progress from a replaced engine is dropped.
		engine.addObserver(this);
		
		d_engine = engine;
		d_modelName = file.getName();
		d_started = false;
		d_paused = false;
		return String.format("OK loaded %s: %d occupants", d_modelName, engine.getAgentCount());
	}
	
	private String run()
	{
		Engine engine = d_engine;
		if (engine == null) {
			return "ERROR no model loaded";
		}
		// Only the first run starts the engine with the settings; later run commands resume or
		// report.
		if (!d_started) {
			d_started = true;
			d_paused = false;
			engine.run(d_prefs);
			return "OK running " + d_modelName;
		}
		if (engine.isFinished()) {
			return "ERROR the simulation is over; load the model again";
		}
		if (d_paused) {
			return resume();
		}
		return "OK already running";
	}
	
	private String pause()
	{
		Engine engine = d_engine;
		if (engine == null || !d_started || engine.isFinished()) {
			return "ERROR no simulation running";
		}
		engine.pause();
		d_paused = true;
		return "OK " + status();
	}
	
	private String resume()
	{
		Engine engine = d_engine;
		if (engine == null || !d_started || engine.isFinished()) {
			return "ERROR no simulation running";
		}
		// The flag is cleared before resuming, so status no longer shows PAUSED once the engine
		// runs.
		d_paused = false;
		engine.resume();
		return "OK " + status();
	}
	
	private String stop()
	{
		Engine engine = d_engine;
		if (engine == null || !d_started || engine.isFinished()) {
			return "ERROR no simulation running";
		}
		endRun();
		return "OK " + status();
	}
	
	/**
	 * @return one line: state, simulation time, occupants remaining/total, model
	 */
	private String status()
	{
		Engine engine = d_engine;
		if (engine == null) {
			return "state=NONE";
		}
		String state;
		// CANCELED is tested before FINISHED, so a run that is both cancelled and finished reports
		// CANCELED.
		if (!d_started) {
			state = "LOADED";
		} else if (engine.wasCanceled()) {
			state = "CANCELED";
		} else if (engine.isFinished()) {
			state = "FINISHED";
		} else if (d_paused) {
			state = "PAUSED";
		} else {
			state = "RUNNING";
		}
		KB kb = engine.getKB();
		return String.format(Locale.ROOT, "state=%s time=%.3f occupants=%d/%d model=%s",
				state, kb.getCurrentSimTime(), kb.getActiveAgents().size(), engine.getAgentCount(),
				d_modelName);
	}
	
	private String occupants()
	{
		Engine engine = d_engine;
		if (engine == null) {
			return "ERROR no model loaded";
		}
		KB kb = engine.getKB();
		// A copy, since the run may change the list meanwhile.
		List<OccAgent> agents = new ArrayList<>(kb.getActiveAgents());
		// Null entries are dropped so the count in the first line matches the lines that follow.
		agents.removeIf(a -> a == null);
		
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.ROOT, "OK %d occupants at %.3f", agents.size(), kb.getCurrentSimTime()));
		for (OccAgent a : agents) {
			Point3d p = a.getPos();
			// Locale.ROOT keeps '.' as the decimal sign; the fields are separated by tabs.
			sb.append(String.format(Locale.ROOT, "%n%d\t%s\t%.3f\t%.3f\t%.3f", a.getId(), a.getName(), p.x, p.y, p.z));
		}
		return sb.toString();
	}
	
	/**
	 * Has the async server connect to a client listening at PORT on HOST (localhost when not
	 * given); that client then gets the progress lines.
	 */
	private String connect(String arg)
	{
		// An empty argument gives no words and so the usage message.
		String[] words = arg.isEmpty() ? new String[0] : arg.split("\\s+");
		if (words.length < 1 || words.length > 2) {
			return "ERROR usage: connect PORT [HOST]";
		}
		int port;
		try {
			// The range is not checked here. InetSocketAddress throws for ports outside 0..65535,
			// e.g. 70000, and exec turns that into an ERROR answer.
			port = Integer.parseInt(words[0]);
		} catch (NumberFormatException e) {
			return "ERROR not a port: " + words[0];
		}
		String host = words.length > 1 ? words[1] : "localhost";
		InetSocketAddress addr = new InetSocketAddress(host, port);
		// The name is resolved now, so an unknown host is reported to the caller instead of
		// failing later.
		if (addr.isUnresolved()) {
			return "ERROR unknown host: " + host;
		}
		d_asyncServer.addClient(addr);
		return String.format("OK connecting to %s:%d", host, port);
	}
	
	private String quit()
	{
		endRun();
		d_quitting = true;
		// The TCP threads keep the process alive, so it is ended here, once the answer went out.
		Thread exit = new Thread(() -> {
			try {
				// The short delay lets the "OK bye" answer be sent before the process ends.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				// end now
			}
			System.exit(0);
		}, "quit");
		exit.start();
		return "OK bye";
	}
	
	/**
	 * Ends the current run, if any, and waits until its results are written.
	 */
	private void endRun()
	{
		Engine engine = d_engine;
		// Nothing to end before the first run command or after the run is over.
		if (engine == null || !d_started || engine.isFinished()) {
			return;
		}
		engine.cancel();
		try {
			engine.waitUntilFinished(100);
		} catch (Exception e) {
			// A failure while waiting is only logged, so load and quit still go on.
			e.printStackTrace();
		}
		// d_started stays true, so status goes on reporting the ended run's state.
		d_paused = false;
	}
	
	
	/**
	 * Progress of the current run, from the engine's thread: sent to the clients of the async
	 * server.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		if (o != d_engine || !(arg instanceof IPropertySet)) {
			return;
		}
		IPropertySet meta = (IPropertySet)arg;
		Engine.State state = meta.get(Engine.META_STATE);
		// Both FINISHED and CANCELED end a run and are sent as END.
		boolean over = state == Engine.State.FINISHED || state == Engine.State.CANCELED;
		String line = String.format(Locale.ROOT, "%s TS=%d T=%.3f T_WALL=%.3f OCCS=%d/%d STATE=%s%n",
				over ? "END" : "PROGRESS",
				meta.get(Engine.META_TIME_TS),
				meta.get(Engine.META_TIME_SIM),
				meta.get(Engine.META_TIME_WALL),
				meta.get(Engine.META_OCCS_REM),
				meta.get(Engine.META_OCCS_TOTAL),
				state);
		byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
		// The end of a run is never dropped for a newer progress line.
		d_asyncServer.broadcast(bytes, 0, bytes.length, over ? null : MERGE_PROGRESS);
		if (over) {
			// Only the end of a run is echoed to the console, not each progress line.
			System.out.print(line);
		}
	}
}
