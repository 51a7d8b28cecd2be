package inferno.data2;


import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import thunderheadeng.util.stat.ICurve;

/**
 * A queue of the model: occupants wait along one of its paths and are then served at one of its
 * service points.
 */
public class QBaseQueue extends QMetaQueue {
    static final long serialVersionUID = 1L;

    /** Used for the expected waiting time when a service time has no average. */
    private static final double DEFAULT_SERVICE_TIME = 1.0;

    public final String name;
    public final Color color;
    /** Names of the profiles that may not use the queue. */
    public final List<String> restrictedProfiles;
    public final List<QServicePoint> services;
    public final List<QPath> paths;
    /** Which occupants may join, or null for all. */
    public final Predicate<Occupant> occFilter;
    /**
     * -1 until setResultsID is called.
     */
    private long d_resultsId = -1;

    public QBaseQueue(String name, Color color, List<String> restrictedProfiles, List<QServicePoint> services,
            List<QPath> paths, Predicate<Occupant> occFilter, QBalancingType balancing, QMetaQueue parent) {
        super(balancing, parent);
        this.name = name;
        this.color = color;
        // The lists are copied, so later changes to the caller's lists do not reach the queue. A
        // null restricted list means no profile is restricted.
        this.restrictedProfiles = restrictedProfiles != null ? Collections.unmodifiableList(new ArrayList<>(restrictedProfiles))
                : Collections.emptyList();
        this.services = Collections.unmodifiableList(new ArrayList<>(services));
        this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
        this.occFilter = occFilter;
        // Each service point and path is pointed back at this queue.
        for (QServicePoint s : services)
            s.setQueue(this);
        for (QPath p : paths)
            p.setQueue(this);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setResultsID(long id) {
        d_resultsId = id;
    }

    @Override
    public List<QBaseQueue> getBaseQueues() {
        return Collections.singletonList(this);
    }

    /** @return whether occupants of the named profile may not use the queue. */
    public boolean isRestricted(String profileName) {
        return restrictedProfiles.contains(profileName);
    }

    /** @return whether the occupant may join the queue (its profile named as given). */
    public boolean accepts(Occupant occ, String profileName) {
        return !isRestricted(profileName) && (occFilter == null || occFilter.test(occ));
    }

    /** @return the paths occupants of the named profile may wait along. */
    public List<QPath> getPaths(String profileName) {
        List<QPath> result = new ArrayList<>(paths.size());
        for (QPath p : paths)
            if (!p.isRestricted(profileName))
                result.add(p);
        return result;
    }

    /** @return the path with the fewest occupants among those open to the named profile, or null. */
    public QPath choosePath(String profileName) {
        QPath best = null;
        // Ties keep the earlier path; null when no path is open to the profile.
        for (QPath p : getPaths(profileName))
            if (best == null || p.size() < best.size())
                best = p;
        return best;
    }

    /** @return a free service point, or null when all are taken. */
    public QServicePoint getFreeService() {
        for (QServicePoint s : services)
            if (s.isFree())
                return s;
        return null;
    }

    public int getNumOccs() {
        // Occupants waiting on the paths plus one for each taken service point.
        int n = 0;
        for (QPath p : paths)
            n += p.size();
        for (QServicePoint s : services)
            if (!s.isFree())
                n++;
        return n;
    }

    /** The mean service time over the service points, s. */
    public double getAvgServiceTime() {
        if (services.isEmpty())
            return DEFAULT_SERVICE_TIME;
        double sum = 0;
        for (QServicePoint s : services) {
            // A curve adds its average, a constant its value, and anything else the default.
            if (s.serviceTime instanceof ICurve)
                sum += ((ICurve) s.serviceTime).getAvg().get(SI.SECOND);
            else if (s.serviceTime != null && s.serviceTime.isConstant())
                sum += s.serviceTime.getValue(new java.util.Random(0)).get(SI.SECOND);
            else
                sum += DEFAULT_SERVICE_TIME;
        }
        return sum / services.size();
    }

    public double getEstimatedWaitTime() {
        if (services.isEmpty())
            return Double.POSITIVE_INFINITY;
        // The occupants ahead are shared among the service points: 6 occupants, 2 s average and 3
        // points give 4 s. With no service points the wait is infinite.
        return getNumOccs() * getAvgServiceTime() / services.size();
    }

    @Override
    public String toString() {
        return "QBaseQueue[" + name + "]";
    }
}
