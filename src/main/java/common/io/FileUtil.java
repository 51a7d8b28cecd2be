package common.io;

import java.io.File;

/**
 * Builds output and input file names as a root name plus a fixed suffix, placed in the given
 * directory. No separator is inserted between root and suffix, so every suffix supplies its own
 * leading "_" or ".".
 */
public class FileUtil {
    public static final String SUFFIX_DOORS = "_doors.csv";
    public static final String SUFFIX_ROOMS = "_rooms.csv";
    public static final String SUFFIX_OCCUPANTS = "_occupants.csv";
    public static final String SUFFIX_OCCUPANTS_DETAILED = "_occupants_detailed.csv";
    public static final String SUFFIX_SD_TRANSIENT = "_sd_transient.csv";
    public static final String SUFFIX_SD_ACCUMULATED = "_sd_accumulated.csv";
    public static final String SUFFIX_GROUP_INFO = "_groups.csv";
    public static final String SUFFIX_ATTRACTORS = "_triggers.csv";
    public static final String SUFFIX_OCCTARGETS = "_occtargets.csv";
    public static final String SUFFIX_DT_INFO = "_dt.csv";
    public static final String SUFFIX_OCCUPANT_PARAMS = "_occupant_params.csv";
    public static final String SUFFIX_REGIONS = "_measurement-regions.csv";
    /**
     * "{id}" is a literal placeholder. Nothing in this class substitutes it, so callers must
     * replace it per occupant.
     */
    public static final String SUFFIX_OCCUPANTS_INDIVIDUAL = "_occupant_{id}.csv";
    public static final String SUFFIX_SUMMARY = "_summary.txt";
    public static final String SUFFIX_SUMMARY_JSON = "_summary.json";
    public static final String SUFFIX_PERFORMANCE = "_performance.txt";
    public static final String SUFFIX_STUCK = "_stuck.txt";
    /**
     * Binary results, occupant history and geometry history use bare extensions instead of an
     * underscore tag.
     */
    public static final String SUFFIX_RESULTS = ".pfr";
    public static final String SUFFIX_OCC_HISTORY = ".pfd";
    public static final String SUFFIX_GEOM_HISTORY = ".pfg";
    public static final String SUFFIX_GEOM = ".geom";
    
    public static final String SUFFIX_VIEWS = "_views.json";
    public static final String SUFFIX_DOORS_JSON = "_doors.json";
    public static final String SUFFIX_MEASUREMENT_REGIONS_JSON = "_measurement-regions.json";
    public static final String SUFFIX_ROOMS_JSON = "_rooms.json";
    public static final String SUFFIX_SD_TRANSIENT_JSON = "_sd_transient.json";
    public static final String SUFFIX_SD_ACCUMULATED_JSON = "_sd_accumulated.json";
    public static final String SUFFIX_OCC_TARGETS_JSON = "_occtargets.json";
    public static final String SUFFIX_ATTRACTORS_JSON = "_triggers.json";
    public static final String SUFFIX_OCC_PARAMS_JSON = "_occupant_params.json";
    public static final String SUFFIX_OCC_CUMMULATIVE_JSON = "_occupants.json";
    public static final String SUFFIX_OCC_INDIVIDUAL_JSON = "_occupant_{id}.json";
    public static final String SUFFIX_OCC_DETAILED_JSON = "_occupants_detailed.json";
    public static final String SUFFIX_COMBINED_JSON = "_out.json";
    public static final String SUFFIX_GROUPS_JSON = "_groups.json";
    public static final String SUFFIX_SIMULATIONS = "_simulations.json";
    
    /**
     * The input file is the root name with ".txt" appended, with no named suffix constant.
     */
    public static File getInputFn(File dir, String rootFn) {
        return new File(dir, rootFn + ".txt");
    }
    public static File getViewsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_VIEWS);
    }
    /**
     * Despite the name, this returns the rooms CSV.
     */
    public static File getNodesFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_ROOMS);
    }
    public static File getDoorsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_DOORS);
    }
    public static File getRegionsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_REGIONS);
    }
    public static File getOccsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCCUPANTS);
    }
    public static File getOccsDetailedFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCCUPANTS_DETAILED);
    }
    public static File getOccParamsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCCUPANT_PARAMS);
    }
    /**
     * The returned name still contains the "{id}" placeholder.
     */
    public static File getOccFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCCUPANTS_INDIVIDUAL);
    }
    public static File getResultsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_RESULTS);
    }
    /**
     * Returns the directory plus root name with no suffix. Callers append their own ending.
     */
    public static File getSnapshotBase(File dir, String rootFn) {
        return new File(dir, rootFn);
    }
    public static File getOccHistFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_HISTORY);
    }
    public static File getGeomHistFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_GEOM_HISTORY);
    }
    public static File getSummaryFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_SUMMARY);
    }
    public static File getSummaryJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_SUMMARY_JSON);
    }
    public static File getPerformanceFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_PERFORMANCE);
    }
    /**
     * Returns the ".geom" geometry file, not a history file.
     */
    public static File getVisFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_GEOM);
    }
    
    
    public static File getCombinedJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_COMBINED_JSON);
    }
    public static File getDoorsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_DOORS_JSON);
    }
    public static File getMeasurementRegionsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_MEASUREMENT_REGIONS_JSON);
    }
    public static File getRoomsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_ROOMS_JSON);
    }
    public static File getSdTransientJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_SD_TRANSIENT_JSON);
    }
    public static File getOccTargetsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_TARGETS_JSON);
    }
    public static File getAttractorsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_ATTRACTORS_JSON);
    }
    public static File getOccParamsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_PARAMS_JSON);
    }
    public static File getOccDetailedJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_DETAILED_JSON);
    }
    public static File getGroupsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_GROUPS_JSON);
    }
    
    /**
     * General form for any suffix, including those without a dedicated getter such as the sd,
     * group and simulations files.
     */
    public static File getSuffixFn(File dir, String rootFn, String suffix) {
        return new File(dir, rootFn + suffix);
    }
}
