package common;

import java.util.Collections;

import merlin.MerlinPrefs;

import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

/**
 * License manager for the product. Instances come lazily from getInstance, though the public
 * constructor still lets callers build their own.
 */
public class PathfinderLM extends LicenseManager {
    private static PathfinderLM d_instance = null;
    public PathfinderLM() { super("Pathfinder", "<>", "2025.07", Collections.emptySet()); }
    /**
     * Synchronized so concurrent first calls cannot create two shared instances.
     */
    public static synchronized PathfinderLM getInstance() {
        if (null == d_instance) {
            d_instance = new PathfinderLM();
        }
        return d_instance;
    }
    /**
     * Works on any LicenseManager passed in, reading its directory and server settings from the
     * MerlinPrefs keys.
     */
    public static boolean startFromPrefs(LicenseManager instance, TeciProps prefs) {
        return instance.startFromPrefs(prefs, MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
    }
}
