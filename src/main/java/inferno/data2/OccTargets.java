package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The occupant targets of a simulation, with the targets of each room.
 */
public class OccTargets implements Serializable {
    static final long serialVersionUID = 1L;

    private final List<OccTarget> d_targets = new ArrayList<>();
    /**
     * Empty until initTargets runs; targets added later are not indexed until it runs again.
     */
    private Map<ANode, List<OccTarget>> d_byNode = Collections.emptyMap();

    public void add(OccTarget target) {
        d_targets.add(target);
    }

    /** Indexes the targets by room once all are added. */
    public void initTargets() {
        // Rooms are keyed by identity.
        Map<ANode, List<OccTarget>> byNode = new IdentityHashMap<>();
        for (OccTarget t : d_targets)
            byNode.computeIfAbsent(t.getNode(), n -> new ArrayList<>()).add(t);
        d_byNode = byNode;
    }

    /** All targets, in the order added (the order of their ids). */
    public List<OccTarget> getAll() {
        return Collections.unmodifiableList(d_targets);
    }

    /** @return the target with the given id, or null. */
    public OccTarget get(int id) {
        // Linear scan, so ids need not match list positions.
        for (OccTarget t : d_targets)
            if (t.id == id)
                return t;
        return null;
    }
}
