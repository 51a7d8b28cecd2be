package inferno.data2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Sets of animation tags with a fixed meaning, used for occupants whose profile gives none.
 */
public enum CommonAnimTags {
    /** Standing upright. */
    DEFAULT_UPRIGHT("default", "upright"),
    /** Plays no animation. */
    NO_ANIMATION();

    public final Set<String> tags;

    private CommonAnimTags(String... tags) {
        // LinkedHashSet keeps the given order and drops duplicates; NO_ANIMATION gets an empty
        // set.
        Set<String> set = new LinkedHashSet<>();
        Collections.addAll(set, tags);
        this.tags = Collections.unmodifiableSet(set);
    }
}
