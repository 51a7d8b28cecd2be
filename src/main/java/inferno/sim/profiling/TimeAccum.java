package inferno.sim.profiling;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Accumulates wall-clock time per named section: begin(name) ... end(name), as often as wanted.
 */
public class TimeAccum implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Long> d_started = new LinkedHashMap<>();
	private final Map<String, Long> d_total = new LinkedHashMap<>();

	public TimeAccum() {
	}

	/** Starts timing the section (again). */
	public synchronized void begin(String name) {
		// Beginning a section that is already running restarts it, and the time since the earlier
		// begin is lost.
		d_started.put(name, System.nanoTime());
	}

	/** Stops timing the section and adds the time since begin. */
	public synchronized void end(String name) {
		// An end without a matching begin, or a second end, adds nothing.
		Long start = d_started.remove(name);
		if (start == null)
			return;
		d_total.merge(name, System.nanoTime() - start, Long::sum);
	}

	/**
	 * @return the time spent in the section, s (including a section still running).
	 */
	public synchronized double getTime(String name) {
		long ns = d_total.getOrDefault(name, 0L);
		Long start = d_started.get(name);
		if (start != null)
			ns += System.nanoTime() - start;
		return ns * 1e-9;
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		// Only sections ended at least once are listed, so a section that was begun but never
		// ended does not show.
		for (String name : d_total.keySet())
			sb.append(String.format("%s: %.3f s%n", name, getTime(name)));
		return sb.toString();
	}
}
