// Replacement for the maker's library class thunderheadeng.geometry.objs.IDOF (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/**
 * Degrees of freedom of a geometry: which transforms it accepts (keeping its kind and meaning).
 */
public interface IDOF
{
    /** True if the transform is allowed. */
    boolean accept(TransformInfo ti);

    /** Adds human readable descriptions of the rules of this DOF. */
    default void describeRules(Set<String> rules)
    {
        rules.add(toString());
    }

    /** Any transform, singular ones included. */
    IDOF ALL = new Named("any transform", ti -> true);

    /** Transforms that can be undone (non-singular linear part). */
    IDOF INVERTIBLE = new Named("invertible transforms", TransformInfo::isInvertible);

    /** Transforms keeping axis-aligned boxes axis aligned (moves, axis scales, quarter turns about axes, axis mirrors). */
    IDOF AXIS_ALIGNED = new Named("axis aligned transforms",
        ti -> TransformUtil.isAxisAligned(ti.getMatrix(), 1e-9));

    /** Only the identity. */
    IDOF NONE = new Named("no transform", TransformInfo::isIdentity);

    /**
     * The DOF accepting what all of the given DOFs accept: ALL for none, the DOF itself for one.
     */
    static IDOF group(Collection<? extends IDOF> dofs)
    {
        Set<IDOF> unique = new LinkedHashSet<>(dofs);
        unique.remove(ALL);
        if (unique.isEmpty()) return ALL;
        if (unique.size() == 1) return unique.iterator().next();
        if (unique.contains(NONE)) return NONE;
        List<IDOF> list = new ArrayList<>(unique);
        return new IDOF()
        {
            @Override
            public boolean accept(TransformInfo ti)
            {
                for (IDOF dof : list) {
                    if (!dof.accept(ti)) return false;
                }
                return true;
            }

            @Override
            public void describeRules(Set<String> rules)
            {
                for (IDOF dof : list) dof.describeRules(rules);
            }

            @Override
            public String toString()
            {
                return "group" + list;
            }
        };
    }

    /** A DOF given by a test, with a name for its rule. */
    final class Named implements IDOF
    {
        private final String d_name;
        private final java.util.function.Predicate<TransformInfo> d_test;

        public Named(String name, java.util.function.Predicate<TransformInfo> test)
        {
            d_name = name;
            d_test = test;
        }

        @Override
        public boolean accept(TransformInfo ti)
        {
            return d_test.test(ti);
        }

        @Override
        public String toString()
        {
            return d_name;
        }
    }
}
