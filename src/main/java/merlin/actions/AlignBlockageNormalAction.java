package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;

import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Makes the selected obstacles stand upright: each extruded shape of an obstacle's search geometry
 * gets its outline laid flat at its top and is extruded straight down over its former height, so
 * that occupants are blocked the same on any floor under it.
 */
public class AlignBlockageNormalAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new AlignBlockageNormalAction(),
        Intl.intl("Align Obstacle Vertically,-,Makes the shapes of the selected obstacles extrude straight down."));

    /** how far from vertical an extrusion may lean */
    private static final double TOL = 1e-6;

    public AlignBlockageNormalAction() {
        SelectionObserver.add(this, EgressBlockage.class);
        update(null);
    }

    private static Collection<EgressBlockage> getBlockages(MerlinData md) {
        // This filter runs align on every selection update, so the action is enabled only when
        // some selected obstacle would change.
        return md.selection.flatten(EgressBlockage.class, b -> b.isSearchGeomSettable() && b.getSearchGeom() != null
                                                             && align(b.getSearchGeom().flatten().getLocalGeom()) != null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getBlockages(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Collection<EgressBlockage> blkgs = getBlockages(md);
        if (blkgs.isEmpty())
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Align Obstacle Vertically"));
            // The restore entry saves the obstacles before their search geometry is replaced.
            Undo.insertUndoEntry_restore(md, blkgs);
            for (EgressBlockage blkg : blkgs) {
                IGeomNode flat = blkg.getSearchGeom().flatten();
                IGeom aligned = align(flat.getLocalGeom());
                if (aligned != null)
                    blkg.setSearchGeom(GeomNodeUtil.newNode(aligned, flat.getLocalElements()));
            }
            Undo.end(md);
        }
    }

    /** @return the geometry with its extrusions made vertical, or null if nothing changes */
    private static IGeom align(IGeom geom) {
        // Only extruded polygons, and groups holding them, are changed. Any other shape gives
        // null.
        if (geom instanceof ExtrudedPoly ep)
            return align(ep);
        if (geom instanceof GeomGroup group) {
            List<IGeom> children = new ArrayList<>();
            boolean changed = false;
            for (IGeom child : group.children) {
                IGeom aligned = align(child);
                changed |= aligned != null;
                children.add(aligned != null ? aligned : child);
            }
            // A group is rebuilt only when some child changed, and unchanged children are reused.
            return changed ? new GeomGroup(children) : null;
        }
        return null;
    }

    /** @return whether all points of the polygon are at one height */
    private static boolean isFlat(IPolygon poly) {
        // A polygon with no points counts as flat.
        if (poly.getNumLoops() == 0 || poly.getNumPoints(0) == 0)
            return true;
        double z0 = poly.getPoint(0, 0).z;
        for (int l = 0; l < poly.getNumLoops(); ++l) {
            for (int m = 0; m < poly.getNumPoints(l); ++m) {
                if (Math.abs(poly.getPoint(l, m).z - z0) > TOL)
                    return false;
            }
        }
        return true;
    }

    private static ExtrudedPoly align(ExtrudedPoly ep) {
        Vector3d ext = ep.extrusion;
        double len = ext.length();
        // A zero-length extrusion is left as it is.
        if (len < TOL)
            return null;
        IPolygon base = ep.base;
        // An extrusion that is already vertical on a flat base needs no change. The lean tolerance
        // scales with the length: |x| and |y| must both be below TOL·len.
        if (Math.abs(ext.x) < TOL * len && Math.abs(ext.y) < TOL * len && isFlat(base))
            return null;
        double top = Double.NEGATIVE_INFINITY, bottom = Double.POSITIVE_INFINITY;
        Point3d[][] loops = new Point3d[base.getNumLoops()][];
        for (int l = 0; l < loops.length; ++l) {
            loops[l] = new Point3d[base.getNumPoints(l)];
            for (int m = 0; m < loops[l].length; ++m) {
                Point3d p = base.getPoint(l, m);
                // Top and bottom are taken over both ends of every point. For example, a base
                // tilted from z 0 to 0.2 with extrusion (1, 0, 3) gives top 3.2 and bottom 0.
                top = Math.max(top, Math.max(p.z, p.z + ext.z));
                bottom = Math.min(bottom, Math.min(p.z, p.z + ext.z));
                loops[l][m] = p;
            }
        }
        for (Point3d[] loop : loops) {
            for (int m = 0; m < loop.length; ++m)
                loop[m] = new Point3d(loop[m].x, loop[m].y, top);
        }
        // When the extent in z is within TOL, the extrusion length is used as the height instead.
        // For example, extrusion (2, 0, 0) on a flat base at z 1 gives a shape from z 1 down to
        // -1.
        double height = top - bottom > TOL ? top - bottom : len;
        // The negative z extrudes the shape downward from the top.
        return new ExtrudedPoly(new NGon(loops), new Vector3d(0, 0, -height));
    }
}
