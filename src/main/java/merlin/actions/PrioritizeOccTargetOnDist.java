package merlin.actions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Sets the priorities of the selected occupant targets by their distance to a point the user picks
 * in the 3D view: the nearest gets the highest priority (the number of targets), the farthest 1.
 */
public class PrioritizeOccTargetOnDist extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new PrioritizeOccTargetOnDist(),
        Intl.intl("Prioritize by Distance...,-,Sets the priorities of the selected occupant targets by their distance to a picked point (nearer is higher)."));

    public PrioritizeOccTargetOnDist() {
        SelectionObserver.add(this, OccTarget.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // The action needs at least two targets, since ranking one target says nothing.
        setEnabled(md != null && md.selection.flatten(OccTarget.class).size() > 1);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        List<OccTarget> targets = new ArrayList<>(md.selection.flatten(OccTarget.class));
        if (targets.isEmpty())
            return;
        ModelView mv = app.getModelView();
        mv.startChoosingPoints(new IPointPickListener() {
            @Override
            public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
                mv.stopChoosingPoints();
                // The point is converted once, outside the edit, into the model's length unit.
                Point3d center = p.getPoint3dValue(Geometry.LENGTH_UNIT);
                UIHook.run(null, "PrioritizeOccTargetOnDist.pointPicked", new MerlinOpImpl((a, data) -> {
                    try (MerlinData.WriteLock lock = data.lockWrite()) {
                        Undo.begin(Intl.intl("Prioritize by Distance"));
                        prioritize(data, targets, center);
                        Undo.end(data);
                    }
                }), UIHook.OPT_LOG);
            }

            @Override
            public void stopPicking() {
            }
        });
    }

    /** Sets the priorities by distance to the point, recording them for undo. */
    public static void prioritize(MerlinData md, List<OccTarget> targets, Point3d center) {
        List<OccTarget> sorted = new ArrayList<>(targets);
        // farthest first: it gets priority 1
        sorted.sort(Comparator.comparingDouble((OccTarget t) -> t.get(OccTarget.LOCATION).distance(center)).reversed());
        // Old priorities are recorded for undo before any is overwritten.
        Undo.insertUndoEntry_propRestore(md, sorted, OccTarget.PRIORITY);
        // Priorities run from 1 for the farthest to the list size for the nearest. For distances
        // 9, 5 and 2 they are 1, 2 and 3. They are stored as doubles.
        for (int m = 0; m < sorted.size(); ++m)
            sorted.get(m).setProp(OccTarget.PRIORITY, (double) (m + 1));
    }
}
