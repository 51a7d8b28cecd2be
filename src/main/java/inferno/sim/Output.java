package inferno.sim;

import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.sim.output.ContactOutput;
import inferno.sim.output.RegionsOutput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point3d;

/**
 * The CSV outputs of a run, written as it goes: every CSV interval a row of each door's use and
 * each room's occupant count (the doors and rooms files), and a row per occupant in the
 * simulation (the occupants file, or one file per occupant), with what the fire data gives at the
 * occupant, the measurement regions ({@link RegionsOutput}) and the interpersonal distances
 * ({@link ContactOutput}); at the end the occupant parameters file.
 */
public class Output {

	private final KB d_kb;
	private PrintStream d_doors, d_rooms, d_occs;
	private final Map<Integer, PrintStream> d_occFiles = new LinkedHashMap<>();
	private List<ANode> d_doorNodes, d_roomNodes;
	private double d_nextRow = 0;
	private double d_lastRow = Double.NEGATIVE_INFINITY;
	/** For a resumed run, the time of the last row kept of the run so far; else NaN. */
	private double d_resumedAt = Double.NaN;
	private RegionsOutput d_regions;
	private ContactOutput d_contacts;

	/**
	 * @return a UTF-8 text stream to the file, creating its folder if needed.
	 */
	public static PrintStream openTxtStream(String fn) throws FileNotFoundException {
		return openStream(fn, false);
	}

	/**
	 * With append, rows go after the file's content; otherwise the file is replaced. There is no
	 * autoflush, so rows reach the file as the buffer fills or on close.
	 */
	public static PrintStream openStream(String fn, boolean append) throws FileNotFoundException {
		File f = new File(fn);
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		return new PrintStream(new FileOutputStream(f, append), false, StandardCharsets.UTF_8);
	}

	public Output(KB kb) {
		d_kb = kb;
	}

	public static String csv(String s) {
		if (s == null)
			return "";
		// For example, a"b,c becomes "a""b,c".
		if (s.contains(",") || s.contains("\"") || s.contains("\n"))
			return "\"" + s.replace("\"", "\"\"") + "\"";
		return s;
	}

	public static String num(double v) {
		// Locale.US gives a decimal point, since a decimal comma would split the CSV field. For
		// example, 1.5 becomes "1.500".
		return String.format(Locale.US, "%.3f", v);
	}

	/**
	 * Opens the files and writes their headers.
	 *
	 * @param resume whether the run goes on from a snapshot: the rows are added to the files of
	 *            the run so far, after its rows up to the snapshot's time
	 */
	public void open(boolean resume) throws IOException {
		Param p = d_kb.getParams();
		if (resume) {
			double dt = p.dt_csv_data, t = d_kb.getCurrentSimTime();
			// Rounds the resume time down to the CSV grid. With a 5 s interval and t = 12.3, rows
			// are kept to 10 and the next is at 15. The 1e-9 keeps t = 15 on 15 despite rounding
			// in t/dt.
			d_resumedAt = d_lastRow = dt > 0 ? Math.floor(t / dt + 1e-9) * dt : t;
			d_nextRow = dt > 0 ? d_lastRow + dt : t;
			File dir = new File(p.out_dir);
			// Files are cut back before being opened for appending. Null names are skipped in
			// keepRowsTo.
			for (String fn : new String[] { p.out_doors, p.out_rooms, p.occ_csv_file_as_one ? p.out_occ_cumulative : null,
					FileUtil.getRegionsFn(dir, p.root_name).getPath(),
					FileUtil.getSuffixFn(dir, p.root_name, FileUtil.SUFFIX_SD_TRANSIENT).getPath(),
					FileUtil.getSuffixFn(dir, p.root_name, FileUtil.SUFFIX_SD_ACCUMULATED).getPath() })
				keepRowsTo(fn, d_resumedAt);
		}
		// The column order is fixed here, and writeRow writes its values in this same order.
		d_doorNodes = new ArrayList<>(d_kb.getDoorNodes());
		d_roomNodes = new ArrayList<>();
		for (ANode n : d_kb.getNodes())
			if (!n.isDoor())
				d_roomNodes.add(n);

		if (p.out_doors != null) {
			d_doors = openStream(p.out_doors, resume);
			StringBuilder h = new StringBuilder("Time (s)");
			for (ANode n : d_doorNodes)
				h.append(',').append(csv(n.annotatedName));
			// A resumed file keeps its header from the run so far.
			if (!resume)
				d_doors.println(h);
		}
		if (p.out_rooms != null) {
			d_rooms = openStream(p.out_rooms, resume);
			StringBuilder h = new StringBuilder("Time (s)");
			for (ANode n : d_roomNodes)
				h.append(',').append(csv(n.annotatedName));
			if (!resume)
				d_rooms.println(h);
		}
		if (p.occ_csv_file_as_one && p.out_occ_cumulative != null) {
			d_occs = openStream(p.out_occ_cumulative, resume);
			if (!resume)
				d_occs.println(occHeader(true));
		}
		d_regions = RegionsOutput.open(d_kb, resume);
		if (p.social_distance_csv_output)
			d_contacts = new ContactOutput(d_kb, resume);
	}

	/** Drops the rows after time t from the CSV file, if there is one. */
	private static void keepRowsTo(String fn, double t) throws IOException {
		if (fn == null || !new File(fn).exists())
			return;
		List<String> kept = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of(fn), StandardCharsets.UTF_8)) {
			try {
				// A line with no comma, or whose first field is not a number (the header), is
				// kept. Reading stops at the first later row, dropping everything after it, so
				// rows must be in time order. The 1e-6 tolerance suits times written with three
				// decimals.
				if (Double.parseDouble(line.substring(0, Math.max(0, line.indexOf(',')))) > t + 1e-6)
					break;
			} catch (NumberFormatException e) {
				// the header
			}
			kept.add(line);
		}
		Files.write(Path.of(fn), kept, StandardCharsets.UTF_8);
	}

	/**
	 * Per-occupant files leave out ID and Name. The columns must match the row built in writeRow.
	 */
	private String occHeader(boolean withId) {
		StringBuilder h = new StringBuilder(withId ? "Time (s),ID,Name," : "Time (s),")
				.append("X (m),Y (m),Z (m),Speed (m/s),Distance (m),Location,Active,Congestion (s)");
		OccEnvData env = d_kb.getOccEnvData();
		if (env != null) {
			for (OccEnvData.QInfo qi : env.getSupportedQuantities().values())
				h.append(',').append(csv(qi.outputLabel + (qi.unit.isEmpty() ? "" : " (" + qi.unit + ")")));
		}
		return h.toString();
	}

	/**
	 * Writes the rows due by time t (one every CSV interval).
	 */
	public void update(double t, boolean force) {
		double dt = d_kb.getParams().dt_csv_data;
		// Contacts are stepped on every call, even when no row is due.
		if (d_contacts != null)
			d_contacts.step(t);
		// A forced row is skipped only if a row was already written at or after t.
		if (force ? t <= d_lastRow + 1e-9 : t + 1e-9 < d_nextRow)
			return;
		writeRow(t);
		d_lastRow = t;
		// The next row is at the next grid multiple, not t + dt, so a late row doesn't shift the
		// grid. For example, with dt 5 and t 10.2, the next row is at 15. With dt <= 0, every call
		// writes.
		d_nextRow = dt > 0 ? (Math.floor(t / dt + 1e-9) + 1) * dt : t;
	}

	private void writeRow(double t) {
		String ts = num(t);
		if (d_doors != null) {
			StringBuilder row = new StringBuilder(ts);
			for (ANode n : d_doorNodes)
				row.append(',').append(n.getTotalUsage());
			d_doors.println(row);
		}
		if (d_rooms != null) {
			StringBuilder row = new StringBuilder(ts);
			for (ANode n : d_roomNodes)
				row.append(',').append(n.getNumOccupants());
			d_rooms.println(row);
		}
		if (d_regions != null)
			d_regions.writeRow(ts);
		if (d_contacts != null)
			d_contacts.writeRow(ts);
		Param p = d_kb.getParams();
		OccEnvData env = d_kb.getOccEnvData();
		for (OccAgent a : d_kb.getActiveAgents()) {
			Occupant occ = a.getOcc();
			Point3d loc = occ.loc;
			String row = num(loc.x) + "," + num(loc.y) + "," + num(loc.z) + "," + num(a.getSpeed()) + ","
					+ num(occ.totalDistanceMeters) + "," + csv(occ.curNode != null ? occ.curNode.name : "")
					+ "," + (a.isDone() ? "0" : "1") + "," + num(a.getStats().congestionTime);
			if (env != null) {
				for (OccEnvData.QInfo qi : env.getSupportedQuantities().values())
					row += "," + num(env.getValues(occ).get(qi));
			}
			// The combined file takes precedence over per-occupant files.
			if (d_occs != null) {
				d_occs.println(ts + "," + occ.id + "," + csv(occ.name) + "," + row);
			} else if (!p.occ_csv_file_as_one && p.out_occ_individual != null) {
				PrintStream s = d_occFiles.get(occ.id);
				if (s == null) {
					try {
						String fn = p.out_occ_individual.replace("{id}", Integer.toString(occ.id));
						// On resume, an existing file is cut back and appended to without a new
						// header. Otherwise it is replaced.
						boolean exists = !Double.isNaN(d_resumedAt) && new File(fn).exists();
						if (exists)
							keepRowsTo(fn, d_resumedAt);
						s = openStream(fn, exists);
						if (!exists)
							s.println(occHeader(false));
						d_occFiles.put(occ.id, s);
					} catch (IOException e) {
						p.err.printf("Could not write the output of occupant %s: %s%n", occ.name, e.getMessage());
						// The stream isn't stored, so opening is tried again at the next row.
						continue;
					}
				}
				s.println(ts + "," + row);
			}
		}
	}

	/**
	 * Writes the occupant parameters file (when asked for) and closes the files.
	 */
	public void close() throws FileNotFoundException {
		Param p = d_kb.getParams();
		if (p.write_occ_params_file && p.out_occ_params != null) {
			try (PrintStream s = openTxtStream(p.out_occ_params)) {
				s.println("ID,Name,Profile,Behavior,Speed (m/s),Diameter (m),Height (m),Created (s),Done (s)");
				// Covers every agent ever created. The Done column is blank for those not done.
				for (OccAgent a : d_kb.getAllAgentsEver()) {
					Occupant occ = a.getOcc();
					double w = occ.bodyShape != null ? occ.bodyShape.getWidth() : 0;
					double h = occ.bodyShape != null ? occ.bodyShape.getHeight() : 0;
					s.println(occ.id + "," + csv(occ.name) + ","
							+ csv(occ.parentProfile != null ? occ.parentProfile.getName() : "") + ","
							+ csv(a.getInitialBehavior() != null ? a.getInitialBehavior().name : "") + ","
							+ num(occ.maxVel) + "," + num(w) + "," + num(h) + "," + num(a.getCreationTime()) + ","
							+ (occ.isDone() ? num(occ.getTimeDone()) : ""));
				}
			}
		}
		if (d_doors != null)
			d_doors.close();
		if (d_rooms != null)
			d_rooms.close();
		if (d_occs != null)
			d_occs.close();
		if (d_regions != null)
			d_regions.close();
		if (d_contacts != null)
			d_contacts.close();
		for (PrintStream s : d_occFiles.values())
			s.close();
		d_occFiles.clear();
	}
}
