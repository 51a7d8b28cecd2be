// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.manip.HandleMgr (not served by
// any registry), written from its callers.
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * Manages the editing handles of one geometry source and the dragging of a handle: the drag is
 * held to the handle's constraint, the handle turns each new location into new geometry, and the
 * listeners are told when a drag starts, changes and ends.
 */
public class HandleMgr {
    /** Display filter key of the handles (to show or hide them in a view). */
    public static final Object FILTER_TYPE = "HandleMgr.FILTER_TYPE";

    private final List<IHandleListener> d_listeners = new ArrayList<>();
    private IMutableGeomSrc d_source;
    private List<IHandle> d_handles = Collections.emptyList();
    private IHandle d_active;
    private ISnapConstraint d_constraint;
    private IGeomNode d_newNode;

    public void addListener(IHandleListener l) {
        d_listeners.add(l);
    }

    private void fire(HandleEvent.Type type, boolean committed, IGeomNode node) {
        HandleEvent evt = new HandleEvent(this, type, committed, node);
        for (IHandleListener l : new ArrayList<>(d_listeners))
            l.handleChanged(evt);
    }

    /**
     * Makes src the source whose handles are offered (null for none); its geometry gives the
     * handles if it is manipulatable. A drag in progress is cancelled.
     */
    public void setSource(IMutableGeomSrc src) {
        if (isModifying())
            endModify(false);
        d_source = src;
        d_handles = src == null ? Collections.emptyList() : handlesOf(src.getGeom());
        fire(HandleEvent.Type.HANDLES_MODIFIED, false, null);
    }

    private static List<IHandle> handlesOf(Object geom) {
        List<IHandle> handles = new ArrayList<>();
        if (geom instanceof IManipulatable m)
            m.generateManipHandles(handles::add);
        return Collections.unmodifiableList(handles);
    }

    public IMutableGeomSrc getCurrentSourceObj() {
        return d_source;
    }

    public Collection<IHandle> getCurrentHandles() {
        return d_handles;
    }

    /** @return true while a handle is dragged */
    public boolean isModifying() {
        return d_active != null;
    }

    /** @return true while a handle of obj is dragged */
    public boolean isModifying(Object obj) {
        return d_active != null && obj == d_source;
    }

    /** @return the handle dragged, or null */
    public IHandle getActiveHandle() {
        return d_active;
    }

    /** @return the constraint of the drag in progress, or null */
    public ISnapConstraint getManipConstraint() {
        return d_constraint;
    }

    /** Starts dragging handle, which is at handleLoc. */
    public void beginModify(IHandle handle, Point3d handleLoc) {
        if (isModifying())
            endModify(false);
        d_active = handle;
        d_constraint = handle.getConstraint(handleLoc);
        d_newNode = null;
        handle.begin(handleLoc, d_constraint);
        fire(HandleEvent.Type.MOD_STARTED, false, null);
    }

    /**
     * Moves the dragged handle to where the pick ray meets its constraint (or to the snap, held
     * to the constraint, if there is one).
     *
     * @param snap the point picked under the mouse, or null
     * @return true if the handle accepted the new location
     */
    public boolean modify(Point3d rayBegin, Vector3d rayDirN, IsectInfo snap) {
        if (d_active == null)
            return false;
        IsectInfo info = snap;
        if (d_constraint != null) {
            info = snap != null ? d_constraint.constrain(snap) : null;
            if (info == null)
                info = d_constraint.intersect(rayBegin, rayDirN);
        }
        if (info == null)
            return false;
        try {
            IGeomNode node = toNode(d_active.modify(info, new Point3d(info.isectPoint)));
            if (node != null)
                d_newNode = node;
        } catch (ManipException e) {
            return false;
        }
        fire(HandleEvent.Type.HANDLES_MODIFIED, false, d_newNode);
        return true;
    }

    /**
     * Ends the drag.
     *
     * @param commit true to apply the new geometry to the source
     */
    public void endModify(boolean commit) {
        if (d_active == null)
            return;
        IGeomNode end = toNode(d_active.end());
        IGeomNode node = end != null ? end : d_newNode;
        d_active = null;
        d_constraint = null;
        d_newNode = null;
        boolean apply = commit && node != null;
        if (apply && node.isGeomEmpty(true)) {
            fire(HandleEvent.Type.MOD_ENDED, false, node);
            fire(HandleEvent.Type.SOURCE_REMOVED, true, node);
        } else {
            fire(HandleEvent.Type.MOD_ENDED, apply, node);
        }
        if (apply && d_source != null)
            d_handles = handlesOf(node);
    }

    private static IGeomNode toNode(Object geom) {
        if (geom instanceof IGeomNode n)
            return n;
        if (geom instanceof IGeom g)
            return GeomNodeUtil.newNode(g);
        return null;
    }
}
