// Stand-in for the maker's licence library class thunderheadeng.license3.LicenseManager (not
// served by any registry; the licence server is not rebuilt), written from its callers.
package thunderheadeng.license3;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Client of the licence server. The licence server is not available in this build, so this
 * stand-in always refuses: {@link #startFromPrefs} returns false and {@link #isAuthorized()} is
 * false, whatever the preferences, the features asked for or the date. There is no key and no way
 * around it.
 */
public class LicenseManager {
    private final String d_product;
    private final String d_vendorData;
    private final String d_version;
    private final Set<String> d_features;
    private String d_status;

    /**
     * @param product the product name
     * @param vendorData vendor data passed to the licence server
     * @param version the product version to license
     * @param features the optional features to license
     */
    public LicenseManager(String product, String vendorData, String version, Set<String> features) {
        d_product = product;
        d_vendorData = vendorData;
        d_version = version;
        d_features = Collections.unmodifiableSet(new LinkedHashSet<>(features));
        d_status = "not started";
    }

    /**
     * Tries to get a licence using the licence folder and licence server named in the
     * preferences. Always fails: the licence server is not available.
     *
     * @return false
     */
    public boolean startFromPrefs(TeciProps prefs, TypedProp<String> licenseDirProp, TypedProp<String> licenseServerProp) {
        d_status = "the licence could not be activated: the licence server is not available in this build";
        return false;
    }

    /** @return false: no licence is ever granted */
    public boolean isAuthorized() {
        return false;
    }

    /** @return a one-line description of the product and its licence state */
    public String getDescription() {
        String features = d_features.isEmpty() ? "" : " " + d_features;
        return d_product + " " + d_version + features + ": not licensed (" + d_status + ")";
    }

    /** Gives back the licence; as none is ever held, only the state is reset. */
    public void closeLM() {
        d_status = "closed";
    }
}
