// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.geom.PropsBuilder (not served
// by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the display properties of a geometry primitive by primitive, in primitive order, and
 * keeps the values it is given. Consecutive equal properties are stored as one run. The builder
 * is itself a source of the properties added so far; {@link #finalizeProps()} gives a compact
 * copy that no longer changes.
 */
public class PropsBuilder implements IPropsSrc {
    private static final long serialVersionUID = 1L;

    /** The properties used when no primitive was added. */
    private static final IPrimProps DEFAULT = new IPrimProps.GenericProps(Color.WHITE, null, 1, IPrimProps.DEF_STIPPLE, 1, 0);

    private final List<IPrimProps> d_props = new ArrayList<>();
    /** End (exclusive primitive index) of each run. */
    private final List<Integer> d_ends = new ArrayList<>();

    /** Adds the properties of one primitive. */
    public void add(IPrimProps props) {
        add(props, 1);
    }

    /**
     * Adds the properties of the next count primitives, taken from src's primitives 0 to count-1
     * (a single {@link IPrimProps} gives the same properties to all of them).
     */
    public void add(IPropsSrc src, int count) {
        for (int offset = 0; offset < count;) {
            int n = Math.max(1, src.getUniformCount(offset, count - offset));
            addRun(src.get(offset), n);
            offset += n;
        }
    }

    private void addRun(IPrimProps props, int count) {
        int last = d_props.size() - 1;
        int end = size() + count;
        if (last >= 0 && d_props.get(last).equals(props))
            d_ends.set(last, end);
        else {
            d_props.add(props);
            d_ends.add(end);
        }
    }

    /** @return the number of primitives added so far */
    public int size() {
        return d_ends.isEmpty() ? 0 : d_ends.get(d_ends.size() - 1);
    }

    /** The run holding primitive primIx; indexes past the end fall in the last run. */
    private static int run(int[] ends, int primIx) {
        if (primIx < 0)
            throw new IndexOutOfBoundsException("primitive " + primIx);
        int r = Arrays.binarySearch(ends, primIx);
        r = r >= 0 ? r + 1 : -r - 1;
        return Math.min(r, ends.length - 1);
    }

    private int[] ends() {
        return d_ends.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public IPrimProps get(int primIx) {
        return d_props.isEmpty() ? DEFAULT : d_props.get(run(ends(), primIx));
    }

    @Override
    public int getUniformCount(int offset, int maxCount) {
        return d_props.isEmpty() ? maxCount : Runs.uniformCount(ends(), offset, maxCount);
    }

    /** @return the properties added, as a source by primitive index that no longer changes */
    public IPropsSrc finalizeProps() {
        if (d_props.isEmpty())
            return DEFAULT;
        if (d_props.size() == 1)
            return d_props.get(0);
        return new Runs(d_props.toArray(new IPrimProps[0]), ends());
    }

    /** Properties stored as runs; run i covers the primitives before ends[i]. */
    private static final class Runs implements IPropsSrc {
        private static final long serialVersionUID = 1L;

        private final IPrimProps[] d_props;
        private final int[] d_ends;

        Runs(IPrimProps[] props, int[] ends) {
            d_props = props;
            d_ends = ends;
        }

        static int uniformCount(int[] ends, int offset, int maxCount) {
            int r = run(ends, offset);
            int n = r == ends.length - 1 ? Integer.MAX_VALUE : ends[r] - offset;
            return Math.min(n, maxCount);
        }

        @Override
        public IPrimProps get(int primIx) {
            return d_props[run(d_ends, primIx)];
        }

        @Override
        public int getUniformCount(int offset, int maxCount) {
            return uniformCount(d_ends, offset, maxCount);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Runs o && Arrays.equals(d_props, o.d_props) && Arrays.equals(d_ends, o.d_ends);
        }

        @Override
        public int hashCode() {
            return 31 * Arrays.hashCode(d_props) + Arrays.hashCode(d_ends);
        }
    }
}
