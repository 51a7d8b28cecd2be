package inferno.sim.output;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;

import common.io.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * The interpersonal distance outputs of a run: every CSV interval, for each occupant in the
 * simulation, the number of others within the reference distance of it ({@link
 * FileUtil#SUFFIX_SD_TRANSIENT}) and its contact so far: the time summed over the others within
 * that distance ({@link FileUtil#SUFFIX_SD_ACCUMULATED}).
 */
public class ContactOutput {
	private final KB d_kb;
	private final PrintStream d_transient, d_accumulated;
	/**
	 * NaN means no step has run yet, so the first step adds no contact time.
	 */
	private double d_lastTime = Double.NaN;

	public ContactOutput(KB kb, boolean resume) throws FileNotFoundException {
		d_kb = kb;
		Param p = kb.getParams();
		File dir = new File(p.out_dir);
		d_transient = Output.openStream(FileUtil.getSuffixFn(dir, p.root_name, FileUtil.SUFFIX_SD_TRANSIENT).getPath(), resume);
		d_accumulated = Output.openStream(FileUtil.getSuffixFn(dir, p.root_name, FileUtil.SUFFIX_SD_ACCUMULATED).getPath(), resume);
		// The header is written only on a fresh run, so a resumed run does not add a second one.
		if (!resume) {
			d_transient.println("Time (s),ID,Name,Contacts");
			d_accumulated.println("Time (s),ID,Name,Contact Time (s)");
		}
	}

	/** @return the number of other occupants within the reference distance, on its floor. */
	private int contacts(OccAgent a) {
		// A one-element array, so the lambda can count.
		int[] n = { 0 };
		d_kb.forOccsNear(a.getPos(), d_kb.getParams().social_distance_value, o -> {
			// Occupants within 1 m of height count as the same floor; the occupant itself and
			// occupants that are done are left out.
			if (o != a && !o.isDone() && Math.abs(o.getPos().z - a.getPos().z) < 1.0)
				n[0]++;
		});
		return n[0];
	}

	/** Adds the contacts of the time since the last call, at time t, to each occupant's contact time. */
	public void step(double t) {
		// Contacts sampled at t count for the whole interval, e.g. steps at 10 s and 10.5 s with 2
		// contacts add 1.0 s.
		double dt = Double.isNaN(d_lastTime) ? 0 : t - d_lastTime;
		d_lastTime = t;
		// dt <= 0 (first call, same time again, or time going back) adds nothing.
		if (dt > 0) {
			for (OccAgent a : d_kb.getActiveAgents())
				if (!a.isDone())
					a.getStats().contactTime += contacts(a) * dt;
		}
	}

	/** Writes the rows of time ts. */
	public void writeRow(String ts) {
		for (OccAgent a : d_kb.getActiveAgents()) {
			if (a.isDone())
				continue;
			String occ = ts + "," + a.getId() + "," + Output.csv(a.getName()) + ",";
			// Contacts are counted again at write time, not taken from the last step.
			d_transient.println(occ + contacts(a));
			d_accumulated.println(occ + Output.num(a.getStats().contactTime));
		}
	}

	public void close() {
		d_transient.close();
		d_accumulated.close();
	}
}
