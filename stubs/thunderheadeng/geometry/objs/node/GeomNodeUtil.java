// Replacement for the maker's library class thunderheadeng.geometry.objs.node.GeomNodeUtil (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.node;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.ACompositeGeom;
import thunderheadeng.geometry.objs.APrimitive;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TriFunction;

/** Building geometry nodes, and the tree operations behind {@link IGeomNode}. */
public final class GeomNodeUtil
{
    private GeomNodeUtil()
    {
    }

    /** The node without geometry; a single instance, also when read back from a file. */
    public static final IGeomNode EMPTY_NODE = new EmptyNode();

    public static IGeomNode newNode(IGeom geom)
    {
        return newNode(TransformUtil.IDENTITY, geom, Elements.NONE, Collections.emptyList());
    }

    public static IGeomNode newNode(IGeom geom, IPropertySet elements)
    {
        return newNode(TransformUtil.IDENTITY, geom, elements, Collections.emptyList());
    }

    /** A plain node; {@link #EMPTY_NODE} when it would hold nothing. */
    public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
    {
        IGeom g = geom != null ? geom : EmptyGeom.INSTANCE;
        ITransform x = xform != null ? xform : TransformUtil.IDENTITY;
        Collection<? extends IGeomNode> c = children != null ? children : Collections.emptyList();
        if (g == EmptyGeom.INSTANCE && c.isEmpty() && x.isIdentity() && isEmpty(elements)) return EMPTY_NODE;
        return new GeomNode(x, g, elements, c);
    }

    /** A node grouping the given nodes. */
    public static IGeomNode group(Collection<? extends IGeomNode> children)
    {
        return newNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, children);
    }

    private static boolean isEmpty(IPropertySet elements)
    {
        return Elements.isEmpty(elements);
    }

    /** The plain node. */
    static class GeomNode extends AGeomNode
    {
        private static final long serialVersionUID = 1L;

        private final List<IGeomNode> d_children;

        GeomNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
        {
            super(xform, geom, elements);
            d_children = children.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(children));
        }

        @Override
        public Collection<? extends IGeomNode> getChildren()
        {
            return d_children;
        }

        @Override
        public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
        {
            return GeomNodeUtil.newNode(xform, geom, elements, children);
        }
    }

    private static final class EmptyNode extends GeomNode
    {
        private static final long serialVersionUID = 1L;

        EmptyNode()
        {
            super(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, Collections.emptyList());
        }

        private Object readResolve() throws ObjectStreamException
        {
            return EMPTY_NODE;
        }
    }

    // ----------------------------------------------------------------------------------------
    // tree operations

    static AABox getBoundingBox(IGeomNode node, Matrix4d parent, AABox aabb)
    {
        Matrix4d m = node.getLocalTransform().toMatrix(false);
        if (parent != null) {
            Matrix4d pm = new Matrix4d(parent);
            pm.mul(m);
            m = pm;
        }
        IGeom geom = node.getLocalGeom();
        if (TransformUtil.isIdentity(m, 0)) {
            geom.getBoundingBox(aabb);
        } else if (geom instanceof ACompositeGeom || geom instanceof APrimitive) {
            // exact bounds of the transformed geometry
            geom.transform(new TransformInfo(m), 0).getBoundingBox(aabb);
        } else {
            // other geometry may do more than move points when transformed: bound its corners
            AABox local = geom.getBoundingBox(new AABox());
            if (local.isValid()) {
                for (Point3d c : local.getCorners()) {
                    m.transform(c);
                    aabb.add(c);
                }
            }
        }
        for (IGeomNode child : node.getChildren()) getBoundingBox(child, m, aabb);
        return aabb;
    }

    static IDOF getDOF(IGeomNode node)
    {
        List<IDOF> dofs = new ArrayList<>();
        dofs.add(node.getLocalGeom().getDOF());
        for (IGeomNode child : node.getChildren()) dofs.add(child.getDOF());
        return IDOF.group(dofs);
    }

    /** Geometry of one node of a tree being flattened. */
    private static final class Part
    {
        final IGeom geom;
        final IPropertySet elements;
        final boolean mirrored;
        final int count;

        Part(IGeom geom, IPropertySet elements, boolean mirrored)
        {
            this.geom = geom;
            this.elements = elements != null ? elements : Elements.NONE;
            this.mirrored = mirrored;
            this.count = geom.getNumPrims(IGeom.ALL_PRIMS);
        }
    }

    static IGeomNode flatten(IGeomNode node, int options)
    {
        if (node.isLeaf() && node.getLocalTransform().isIdentity()) return node;
        List<Part> parts = new ArrayList<>();
        collect(node, null, options, parts);

        List<IGeom> geoms = new ArrayList<>();
        int[] counts = new int[parts.size()];
        boolean anyOrient = false, anyCrease = false;
        Set<String> uvNames = new LinkedHashSet<>();
        for (int m = 0; m < parts.size(); ++m) {
            Part p = parts.get(m);
            counts[m] = p.count;
            if (p.geom != EmptyGeom.INSTANCE) geoms.add(p.geom);
            anyOrient |= p.elements.isDefined(Elements.ORIENT) || p.mirrored;
            anyCrease |= p.elements.isDefined(Elements.CREASE);
            uvNames.addAll(Elements.getUVSets(p.elements).keySet());
        }
        IGeom geom = GeomUtil.group(geoms);

        IPropertySet elements = Elements.newElements();
        if (anyOrient) {
            List<IElemSource<Elements.Orient>> orients = new ArrayList<>();
            for (Part p : parts) {
                IElemSource<Elements.Orient> o = p.elements.get(Elements.ORIENT);
                orients.add(p.mirrored ? Elements.flip(o) : o);
            }
            elements.set(Elements.ORIENT, Elements.concat(orients, counts, Elements.ALL_CCW));
        }
        if (anyCrease) {
            List<IElemSource<Boolean>> creases = new ArrayList<>();
            for (Part p : parts) creases.add(p.elements.get(Elements.CREASE));
            elements.set(Elements.CREASE, Elements.concat(creases, counts, Elements.ALL_CREASE));
        }
        if (!uvNames.isEmpty()) {
            Map<String, IElemSource<Point2d>> sets = new LinkedHashMap<>();
            for (String name : uvNames) {
                List<IElemSource<Point2d>> uvs = new ArrayList<>();
                for (Part p : parts) uvs.add(Elements.getUVSets(p.elements).get(name));
                sets.put(name, Elements.concat(uvs, counts, Elements.NO_UV));
            }
            elements = Elements.withUVSets(elements, sets);
        }
        return newNode(TransformUtil.IDENTITY, geom, isEmpty(elements) ? Elements.NONE : elements, Collections.emptyList());
    }

    private static void collect(IGeomNode node, ITransform parent, int options, List<Part> parts)
    {
        ITransform x = parent == null ? node.getLocalTransform() : parent.concatenate(node.getLocalTransform());
        TransformInfo ti = x.getInfo();
        IGeom geom = ti.isIdentity() ? node.getLocalGeom() : node.getLocalGeom().transform(ti, options);
        parts.add(new Part(geom, node.getLocalElements(), ti.isMirroring()));
        for (IGeomNode child : node.getChildren()) collect(child, x, options, parts);
    }

    static IGeomNode transform(IGeomNode node, TransformInfo ti, int options)
    {
        if (ti.isIdentity()) return node;
        TransformInfo xi = ti.xform.concatenate(node.getLocalTransform()).getInfo();
        IGeom geom = xi.isIdentity() ? node.getLocalGeom() : node.getLocalGeom().transform(xi, options);
        IPropertySet elements = node.getLocalElements();
        if (xi.isMirroring()) elements = Elements.with(elements, Elements.ORIENT, Elements.flip(elements.get(Elements.ORIENT)));
        List<IGeomNode> children = new ArrayList<>();
        for (IGeomNode child : node.getChildren()) children.add(child.transform(xi));
        return node.newNode(TransformUtil.IDENTITY, geom, elements, children);
    }

    static <T> IElemSource<T> getElements(IGeomNode node, IPropertySet.Prop<IElemSource<T>> prop)
    {
        Collection<? extends IGeomNode> children = node.getChildren();
        IElemSource<T> local = node.getLocalElements().get(prop);
        if (children.isEmpty()) return local != null ? local : prop.defVal;
        List<IElemSource<T>> parts = new ArrayList<>();
        int[] counts = new int[children.size() + 1];
        parts.add(local);
        counts[0] = node.getLocalGeom().getNumPrims(IGeom.ALL_PRIMS);
        int m = 1;
        for (IGeomNode child : children) {
            parts.add(child.getElements(prop));
            counts[m++] = child.getNumPrims(IGeom.ALL_PRIMS);
        }
        return Elements.concat(parts, counts, prop.defVal);
    }

    static <T> IGeomNode applyElements(IGeomNode node, IPropertySet.Prop<IElemSource<T>> prop,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> fn)
    {
        return applyElements(node, prop, fn, new int[1]);
    }

    private static <T> IGeomNode applyElements(IGeomNode node, IPropertySet.Prop<IElemSource<T>> prop,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> fn, int[] offset)
    {
        int n = node.getLocalGeom().getNumPrims(IGeom.ALL_PRIMS);
        IPropertySet elements = node.getLocalElements();
        IElemSource<T> old = elements.get(prop);
        List<IElemSource<T>> per = new ArrayList<>(n);
        boolean changed = false;
        for (int i = 0; i < n; ++i) {
            IElemSource<T> o = old != null ? old.getPrimSource(i) : null;
            IElemSource<T> nw = fn.apply(offset[0] + i, o);
            changed |= nw != o;
            per.add(nw);
        }
        offset[0] += n;
        IPropertySet newElements = changed ? Elements.with(elements, prop, Elements.perPrim(per)) : elements;
        List<IGeomNode> children = new ArrayList<>();
        boolean childChanged = false;
        for (IGeomNode child : node.getChildren()) {
            IGeomNode nc = applyElements(child, prop, fn, offset);
            childChanged |= nc != child;
            children.add(nc);
        }
        if (!changed && !childChanged) return node;
        return node.newNode(node.getLocalTransform(), node.getLocalGeom(), newElements, children);
    }

    /**
     * Applies fn per primitive to every defined texture coordinate set, and to the set ensureSet
     * (if not null) even where it is undefined.
     */
    static IGeomNode applyUVElements(IGeomNode node, TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> fn,
            String ensureSet)
    {
        return applyUVElements(node, fn, ensureSet, new int[1]);
    }

    private static IGeomNode applyUVElements(IGeomNode node, TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> fn,
            String ensureSet, int[] offset)
    {
        int n = node.getLocalGeom().getNumPrims(IGeom.ALL_PRIMS);
        IPropertySet elements = node.getLocalElements();
        Map<String, IElemSource<Point2d>> sets = Elements.getUVSets(elements);
        Set<String> names = new LinkedHashSet<>(sets.keySet());
        if (ensureSet != null && n > 0) names.add(ensureSet);
        Map<String, IElemSource<Point2d>> newSets = new LinkedHashMap<>(sets);
        boolean changed = false;
        for (String name : names) {
            IElemSource<Point2d> old = sets.get(name);
            List<IElemSource<Point2d>> per = new ArrayList<>(n);
            boolean setChanged = false, allNull = true;
            for (int i = 0; i < n; ++i) {
                IElemSource<Point2d> o = old != null ? old.getPrimSource(i) : null;
                IElemSource<Point2d> nw = fn.apply(name, offset[0] + i, o);
                setChanged |= nw != o;
                allNull &= nw == null;
                per.add(nw);
            }
            if (!setChanged) continue;
            changed = true;
            if (allNull) newSets.remove(name);
            else newSets.put(name, Elements.perPrim(per));
        }
        offset[0] += n;
        IPropertySet newElements = changed ? Elements.withUVSets(elements, newSets) : elements;
        List<IGeomNode> children = new ArrayList<>();
        boolean childChanged = false;
        for (IGeomNode child : node.getChildren()) {
            IGeomNode nc = applyUVElements(child, fn, ensureSet, offset);
            childChanged |= nc != child;
            children.add(nc);
        }
        if (!changed && !childChanged) return node;
        return node.newNode(node.getLocalTransform(), node.getLocalGeom(), newElements, children);
    }

    /** Sets the default texture coordinate set uv: everywhere (replaceAll) or where none is defined. */
    static IGeomNode setUV(IGeomNode node, IElemSource<Point2d> uv, boolean replaceAll)
    {
        int n = node.getLocalGeom().getNumPrims(IGeom.ALL_PRIMS);
        IPropertySet elements = node.getLocalElements();
        Map<String, IElemSource<Point2d>> sets = Elements.getUVSets(elements);
        IPropertySet newElements = elements;
        if (n > 0) {
            boolean already = sets.size() == 1 && sets.get(Elements.DEFAULT_UV_SET) == uv;
            if (replaceAll ? !already : sets.isEmpty()) {
                Map<String, IElemSource<Point2d>> newSets = new LinkedHashMap<>();
                newSets.put(Elements.DEFAULT_UV_SET, uv);
                newElements = Elements.withUVSets(elements, newSets);
            }
        }
        List<IGeomNode> children = new ArrayList<>();
        boolean childChanged = false;
        for (IGeomNode child : node.getChildren()) {
            IGeomNode nc = replaceAll ? child.initUVElements(uv) : child.applyDefaultUVElements(uv);
            childChanged |= nc != child;
            children.add(nc);
        }
        if (newElements == elements && !childChanged) return node;
        return node.newNode(node.getLocalTransform(), node.getLocalGeom(), newElements, children);
    }

    static IGeomNode getPickable(IGeomNode node, Runnable validateProgress, boolean wireframe)
    {
        if (validateProgress != null) validateProgress.run();
        List<IGeomNode> children = new ArrayList<>();
        boolean changed = false;
        for (IGeomNode child : node.getChildren()) {
            IGeomNode nc = child.getPickable(validateProgress, wireframe);
            changed |= nc != child;
            children.add(nc);
        }
        if (!changed) return node;
        return node.newNode(node.getLocalTransform(), node.getLocalGeom(), node.getLocalElements(), children);
    }

    static IGeomNode prune(IGeomNode node)
    {
        // nodes of other kinds may need all of their children
        if (!(node instanceof GeomNode)) return node;
        List<IGeomNode> children = new ArrayList<>();
        boolean changed = false;
        for (IGeomNode child : node.getChildren()) {
            IGeomNode nc = child.prune();
            if (nc.isLeaf() && nc.getLocalGeom() == EmptyGeom.INSTANCE) {
                changed = true;
                continue;
            }
            changed |= nc != child;
            children.add(nc);
        }
        if (!changed) return node;
        return node.newNode(node.getLocalTransform(), node.getLocalGeom(), node.getLocalElements(), children);
    }
}
