// Replacement for the maker's library class thunderheadeng.geometry.objs.node.IGeomNode (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;

/**
 * An immutable node of a geometry tree: a local transform (applied to the local geometry and the
 * children), local geometry with its elements (see {@link Elements}), and child nodes. The
 * primitives of a node are those of its local geometry followed by those of each child, in order.
 */
public interface IGeomNode extends Serializable, IManipulatable
{
    ITransform getLocalTransform();

    IGeom getLocalGeom();

    /** Elements of the local geometry's primitives; never change the returned set. */
    IPropertySet getLocalElements();

    Collection<? extends IGeomNode> getChildren();

    /** A node of the same kind with the given parts. */
    IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children);

    default boolean isLeaf()
    {
        return getChildren().isEmpty();
    }

    /** Number of primitives (of the node and its children) whose type bit is in types. */
    default int getNumPrims(int types)
    {
        int n = getLocalGeom().getNumPrims(types);
        for (IGeomNode child : getChildren()) n += child.getNumPrims(types);
        return n;
    }

    /** True if the local geometry (with recursive, the whole tree) has no primitives. */
    default boolean isGeomEmpty(boolean recursive)
    {
        return recursive ? getNumPrims(IGeom.ALL_PRIMS) == 0 : getLocalGeom().getNumPrims(IGeom.ALL_PRIMS) == 0;
    }

    /** Adds the world bounds of the tree to aabb and returns it. */
    default AABox getBoundingBox(AABox aabb)
    {
        return GeomNodeUtil.getBoundingBox(this, null, aabb);
    }

    /** The transforms the whole tree accepts. */
    default IDOF getDOF()
    {
        return GeomNodeUtil.getDOF(this);
    }

    /** A leaf with the identity transform holding all geometry of the tree, transformed. */
    default IGeomNode flatten()
    {
        return flatten(0);
    }

    /** As {@link #flatten()}, options handed to {@link IGeom#transform}. */
    default IGeomNode flatten(int options)
    {
        return GeomNodeUtil.flatten(this, options);
    }

    /** The tree with the transform applied to its geometry (local transforms become the identity). */
    default IGeomNode transform(TransformInfo ti)
    {
        return GeomNodeUtil.transform(this, ti, 0);
    }

    /** The tree with the transform put in front of the local transform; the geometry is kept. */
    default IGeomNode quickTransform(TransformInfo ti)
    {
        if (ti.isIdentity()) return this;
        return newNode(ti.xform.concatenate(getLocalTransform()), getLocalGeom(), getLocalElements(), getChildren());
    }

    /** The element source of a property over all primitives of the tree. */
    default <T> IElemSource<T> getElements(IPropertySet.Prop<IElemSource<T>> prop)
    {
        return GeomNodeUtil.getElements(this, prop);
    }

    /**
     * Replaces an element property per primitive: fn gets the primitive index (in the tree) and
     * the primitive's current source, and returns its new source. Returns this when nothing
     * changes.
     */
    default <T> IGeomNode applyElements(IPropertySet.Prop<IElemSource<T>> prop,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> fn)
    {
        return GeomNodeUtil.applyElements(this, prop, fn);
    }

    /** As {@link #applyElements} for one texture coordinate set (current source null when undefined). */
    default IGeomNode applyUVElements(String uvset, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> fn)
    {
        return GeomNodeUtil.applyUVElements(this, (set, ix, old) -> set.equals(uvset) ? fn.apply(ix, old) : old, uvset);
    }

    /** As {@link #applyElements} for every defined texture coordinate set. */
    default IGeomNode applyUVElements(TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> fn)
    {
        return GeomNodeUtil.applyUVElements(this, fn, null);
    }

    /** Gives the default texture coordinate set to the geometry that has no texture coordinates. */
    default IGeomNode applyDefaultUVElements(IElemSource<Point2d> uv)
    {
        return GeomNodeUtil.setUV(this, uv, false);
    }

    /** Replaces all texture coordinates by the default set uv. */
    default IGeomNode initUVElements(IElemSource<Point2d> uv)
    {
        return GeomNodeUtil.setUV(this, uv, true);
    }

    /** The tree for picking (this when the tree picks as it is). */
    default IGeomNode getPickable(Runnable validateProgress, boolean wireframe)
    {
        return GeomNodeUtil.getPickable(this, validateProgress, wireframe);
    }

    /** The tree without children that have no primitives. */
    default IGeomNode prune()
    {
        return GeomNodeUtil.prune(this);
    }

    /** Reports the primitives of the tree hit by a ray. */
    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester)
    {
        IGeomNode flat = flatten();
        flat.getLocalGeom().pickPoints(isects, filter, source, flat.getElements(Elements.CREASE), rayBegin, rayDirN,
            maxDist, tester);
    }

    /** Reports the primitives of the tree in or crossing a region. */
    default void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking
    {
        IGeomNode flat = flatten();
        flat.getLocalGeom().pickBox(source, flat.getElements(Elements.CREASE), filter, region, isects);
    }

    /** The handles of the local geometry, see {@link #generateLocalHandles}. */
    @Override
    default void generateManipHandles(Consumer<? super IHandle> handles)
    {
        generateLocalHandles(this, handles);
    }

    /**
     * Passes the handles of a node's local geometry, each wrapped in a {@link Handle} that turns
     * the modified geometry into a modified node.
     */
    static void generateLocalHandles(IGeomNode node, Consumer<? super IHandle> handles)
    {
        node.getLocalGeom().generateManipHandles(h -> handles.accept(new Handle(node, h)));
    }

    /**
     * A handle of a node's local geometry: works in world coordinates through the node's local
     * transform and gives the node with the modified geometry.
     */
    class Handle implements IHandle
    {
        public final IGeomNode node;
        public final IHandle geomHandle;

        public Handle(IGeomNode node, IHandle geomHandle)
        {
            this.node = node;
            this.geomHandle = geomHandle;
        }

        private Point3d toLocal(Point3d p)
        {
            if (p == null) return null;
            ITransform xform = node.getLocalTransform();
            if (xform.isIdentity() || !xform.isInvertible()) return p;
            Matrix4d inv = xform.toMatrix(true);
            Point3d r = new Point3d(p);
            inv.transform(r);
            return r;
        }

        private IGeomNode toNode(Object result)
        {
            if (result == null) return null;
            if (result instanceof IGeomNode) return (IGeomNode) result;
            return node.newNode(node.getLocalTransform(), (IGeom) result, node.getLocalElements(), node.getChildren());
        }

        @Override
        public IGeomNode getGeom()
        {
            IGeomNode g = geomHandle.getGeom();
            return g == null ? null : g.quickTransform(node.getLocalTransform().getInfo());
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter()
        {
            return geomHandle.getPickFilter();
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc)
        {
            return geomHandle.getConstraint(toLocal(handleLoc));
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {
            geomHandle.begin(toLocal(handleLoc), constraint);
        }

        @Override
        public IGeomNode modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException
        {
            return toNode(geomHandle.modify(constraintInfo, toLocal(newLoc)));
        }

        @Override
        public IGeomNode end()
        {
            return toNode(geomHandle.end());
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj != null && obj.getClass() == getClass() && ((Handle) obj).geomHandle.equals(geomHandle);
        }

        @Override
        public int hashCode()
        {
            return getClass().hashCode();
        }
    }
}
