package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOrientable;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/**
 * Turns the selected occupants (or occupant targets) to face a point the user then picks in the
 * 3D view.
 */
public class OrientOnAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new OrientOnAction(),
        Intl.intl("Orient On...,-,Turns the selected occupants or occupant targets to face a point picked in the 3D view."));

    public OrientOnAction() {
        SelectionObserver.add(this, IOrientable.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // The check is deep, so orientables nested inside selected groups also enable the action.
        setEnabled(md != null && !md.selection.isDeepEmpty(IOrientable.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The objects are fixed when picking starts. Later selection changes don't alter which
        // objects are turned.
        Set<IOrientable> objs = md.selection.getDeepSelected(IOrientable.class);
        if (objs.isEmpty())
            return;
        ModelView mv = app.getModelView();
        mv.startChoosingPoints(new IPointPickListener() {
            @Override
            public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
                // Picking stops at the first point, so one pick makes exactly one edit.
                mv.stopChoosingPoints();
                // The edit runs as its own logged operation, taking the write lock only once the
                // point is known.
                UIHook.run(null, "OrientOnAction.pointPicked", new MerlinOpImpl((a, data) -> {
                    try (MerlinData.WriteLock lock = data.lockWrite()) {
                        Undo.begin(Intl.intl("Orient On"));
                        // The restore entry covers only the objects that are IRestorable, and it
                        // is recorded before any target changes.
                        Undo.insertUndoEntry_restore(data, theUtil.filter(objs, IRestorable.class));
                        for (IOrientable obj : objs)
                            obj.setOrientTarget(p.getPoint3dValue(Geometry.LENGTH_UNIT));
                        Undo.end(data);
                    }
                }), UIHook.OPT_LOG);
            }

            @Override
            public void stopPicking() {
            }
        });
    }
}
