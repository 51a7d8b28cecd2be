package inferno.sim;

import common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of one simulation run: the run's settings and the names of its output files.
 * Settings can also be read and written by name ({@link #set}, {@link #get}), as the simulator's
 * text input does.
 */
public class Param implements Serializable {
	private static final long serialVersionUID = 1L;

	// ---------------------------------------------------------------- identity and outputs

	/** Root name of the run's files. */
	public String root_name;
	/** The Monte Carlo simulations list the run belongs to, or "". */
	public String simulations_file;
	public String scenario;
	/** Folder of the outputs. */
	public String out_dir;

	public String out_summary;
	public String out_summary_json;
	public String out_snapshot_base;
	public String out_results;
	public String out_occ_history;
	public String out_doors;
	public String out_rooms;
	public String out_occ_cumulative;
	public String out_occ_detailed;
	public String out_occ_individual;
	public String out_occ_params;
	public String out_stuck;
	public String imported_geom;
	public String views;

	// ---------------------------------------------------------------- times

	/** End of the simulation, s; 0 for no limit. */
	public double max_time = 0.0;
	/** Time step, s. */
	public double dt_init = 0.025;
	/** Interval of the CSV outputs, s. */
	public double dt_csv_data = 1.0;
	/** Interval of the visualization output, s. */
	public double dt_vis = 0.25;
	/** Wall-clock interval of the status reports, s. */
	public double dt_wall_meta = 1.0;
	/** Interval of snapshots, s; 0 for none. */
	public double dt_snapshot = 0.0;

	// ---------------------------------------------------------------- movement

	public boolean reactive_steering = true;
	public boolean inertia = true;
	/** Speeds follow the occupant density of the room (SFPE). */
	public boolean vel_from_density = false;
	/** Most occupants per second per metre of door width. */
	public double specific_flowrate_max = Double.POSITIVE_INFINITY;
	public boolean door_flow_from_density = false;
	/** Most occupants per m² of a room (SFPE). */
	public double density_max = 1.88;
	public boolean handle_collisions = true;
	public boolean force_separation = false;
	/** Width taken off each side of doors, m. */
	public double boundary_layer = 0.0;
	public double min_flowrate_factor = 0.0;
	public double max_trim_error = 0.1;
	public double low_speed_threshold = 0.1;
	public double low_speed_averaging_time = 5.0;
	public boolean measurement_region_seekspeed = false;
	public double attr_default_idle_time = 900.0;
	public double occtarget_conflict_resolve_time = 5.0;
	public double dynamictarget_search_dt = 0.25;

	// ---------------------------------------------------------------- outputs

	public boolean social_distance_csv_output = false;
	public double social_distance_value = 1.8;
	public boolean occ_csv_file_as_one = true;
	public boolean write_occ_params_file = false;
	public boolean enable_json_output = false;

	// ---------------------------------------------------------------- smoke data

	public boolean smvDataEnable = false;
	public String smvDataFilePath;
	public long smvDataLastModified;
	public double smvHypoxiaLimit = 0.12;

	// ---------------------------------------------------------------- display

	public boolean show_vis = false;
	/** Pause after each time step while the run is shown live, ms (0: not given). */
	public double slower = 0;

	/**
	 * Transient, so these streams are not serialized; readObject points them back to the System
	 * streams, and set, get and getAll skip them.
	 */
	public transient PrintStream out = System.out;
	public transient PrintStream err = System.err;
	public transient InputStream in = System.in;

	/**
	 * @param rootFn root name of the run's files
	 * @param simulationsFile the Monte Carlo simulations list, or ""
	 * @param scenario name of the scenario
	 * @param dir folder of the outputs
	 */
	public Param(String rootFn, String simulationsFile, String scenario, String dir) {
		this.root_name = rootFn;
		this.simulations_file = simulationsFile;
		this.scenario = scenario;
		this.out_dir = dir;
		File d = new File(dir);
		// The output paths are derived once, here; setting root_name or out_dir later through set
		// does not change them.
		out_summary = FileUtil.getSummaryFn(d, rootFn).getPath();
		out_summary_json = FileUtil.getSummaryJsonFn(d, rootFn).getPath();
		out_snapshot_base = FileUtil.getSnapshotBase(d, rootFn).getPath();
		out_results = FileUtil.getResultsFn(d, rootFn).getPath();
		out_occ_history = FileUtil.getOccHistFn(d, rootFn).getPath();
		out_doors = FileUtil.getDoorsFn(d, rootFn).getPath();
		out_rooms = FileUtil.getNodesFn(d, rootFn).getPath();
		out_occ_cumulative = FileUtil.getOccsFn(d, rootFn).getPath();
		out_occ_detailed = FileUtil.getOccsDetailedFn(d, rootFn).getPath();
		out_occ_individual = FileUtil.getOccFn(d, rootFn).getPath();
		out_occ_params = FileUtil.getOccParamsFn(d, rootFn).getPath();
		out_stuck = FileUtil.getSuffixFn(d, rootFn, FileUtil.SUFFIX_STUCK).getPath();
		imported_geom = FileUtil.getVisFn(d, rootFn).getPath();
		views = FileUtil.getViewsFn(d, rootFn).getPath();
	}

	/**
	 * @return the files a run writes, to warn before they are overwritten.
	 */
	public File[] getOuputFiles() {
		List<File> files = new ArrayList<>();
		for (String fn : new String[] { out_summary, out_summary_json, out_results, out_doors, out_rooms,
				out_occ_cumulative, out_occ_detailed, out_occ_params }) {
			// Null paths are skipped, so the array may be shorter than the list above.
			if (fn != null)
				files.add(new File(fn));
		}
		return files.toArray(new File[0]);
	}

	/**
	 * Sets a parameter from its text form by its name, e.g. set("max_time", "300").
	 *
	 * @throws IllegalArgumentException for an unknown name or a value that does not parse
	 */
	public void set(String name, String value) {
		Field f = getField(name);
		try {
			Class<?> type = f.getType();
			// The trimmed text is parsed, but a String field gets the value untrimmed; a null
			// value throws NullPointerException here.
			String v = value.trim();
			// Only primitive and String fields are handled; a boxed or other type is refused
			// below.
			if (type == String.class)
				f.set(this, value);
			else if (type == double.class)
				f.setDouble(this, parseDouble(v));
			else if (type == float.class)
				f.setFloat(this, (float) parseDouble(v));
			else if (type == int.class)
				f.setInt(this, Integer.parseInt(v));
			else if (type == long.class)
				f.setLong(this, Long.parseLong(v));
			else if (type == boolean.class)
				f.setBoolean(this, parseBoolean(v));
			else
				throw new IllegalArgumentException("Parameter \"" + name + "\" cannot be set from text");
		} catch (IllegalAccessException e) {
			// NumberFormatException from the parsers is already an IllegalArgumentException, so
			// callers need catch only that one type.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the text form of a parameter, by its name (null for an unset name).
	 */
	public String get(String name) {
		Field f = getField(name);
		try {
			Object v = f.get(this);
			// Primitives are always boxed and printed, e.g. specific_flowrate_max gives
			// "Infinity", which set parses back.
			return v != null ? String.valueOf(v) : null;
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the text form of every parameter that can be set by name, in declaration order.
	 */
	public Map<String, String> getAll() {
		Map<String, String> result = new LinkedHashMap<>();
		// Only fields declared in Param itself are listed, kept in the order getDeclaredFields
		// returns them.
		for (Field f : Param.class.getDeclaredFields()) {
			if (isSettable(f))
				result.put(f.getName(), get(f.getName()));
		}
		return result;
	}

	private static boolean isSettable(Field f) {
		int mods = f.getModifiers();
		// This rule excludes serialVersionUID (static final) and the transient streams, so they
		// can be neither read nor set by name.
		return Modifier.isPublic(mods) && !Modifier.isStatic(mods) && !Modifier.isTransient(mods)
				&& !Modifier.isFinal(mods);
	}

	private static Field getField(String name) {
		try {
			// A field that exists but is not settable gets the same error as a missing name.
			Field f = Param.class.getDeclaredField(name);
			if (!isSettable(f))
				throw new IllegalArgumentException("Unknown parameter \"" + name + "\"");
			return f;
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("Unknown parameter \"" + name + "\"");
		}
	}

	private static double parseDouble(String v) {
		// Aliases for infinity, e.g. "inf" for specific_flowrate_max; any other text goes to
		// Double.parseDouble, which also takes "NaN" and "Infinity".
		switch (v.toLowerCase()) {
		case "inf":
		case "infinity":
		case "+inf":
			return Double.POSITIVE_INFINITY;
		case "-inf":
		case "-infinity":
			return Double.NEGATIVE_INFINITY;
		default:
			return Double.parseDouble(v);
		}
	}

	/**
	 * Stricter than Boolean.parseBoolean: text that is not listed throws instead of reading as
	 * false.
	 */
	private static boolean parseBoolean(String v) {
		switch (v.toLowerCase()) {
		case "true":
		case "1":
		case "yes":
		case "on":
			return true;
		case "false":
		case "0":
		case "no":
		case "off":
			return false;
		default:
			throw new IllegalArgumentException("Not a boolean: " + v);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restore the transient streams after the default fields are read, or they would be null
		// after deserialization.
		in.defaultReadObject();
		out = System.out;
		err = System.err;
		this.in = System.in;
	}
}
