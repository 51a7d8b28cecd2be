package inferno.data2;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A serializable test on occupants.
 */
public interface IOccFilter extends Predicate<Occupant>, Serializable {

    /** Accepts occupants by the tags they have. */
    public static class ByTag implements IOccFilter {
        static final long serialVersionUID = 1L;

        public enum Logic {
            /** has at least one of the tags */
            ANY,
            /** has all of the tags */
            ALL,
            /** has none of the tags */
            NONE;
        }

        public final Logic logic;
        public final Set<Tag> tags;

        public ByTag(Logic logic, Collection<Tag> tags) {
            this.logic = logic;
            // Tags are kept by identity: two distinct Tag objects stay separate even if equal, and
            // the given order is kept.
            this.tags = Collections.unmodifiableSet(new LinkedIdentityHashSet<>(tags));
        }

        @Override
        public boolean test(Occupant occ) {
            // With no tags, ANY is false while ALL and NONE are true. A null logic makes the
            // switch throw NullPointerException.
            switch (logic) {
            case ANY:
                for (Tag t : tags)
                    if (occ.hasTag(t))
                        return true;
                return false;
            case ALL:
                for (Tag t : tags)
                    if (!occ.hasTag(t))
                        return false;
                return true;
            case NONE:
            default:
                for (Tag t : tags)
                    if (occ.hasTag(t))
                        return false;
                return true;
            }
        }

        @Override
        public boolean equals(Object obj) {
            // Equality depends on the same two fields that hashCode uses, so equal filters hash
            // alike.
            return obj instanceof ByTag && ((ByTag) obj).logic == logic && ((ByTag) obj).tags.equals(tags);
        }

        @Override
        public int hashCode() {
            return 0x27b1e3 ^ (logic.hashCode() + tags.hashCode());
        }
    }
}
