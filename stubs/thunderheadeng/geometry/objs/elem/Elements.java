// Replacement for the maker's library class thunderheadeng.geometry.objs.elem.Elements (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The element properties of geometry nodes and the element sources behind them. A node's elements
 * are an {@link IPropertySet} mapping {@link #ORIENT}, {@link #CREASE} and {@link #UV_SETS} to
 * sources over the node's own primitives. Element property sets are never changed once a node
 * holds them: changes make copies.
 */
public final class Elements
{
    private Elements()
    {
    }

    /** Which side of a face is its front. */
    public enum Orient
    {
        /** The front is the side from which the face's vertices run counter-clockwise. */
        CCW,
        /** The front is the other side. */
        CW;

        public boolean isCCW()
        {
            return this == CCW;
        }

        public Orient flip()
        {
            return this == CCW ? CW : CCW;
        }
    }

    /** Name of the texture coordinate set used when none is named. */
    public static final String DEFAULT_UV_SET = "uvset";

    /** Every edge is a crease (drawn and pickable). */
    public static final IElemSource<Boolean> ALL_CREASE = new ConstSource<>(Boolean.TRUE, "ALL_CREASE");

    /** No edge is a crease. */
    public static final IElemSource<Boolean> NO_CREASE = new ConstSource<>(Boolean.FALSE, "NO_CREASE");

    /** Marks primitives that have explicitly no texture coordinates (every value null). */
    public static final IElemSource<Point2d> NO_UV = new ConstSource<>(null, "NO_UV");

    /** Every face is counter-clockwise. */
    public static final IElemSource<Orient> ALL_CCW = new ConstSource<>(Orient.CCW, "ALL_CCW");

    /** Every face is clockwise. */
    public static final IElemSource<Orient> ALL_CW = new ConstSource<>(Orient.CW, "ALL_CW");

    /** Face orientation, one value per primitive. */
    public static final IPropertySet.Prop<IElemSource<Orient>> ORIENT = new IPropertySet.Prop<>("Elements.ORIENT", ALL_CCW);

    /** Crease flags, one per edge of a face (edges numbered along loop 0, then loop 1, ...). */
    public static final IPropertySet.Prop<IElemSource<Boolean>> CREASE = new IPropertySet.Prop<>("Elements.CREASE", ALL_CREASE);

    /** Texture coordinate sets by name, one coordinate per vertex. */
    public static final IPropertySet.Prop<Map<String, IElemSource<Point2d>>> UV_SETS =
            new IPropertySet.Prop<>("Elements.UV_SETS", Collections.emptyMap());

    /** The single, unnamed texture coordinate source of older files; see {@link #fixLegacy}. */
    public static final IPropertySet.Prop<IElemSource<Point2d>> UV = new IPropertySet.Prop<>("Elements.UV", null);

    /** Elements with nothing defined (all defaults). Shared: never change it. */
    public static final IPropertySet NONE = new PropertySet();

    /** New, empty elements. */
    public static IPropertySet newElements()
    {
        return new PropertySet();
    }

    /** A copy of elements that may be changed. */
    public static IPropertySet copy(IPropertySet elements)
    {
        if (elements instanceof PropertySet) return ((PropertySet) elements).clone();
        PropertySet result = new PropertySet();
        if (elements == null) return result;
        copyIfDefined(elements, result, ORIENT);
        copyIfDefined(elements, result, CREASE);
        copyIfDefined(elements, result, UV_SETS);
        copyIfDefined(elements, result, UV);
        return result;
    }

    private static <T> void copyIfDefined(IPropertySet from, IPropertySet to, IPropertySet.Prop<T> prop)
    {
        if (from.isDefined(prop)) to.set(prop, from.get(prop));
    }

    /** True if no element property is defined. */
    public static boolean isEmpty(IPropertySet elements)
    {
        return elements == null || elements == NONE || (!elements.isDefined(ORIENT) && !elements.isDefined(CREASE)
            && !elements.isDefined(UV_SETS) && !elements.isDefined(UV));
    }

    /** A copy of elements with one property set. */
    public static <T> IPropertySet with(IPropertySet elements, IPropertySet.Prop<T> prop, T value)
    {
        IPropertySet result = copy(elements);
        result.set(prop, value);
        return result;
    }

    /** The texture coordinate sets of elements (never null). */
    public static Map<String, IElemSource<Point2d>> getUVSets(IPropertySet elements)
    {
        Map<String, IElemSource<Point2d>> sets = elements.get(UV_SETS);
        return sets != null ? sets : Collections.emptyMap();
    }

    /** A copy of elements with the given texture coordinate sets. */
    public static IPropertySet withUVSets(IPropertySet elements, Map<String, IElemSource<Point2d>> sets)
    {
        IPropertySet result = copy(elements);
        if (sets.isEmpty()) result.remove(UV_SETS);
        else result.set(UV_SETS, Collections.unmodifiableMap(new LinkedHashMap<>(sets)));
        return result;
    }

    /**
     * Brings elements of older files up to date: the single unnamed texture coordinate source
     * becomes the set {@link #DEFAULT_UV_SET}. Returns the same instance when nothing changes.
     */
    public static IPropertySet fixLegacy(IPropertySet elements)
    {
        if (elements == null || !elements.isDefined(UV)) return elements;
        IElemSource<Point2d> uv = elements.get(UV);
        Map<String, IElemSource<Point2d>> sets = new LinkedHashMap<>(getUVSets(elements));
        if (uv != null) sets.putIfAbsent(DEFAULT_UV_SET, uv);
        IPropertySet result = withUVSets(elements, sets);
        result.remove(UV);
        return result;
    }

    /**
     * Works out which face edges of faceted geometry are creases: an edge is not a crease when
     * exactly two faces share it and their front normals agree within one degree (the edge
     * between two facets of one flat surface). Returns {@link #ALL_CREASE} when every edge is a
     * crease.
     */
    public static IElemSource<Boolean> generateCreasesFromFacets(IGeom geom, IElemSource<Orient> orient)
    {
        IElemSource<Orient> orients = orient != null ? orient : ALL_CCW;
        List<IPrimitive> prims = new ArrayList<>();
        GeomUtil.forEachPrimitive(geom, (ix, prim) -> prims.add(prim));

        // edges of each face, and the faces using each edge
        Point3d[][][] faceLoops = new Point3d[prims.size()][][];
        Vector3d[] normals = new Vector3d[prims.size()];
        Map<EdgeKey, List<int[]>> edgeFaces = new HashMap<>();
        for (int pix = 0; pix < prims.size(); ++pix) {
            IPrimitive prim = prims.get(pix);
            if (!(prim instanceof IFace)) continue;
            Point3d[][] loops = GeomUtil.getFaceLoops((IFace) prim, 1e-6);
            faceLoops[pix] = loops;
            Vector3d n = GeomUtil.getLoopsNormal(loops);
            if (orients.get(pix, prim, 0) == Orient.CW) n.negate();
            normals[pix] = n;
            int eix = 0;
            for (Point3d[] loop : loops) {
                for (int m = 0; m < loop.length; ++m, ++eix) {
                    EdgeKey key = new EdgeKey(loop[m], loop[(m + 1) % loop.length]);
                    edgeFaces.computeIfAbsent(key, k -> new ArrayList<>(2)).add(new int[] { pix, eix });
                }
            }
        }

        List<IElemSource<Boolean>> perPrim = new ArrayList<>(prims.size());
        boolean anySmooth = false;
        double cosLimit = Math.cos(Math.toRadians(1));
        for (int pix = 0; pix < prims.size(); ++pix) {
            if (faceLoops[pix] == null) {
                perPrim.add(ALL_CREASE);
                continue;
            }
            int numEdges = 0;
            for (Point3d[] loop : faceLoops[pix]) numEdges += loop.length;
            boolean[] crease = new boolean[numEdges];
            Arrays.fill(crease, true);
            boolean primSmooth = false;
            int eix = 0;
            for (Point3d[] loop : faceLoops[pix]) {
                for (int m = 0; m < loop.length; ++m, ++eix) {
                    List<int[]> users = edgeFaces.get(new EdgeKey(loop[m], loop[(m + 1) % loop.length]));
                    if (users == null || users.size() != 2) continue;
                    int other = users.get(0)[0] == pix && users.get(0)[1] == eix ? users.get(1)[0] : users.get(0)[0];
                    Vector3d n1 = normals[pix], n2 = normals[other];
                    if (n1.lengthSquared() == 0 || n2.lengthSquared() == 0) continue;
                    if (n1.dot(n2) >= cosLimit) {
                        crease[eix] = false;
                        primSmooth = true;
                    }
                }
            }
            anySmooth |= primSmooth;
            perPrim.add(primSmooth ? new FlagsSource(crease) : ALL_CREASE);
        }
        if (!anySmooth) return ALL_CREASE;
        return perPrim(perPrim);
    }

    /** Flips every orientation of a source. */
    public static IElemSource<Orient> flip(IElemSource<Orient> orient)
    {
        if (orient == ALL_CCW) return ALL_CW;
        if (orient == ALL_CW) return ALL_CCW;
        if (orient instanceof FlipSource) return ((FlipSource) orient).d_base;
        return new FlipSource(orient);
    }

    /**
     * A source over primitives 0..n-1 taking primitive i from the source perPrim.get(i) (its
     * primitive 0). Collapses to the single source when all are the same.
     */
    public static <T> IElemSource<T> perPrim(List<? extends IElemSource<T>> perPrim)
    {
        if (perPrim.isEmpty()) return null;
        IElemSource<T> first = perPrim.get(0);
        boolean same = true;
        for (IElemSource<T> src : perPrim) {
            if (src != first) {
                same = false;
                break;
            }
        }
        if (same && first instanceof ConstSource) return first;
        return new PerPrimSource<>(perPrim);
    }

    /**
     * A source over the primitives of several parts in a row: part k covers counts[k] primitives
     * and a null part reads as fallback.
     */
    public static <T> IElemSource<T> concat(List<? extends IElemSource<T>> parts, int[] counts, IElemSource<T> fallback)
    {
        boolean same = true;
        IElemSource<T> first = null;
        for (int m = 0; m < parts.size(); ++m) {
            if (counts[m] == 0) continue;
            IElemSource<T> src = parts.get(m) != null ? parts.get(m) : fallback;
            if (first == null) first = src;
            else if (src != first) same = false;
        }
        if (first == null) return fallback;
        if (same && first instanceof ConstSource) return first;
        return new ConcatSource<>(parts, counts, fallback);
    }

    /** The elements of one primitive, for pick collectors. */
    public static IPrimElements primElements(int primIx, IPrimitive prim, IElemSource<Boolean> creases)
    {
        return new IPrimElements()
        {
        };
    }

    // ----------------------------------------------------------------------------------------
    // sources

    /** The same value for every element; the named constants resolve to themselves when read back. */
    public static final class ConstSource<T> implements IElemSource<T>
    {
        private static final long serialVersionUID = 1L;
        private final T d_value;
        private final String d_name;

        public ConstSource(T value, String name)
        {
            d_value = value;
            d_name = name;
        }

        @Override
        public T get(int primIx, IPrimitive prim, int elemIx)
        {
            return d_value;
        }

        @Override
        public IElemSource<T> getPrimSource(int primIx)
        {
            return this;
        }

        private Object readResolve() throws ObjectStreamException
        {
            if (d_name == null) return this;
            for (IElemSource<?> c : Arrays.asList(ALL_CREASE, NO_CREASE, NO_UV, ALL_CCW, ALL_CW)) {
                if (d_name.equals(((ConstSource<?>) c).d_name)) return c;
            }
            return this;
        }

        @Override
        public String toString()
        {
            return d_name != null ? d_name : "Const[" + d_value + "]";
        }
    }

    /** Primitive i of this source is primitive offset + i of the base source. */
    public static final class OffsetSource<T> implements IElemSource<T>
    {
        private static final long serialVersionUID = 1L;
        private final IElemSource<T> d_base;
        private final int d_offset;

        public OffsetSource(IElemSource<T> base, int offset)
        {
            d_base = base;
            d_offset = offset;
        }

        @Override
        public T get(int primIx, IPrimitive prim, int elemIx)
        {
            return d_base.get(d_offset + primIx, prim, elemIx);
        }

        @Override
        public IElemSource<T> getPrimSource(int primIx)
        {
            return d_base.getPrimSource(d_offset + primIx);
        }
    }

    /** Primitive i is primitive 0 of source i. */
    public static final class PerPrimSource<T> implements IElemSource<T>
    {
        private static final long serialVersionUID = 1L;
        private final List<IElemSource<T>> d_prims;

        public PerPrimSource(List<? extends IElemSource<T>> prims)
        {
            d_prims = new ArrayList<>(prims);
        }

        @Override
        public T get(int primIx, IPrimitive prim, int elemIx)
        {
            if (primIx < 0 || primIx >= d_prims.size()) return null;
            IElemSource<T> src = d_prims.get(primIx);
            return src != null ? src.get(0, prim, elemIx) : null;
        }

        @Override
        public IElemSource<T> getPrimSource(int primIx)
        {
            return primIx >= 0 && primIx < d_prims.size() && d_prims.get(primIx) != null
                    ? d_prims.get(primIx) : new OffsetSource<>(this, primIx);
        }
    }

    /** Several sources in a row. */
    public static final class ConcatSource<T> implements IElemSource<T>
    {
        private static final long serialVersionUID = 1L;
        private final List<IElemSource<T>> d_parts;
        private final int[] d_starts;
        private final IElemSource<T> d_fallback;

        public ConcatSource(List<? extends IElemSource<T>> parts, int[] counts, IElemSource<T> fallback)
        {
            d_parts = new ArrayList<>(parts);
            d_starts = new int[counts.length + 1];
            for (int m = 0; m < counts.length; ++m) d_starts[m + 1] = d_starts[m] + counts[m];
            d_fallback = fallback;
        }

        private int partOf(int primIx)
        {
            int ix = Arrays.binarySearch(d_starts, primIx);
            if (ix < 0) ix = -ix - 2;
            // skip empty parts starting at the same index
            while (ix + 1 < d_starts.length - 1 && d_starts[ix + 1] == primIx) ix++;
            return ix;
        }

        private IElemSource<T> part(int ix)
        {
            IElemSource<T> src = ix >= 0 && ix < d_parts.size() ? d_parts.get(ix) : null;
            return src != null ? src : d_fallback;
        }

        @Override
        public T get(int primIx, IPrimitive prim, int elemIx)
        {
            int ix = partOf(primIx);
            if (ix < 0 || ix >= d_parts.size()) return d_fallback != null ? d_fallback.get(primIx, prim, elemIx) : null;
            IElemSource<T> src = part(ix);
            return src != null ? src.get(primIx - d_starts[ix], prim, elemIx) : null;
        }

        @Override
        public IElemSource<T> getPrimSource(int primIx)
        {
            int ix = partOf(primIx);
            if (ix < 0 || ix >= d_parts.size()) return new OffsetSource<>(this, primIx);
            IElemSource<T> src = part(ix);
            return src != null ? src.getPrimSource(primIx - d_starts[ix]) : new OffsetSource<>(this, primIx);
        }
    }

    /** Reverses the orientations of a source. */
    private static final class FlipSource implements IElemSource<Orient>
    {
        private static final long serialVersionUID = 1L;
        private final IElemSource<Orient> d_base;

        FlipSource(IElemSource<Orient> base)
        {
            d_base = base;
        }

        @Override
        public Orient get(int primIx, IPrimitive prim, int elemIx)
        {
            Orient o = d_base.get(primIx, prim, elemIx);
            return (o != null ? o : Orient.CCW).flip();
        }
    }

    /** Crease flags of one face, by edge. */
    private static final class FlagsSource implements IElemSource<Boolean>
    {
        private static final long serialVersionUID = 1L;
        private final boolean[] d_flags;

        FlagsSource(boolean[] flags)
        {
            d_flags = flags;
        }

        @Override
        public Boolean get(int primIx, IPrimitive prim, int elemIx)
        {
            return elemIx >= 0 && elemIx < d_flags.length ? d_flags[elemIx] : Boolean.TRUE;
        }
    }

    /** An undirected edge, its end points rounded so that shared edges of facets match. */
    private static final class EdgeKey
    {
        private final long[] d_a, d_b;

        EdgeKey(Point3d p1, Point3d p2)
        {
            long[] a = round(p1), b = round(p2);
            boolean swap = Arrays.compare(a, b) > 0;
            d_a = swap ? b : a;
            d_b = swap ? a : b;
        }

        private static long[] round(Point3d p)
        {
            return new long[] { Math.round(p.x * 1e7), Math.round(p.y * 1e7), Math.round(p.z * 1e7) };
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof EdgeKey && Arrays.equals(((EdgeKey) obj).d_a, d_a) && Arrays.equals(((EdgeKey) obj).d_b, d_b);
        }

        @Override
        public int hashCode()
        {
            return 31 * Arrays.hashCode(d_a) + Arrays.hashCode(d_b);
        }
    }
}
