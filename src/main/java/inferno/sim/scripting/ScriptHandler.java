package inferno.sim.scripting;

import inferno.sim.Engine;
import inferno.sim.KB;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.io.IOAccess;

import thunderheadeng.util.Predicates;

/**
 * This class allows you to control an inferno Simulation through a js script.
 * The script gets executed at start up, and may register itself as event
 * handler somewhere in the simulation. To call its event handlers, call into
 * this class.
 *
 *
 */
public class ScriptHandler {
	private static final String LANG_ID = "js";
	private Context d_jsContext;
	private Api d_api;
	private Engine d_pthEngine;

	public ScriptHandler(Engine e, KB kb) {
		this.d_pthEngine = e;

		// setup the js context with full host access, host class lookup and IO.
		// @formatter:off
		System.setProperty("polyglotimpl.DisableClassPathIsolation", "true");
		// Scripts get full host access, class lookup and IO, so any script run here can reach any
		// Java class and the file system.
		this.d_jsContext = Context.newBuilder(LANG_ID)
				.allowHostAccess(HostAccess.ALL)
				.allowHostClassLookup(Predicates.alwaysTrue())
				.allowIO(IOAccess.ALL)
				.build();
		// @formatter:on

		// expose the api to the script
		this.d_api = new Api(kb);
		// Scripts reach everything through the single global api.
		this.d_jsContext.getBindings(LANG_ID).putMember("api", this.d_api);
	}

	/**
	 * Only for the null handler; its fields stay null, so every public method must be overridden
	 * there.
	 */
	private ScriptHandler() {
	}

	/**
	 * To handle the case when no script was given.
	 */
	public static ScriptHandler createNullHandler() {
		return new ScriptHandler() {
			@Override
			public void init(String script) {
			}

			@Override
			public void invokeCallbacks(String method) {
			}
		};
	}

	public void init(String script) {
		this.d_jsContext.eval(LANG_ID, script);
	}

	/**
	 * Invokes the callbacks the script registered for the named event
	 * ("onUpdate" or "onExit"); other names are ignored.
	 */
	public void invokeCallbacks(String method) {
		// Names are matched exactly and by case; any other name does nothing.
		if ("onUpdate".equals(method)) {
			this.d_api.simctl.invokeCallbacksOnUpdate();
		} else if ("onExit".equals(method)) {
			this.d_api.simctl.invokeCallbacksOnExit();
		}
	}

	public static class Api {
		public final GeomApi geometry;
		public final SimulationControlApi simctl;
		public final AgentsApi agents;
		public final IoApi io;
		public final TriggersApi triggers;

		public Api(KB kb) {
			this.geometry = new GeomApi(kb);
			this.triggers = new TriggersApi(kb);
			this.simctl = new SimulationControlApi(kb);
			this.agents = new AgentsApi(kb);
			this.io = new IoApi(kb);
		}
	}

}
