package inferno.data2;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A label that occupants carry. A tag keeps the ids of the occupants that have it, with the
 * simulation time each got it. Tags are compared by identity.
 */
public class Tag implements Serializable {
    static final long serialVersionUID = 1L;

    public enum Options {
        /** The tag is removed when an occupant's tags are set to a new set that lacks it. */
        CLEARABLE;
    }

    /**
     * Shared by all tags without options.
     */
    public static final Set<Options> NO_OPTIONS = Collections.unmodifiableSet(EnumSet.noneOf(Options.class));

    public final String name;
    public final String desc;
    public final Set<Options> options;
    /** The simulator tag this stands for, or null for a tag from the model. */
    public final PredefTag predef;

    /**
     * Insertion order gives getTaggedAgents its order. An occupant untagged and tagged again moves
     * to the end with its new time.
     */
    private final Map<Integer, Double> d_tagged = new LinkedHashMap<>();

    public Tag(String name, String desc, Set<Options> options) {
        this(name, desc, options, null);
    }

    public Tag(PredefTag predef) {
        // Predefined tags get no options, so they are never clearable.
        this(predef.name, predef.desc, NO_OPTIONS, predef);
    }

    private Tag(String name, String desc, Set<Options> options, PredefTag predef) {
        this.name = name;
        this.desc = desc;
        // The empty case is handled apart because EnumSet.copyOf throws on an empty collection
        // that is not an EnumSet. The copy keeps later changes to the caller's set out.
        this.options = options.isEmpty() ? NO_OPTIONS : Collections.unmodifiableSet(EnumSet.copyOf(options));
        this.predef = predef;
    }

    public boolean isPredefined() {
        return predef != null;
    }

    public boolean isClearable() {
        return options.contains(Options.CLEARABLE);
    }

    /** @return the ids of the occupants that have the tag, in the order they got it. */
    public Collection<Integer> getTaggedAgents() {
        // This is a read-only view that follows later tag and untag calls.
        return Collections.unmodifiableSet(d_tagged.keySet());
    }

    /** @return the simulation time the occupant got the tag, or NaN if it does not have it. */
    public double getTagTime(int occId) {
        Double t = d_tagged.get(occId);
        return t != null ? t : Double.NaN;
    }

    /**
     * Gives the tag to an occupant at time t.
     * @return false if the occupant already had it (its time is kept).
     */
    public boolean tag(int occId, double t) {
        // The time is boxed from a double and is never null, so a null return means the occupant
        // lacked the tag.
        return d_tagged.putIfAbsent(occId, t) == null;
    }

    /** @return false if the occupant did not have the tag. */
    public boolean untag(int occId) {
        return d_tagged.remove(occId) != null;
    }

    @Override
    public String toString() {
        return name;
    }
}
