package merlin.mv.gui.behaviors;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoWaypointActionBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Panel for a new Go to Waypoint action: the behavior it goes into, the waypoint, picked with a
 * click in a room of the model view, and the create controls.
 */
public class NewGotoWaypointPnl extends ANewBehaviorActionPnl<GotoWaypointActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewGotoWaypointPnl() {
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new LocationPnl());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    /** Makes the next click in a room of the model view pick the waypoint. */
    @Override
    public void activate() {
        ModelView mv = MerlinApp.getApp().getModelView();
        // Every click goes to this listener until stopChoosingPoints() is called.
        mv.startChoosingPoints(new IPointPickListener() {
            @Override
            public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
                // Picks are filtered to room geometry, so a click lands on a room when there is
                // one under the cursor.
                return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class));
            }

            @Override
            public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
                GotoWaypointActionBuilder builder = props();
                // the action was created or cancelled meanwhile: the click is not for it
                if (builder == null || !isShowing()) {
                    mv.stopChoosingPoints();
                    return;
                }
                // A click outside a room is ignored, and picking goes on for the next click.
                if (!(source instanceof IEgressOccupiable))
                    return;
                // Picking stops before the waypoint is written, so later clicks are not taken as
                // waypoints.
                mv.stopChoosingPoints();
                // The location and the room are written together, between pause() and resume().
                builder.pause();
                builder.set(GotoWaypoint.PROP_LOC, p.getPoint3dValue(Geometry.LENGTH_UNIT));
                builder.set(GotoWaypointActionBuilder.ROOM, (IEgressOccupiable) source);
                builder.resume();
            }

            @Override
            public void stopPicking() {
            }
        });
    }

    private static class LocationPnl extends APropEditPanel<GotoWaypointActionBuilder> {
        private static final long serialVersionUID = 1L;

        private final guiLabel d_locLbl = new guiLabel("");

        LocationPnl() {
            // The waypoint is shown again when either the room or the location changes.
            super(GotoWaypointActionBuilder.ROOM, GotoWaypoint.PROP_LOC);
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Waypoint:"), d_locLbl, 1.0);
        }

        @Override
        protected void updateFromProps(GotoWaypointActionBuilder props) {
            IEgressOccupiable room = props.get(GotoWaypointActionBuilder.ROOM);
            Point3d p = props.get(GotoWaypoint.PROP_LOC);
            // The location is shown only once a room is set, with two decimals. For example:
            // "(1.50, 2.00, 0.00) in" followed by the room name.
            d_locLbl.setText(room == null ? Intl.intl("<click in a room>")
                : String.format(Intl.intl("(%.2f, %.2f, %.2f) in %s"), p.x, p.y, p.z, room.getName()));
        }
    }
}
