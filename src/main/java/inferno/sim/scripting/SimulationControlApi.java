package inferno.sim.scripting;

import inferno.sim.KB;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.polyglot.Value;

/**
 * Lets scripts follow and steer the run: register functions called with the simulation time
 * after every time step (onUpdate) and at the end of the run (onExit), and end the run.
 */
public class SimulationControlApi {
	public final ApiV1 v1;
	private final KB d_kb;
	private final List<Value> d_onUpdate = new ArrayList<>();
	private final List<Value> d_onExit = new ArrayList<>();

	public SimulationControlApi(KB kb) {
		d_kb = kb;
		this.v1 = new ApiV1();
	}

	public class ApiV1 {
		/**
		 * Registers a function called after each time step, with the simulation time.
		 */
		public void addOnUpdate(Value callback) {
			checkExecutable(callback);
			d_onUpdate.add(callback);
		}

		/**
		 * Registers a function called once at the end of the run, with the simulation time.
		 */
		public void addOnExit(Value callback) {
			checkExecutable(callback);
			d_onExit.add(callback);
		}

		/** Ends the run after the current time step. */
		public void endSimulation() {
			SimulationControlApi.this.d_kb.requestEnd();
		}
	}

	private static void checkExecutable(Value callback) {
		// Checking here makes a non-function fail in the script's own call, not later during a
		// time step.
		if (callback == null || !callback.canExecute())
			throw new IllegalArgumentException("The callback must be a function");
	}

	public void invokeCallbacksOnUpdate() {
		invoke(d_onUpdate);
	}

	public void invokeCallbacksOnExit() {
		invoke(d_onExit);
	}

	private void invoke(List<Value> callbacks) {
		// All callbacks of one call see the same time.
		double t = d_kb.getCurrentSimTime();
		// Iterating a copy lets a callback register another callback without a
		// ConcurrentModificationException; a new one runs from the next call on. An exception from
		// a callback stops the rest.
		for (Value cb : new ArrayList<>(callbacks))
			cb.execute(t);
	}
}
