package inferno.sim.output;

import inferno.data2.MeasurementRegion;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;

import common.io.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.List;

/**
 * The measurement-region output of a run ({@link FileUtil#getRegionsFn}): every CSV interval, for
 * each measurement region, the density, speed and specific flow of the occupants in it and, when
 * asked for, their speed in their seek direction; a column each, after the time, as the time
 * history plots read it.
 */
public class RegionsOutput {
	private final KB d_kb;
	private final List<MeasurementRegion> d_regions;
	private final PrintStream d_out;

	/**
	 * @return the output opened (its header written unless the run resumes), or null when the
	 *         model has no measurement regions
	 */
	public static RegionsOutput open(KB kb, boolean resume) throws FileNotFoundException {
		List<MeasurementRegion> regions = SimpleParser.getMeasurementRegions(kb);
		// Returns null rather than an empty output, so callers must check for null before writing
		// rows.
		return regions.isEmpty() ? null : new RegionsOutput(kb, regions, resume);
	}

	private RegionsOutput(KB kb, List<MeasurementRegion> regions, boolean resume) throws FileNotFoundException {
		d_kb = kb;
		d_regions = regions;
		Param p = kb.getParams();
		d_out = Output.openStream(FileUtil.getRegionsFn(new File(p.out_dir), p.root_name).getPath(), resume);
		// The columns per region are density, speed, specific flow and, with the flag, seek speed;
		// writeRow must follow the same order.
		StringBuilder h = new StringBuilder("Time (s)");
		for (MeasurementRegion r : regions) {
			h.append(',').append(Output.csv(r.name + " Density (pers/m²)")).append(',').append(Output.csv(r.name + " Speed (m/s)"))
					.append(',').append(Output.csv(r.name + " Specific Flow (pers/s/m)"));
			// This flag also decides the extra column in writeRow; both must agree so that rows
			// match the header.
			if (p.measurement_region_seekspeed)
				h.append(',').append(Output.csv(r.name + " Seek Speed (m/s)"));
		}
		// The header is always built but printed only on a fresh run.
		if (!resume)
			d_out.println(h);
	}

	/** Writes the row of time ts; speeds are left blank for a region with no one in it. */
	public void writeRow(String ts) {
		StringBuilder row = new StringBuilder(ts);
		for (MeasurementRegion r : d_regions) {
			int n = 0;
			double speed = 0, seekSpeed = 0;
			for (OccAgent a : d_kb.getActiveAgents()) {
				if (!a.isDone() && r.area.contains(a.getPos())) {
					n++;
					speed += a.getSpeed();
					// Velocity along the seek direction; it is negative for occupants moving
					// against it.
					seekSpeed += a.getVel().dot(a.getSeekDir());
				}
			}
			// A zero floor area gives Infinity, or NaN when no one is in the region.
			double density = n / r.getFloorArea();
			// Flow = density × mean speed, e.g. 6 occupants in 4 m² with speeds summing to 6 m/s:
			// 1.5, 1.0 and 1.5 pers/s/m; an empty region gives 0, blank and 0.
			row.append(',').append(Output.num(density)).append(',').append(n > 0 ? Output.num(speed / n) : "")
					.append(',').append(Output.num(n > 0 ? density * speed / n : 0));
			if (d_kb.getParams().measurement_region_seekspeed)
				row.append(',').append(n > 0 ? Output.num(seekSpeed / n) : "");
		}
		d_out.println(row);
	}

	public void close() {
		d_out.close();
	}
}
