// Replacement for the maker's library class thunderheadeng.geometry.nmt.AModelObj (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.function.IntPredicate;

/**
 * Base of the model's vertices, edges and faces: each carries a set of integer group ids. The
 * groups array may be shared between objects (callers assign one array to many), so it is never
 * changed in place: every change assigns a new array.
 */
public abstract class AModelObj implements Serializable
{
    private static final long serialVersionUID = 1L;

    static final int[] NO_GROUPS = new int[0];

    public int[] groups = NO_GROUPS;

    public boolean partOfGroup(int id)
    {
        return NmtUtil.findGroup(groups, id);
    }

    /** True if any group passes the test. */
    public boolean testGroups(IntPredicate test)
    {
        return NmtUtil.testGroups(groups, test);
    }

    public void addGroup(int id)
    {
        if (!partOfGroup(id)) groups = NmtUtil.union(groups, new int[] { id });
    }

    public void addGroups(int[] ids)
    {
        groups = NmtUtil.union(groups, ids);
    }

    public void removeGroup(int id)
    {
        removeGroupsIf(g -> g == id);
    }

    public void removeGroups(int[] ids)
    {
        removeGroupsIf(g -> NmtUtil.findGroup(ids, g));
    }

    /** Removes the groups passing the test; returns true if any was removed. */
    public boolean removeGroupsIf(IntPredicate test)
    {
        int[] g = groups == null ? NO_GROUPS : groups;
        int keep = 0;
        for (int id : g) {
            if (!test.test(id)) keep++;
        }
        if (keep == g.length) return false;
        int[] r = new int[keep];
        int k = 0;
        for (int id : g) {
            if (!test.test(id)) r[k++] = id;
        }
        groups = r;
        return true;
    }
}
