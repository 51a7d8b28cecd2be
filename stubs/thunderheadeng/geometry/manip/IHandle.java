// Replacement for the maker's library class thunderheadeng.geometry.manip.IHandle (not served by any registry), written from its callers.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/**
 * A handle the editor shows on a geometry; dragging it calls begin, then modify for each move
 * (each returns the changed geometry), then end.
 */
public interface IHandle
{
    /** The geometry drawn for the handle. */
    IGeomNode getGeom();

    /** How picking snaps while dragging, or null for the default. */
    Pair<SnapMode, IIsectFilter> getPickFilter();

    /** Constraint for the drag starting at handleLoc, or null for none. */
    ISnapConstraint getConstraint(Point3d handleLoc);

    void begin(Point3d handleLoc, ISnapConstraint constraint);

    /** Moves the handle to newLoc; returns the changed geometry. */
    Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException;

    /** Ends the drag; returns the final geometry. */
    Object end();
}
