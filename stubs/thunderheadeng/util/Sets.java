// Replacement for the maker's library class thunderheadeng.util.Sets (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

/** Builds modifiable sets from arrays. Suffixes: HS hash set, LHS linked hash set, IHS identity set, LIHS linked identity set. */
public final class Sets {
    private Sets() {}

    @SafeVarargs
    public static <T> HashSet<T> fromArrayHS(T... elements) {
        HashSet<T> set = new HashSet<>(Math.max(4, (int) (elements.length / 0.75f) + 1));
        Collections.addAll(set, elements);
        return set;
    }

    @SafeVarargs
    public static <T> LinkedHashSet<T> fromArrayLHS(T... elements) {
        LinkedHashSet<T> set = new LinkedHashSet<>(Math.max(4, (int) (elements.length / 0.75f) + 1));
        Collections.addAll(set, elements);
        return set;
    }

    @SafeVarargs
    public static <T> IdentityHashSet<T> fromArrayIHS(T... elements) {
        IdentityHashSet<T> set = new IdentityHashSet<>(elements.length);
        Collections.addAll(set, elements);
        return set;
    }

    @SafeVarargs
    public static <T> LinkedIdentityHashSet<T> fromArrayLIHS(T... elements) {
        LinkedIdentityHashSet<T> set = new LinkedIdentityHashSet<>(elements.length);
        Collections.addAll(set, elements);
        return set;
    }

    /** A new linked hash set holding the elements of {@code base} followed by {@code more}. */
    @SafeVarargs
    public static <T> LinkedHashSet<T> appendLHS(Collection<? extends T> base, T... more) {
        LinkedHashSet<T> set = new LinkedHashSet<>(base);
        Collections.addAll(set, more);
        return set;
    }
}
