package merlin.actions;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Adds a flat rectangle under the selected imported geometry, covering its extent at its lowest
 * elevation: a surface to draw and pick on for drawings that have only lines (e.g. a 2D plan).
 */
public class AddBackgroundQuad extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new AddBackgroundQuad(),
        Intl.intl("Add Background Quad,-,Adds a flat rectangle under the selected imported geometry to draw on."));

    public AddBackgroundQuad() {
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    private static Collection<ImportedGeom> getObjs(MerlinData md) {
        // The enabled state and run use the same filter: geometry with invalid bounds is never
        // counted.
        return md.selection.flatten(ImportedGeom.class, ig -> ig.getBounds().isValid());
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getObjs(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Collection<ImportedGeom> objs = getObjs(md);
        // The selection can change after the last update, so the check is repeated here.
        if (objs.isEmpty())
            return;
        AABox box = new AABox();
        for (ImportedGeom ig : objs)
            box.add(ig.getBounds());
        // If the union of the bounds is not valid, the model stays unchanged.
        if (!box.isValid())
            return;
        ImportedGeom first = objs.iterator().next();
        // The quad covers the x-y extent of all selected geometry at its lowest z. Its corners run
        // counterclockwise seen from +z. For example, bounds of x 0..20, y 0..10 and z 3..6 give
        // corners from (0, 0) to (20, 10) at z = 3.
        double z = box.getMinZ();
        Quad quad = new Quad(new Point3d(box.getMinX(), box.getMinY(), z), new Point3d(box.getMaxX(), box.getMinY(), z),
                             new Point3d(box.getMaxX(), box.getMaxY(), z), new Point3d(box.getMinX(), box.getMaxY(), z));
        // The quad takes the display properties of the first selected geometry.
        ImportedGeom bg = new ImportedGeom(Intl.intl("Background"),
                                           new DisplayGeom(GeomNodeUtil.newNode(quad), first.getDisplayProps()));
        Object parentObj = md.hierarchy.getParent(first);
        // The quad goes into the first object's parent, or into the scene geometry when that
        // parent is not a composite.
        Composite<?> parent = parentObj instanceof Composite<?> c ? c : md.sceneGeom;
        // Inserting at the first object's index puts the quad just before it. An index of -1 (not
        // found) is clamped to the front.
        int ix = Math.max(0, parent.indexOf(first));
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Add Background Quad"));
            // Both undo entries are recorded before the change they undo: the delete before the
            // insert, and the selection restore before the selection is set.
            Undo.insertUndoEntry_delete(md, parent, bg);
            parent.insert(List.of(bg), ix);
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(bg);
            Undo.end(md);
        }
    }
}
