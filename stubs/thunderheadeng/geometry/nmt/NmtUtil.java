// Replacement for the maker's library class thunderheadeng.geometry.nmt.NmtUtil (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.util.Arrays;
import java.util.function.IntPredicate;

/** Helpers for the group id arrays of model objects. */
public final class NmtUtil
{
    private NmtUtil()
    {
    }

    /** True if any group passes the test. */
    public static boolean testGroups(int[] groups, IntPredicate test)
    {
        if (groups == null) return false;
        for (int g : groups) {
            if (test.test(g)) return true;
        }
        return false;
    }

    /** True if the array holds the id. */
    public static boolean findGroup(int[] groups, int id)
    {
        if (groups == null) return false;
        for (int g : groups) {
            if (g == id) return true;
        }
        return false;
    }

    /** True if both arrays hold the same ids (order and repeats ignored). */
    public static boolean equal(int[] g1, int[] g2)
    {
        if (g1 == g2) return true;
        int[] a = sortedUnique(g1), b = sortedUnique(g2);
        return Arrays.equals(a, b);
    }

    /** The ids of both arrays, each once, in first-seen order. Returns g1 itself if it already holds all. */
    public static int[] union(int[] g1, int[] g2)
    {
        if (g1 == null) g1 = AModelObj.NO_GROUPS;
        if (g2 == null || g2.length == 0) return g1;
        int extra = 0;
        for (int m = 0; m < g2.length; ++m) {
            if (!findGroup(g1, g2[m]) && indexOf(g2, g2[m]) == m) extra++;
        }
        if (extra == 0) return g1;
        int[] r = Arrays.copyOf(g1, g1.length + extra);
        int k = g1.length;
        for (int m = 0; m < g2.length; ++m) {
            if (!findGroup(g1, g2[m]) && indexOf(g2, g2[m]) == m) r[k++] = g2[m];
        }
        return r;
    }

    private static int indexOf(int[] a, int v)
    {
        for (int m = 0; m < a.length; ++m) {
            if (a[m] == v) return m;
        }
        return -1;
    }

    private static int[] sortedUnique(int[] g)
    {
        if (g == null) return AModelObj.NO_GROUPS;
        return Arrays.stream(g).distinct().sorted().toArray();
    }
}
