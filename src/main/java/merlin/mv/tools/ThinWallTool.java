/*
 * Lets the user pick two snapped points on room faces with the left button, previews a dashed
 * yellow segment with a length label between them, and on the second click runs an undoable edit
 * that adds the segment as a boundary to every room it projects into. The nested Func receives the
 * mouse events and stores snap results first in d_p0Isects, then in d_p1Isects. Once the first
 * point exists, mouse moves keep replacing the second one. updateGraphics redraws the preview from
 * those two fields, which stay null until picked and are reset after a commit or cancel. activate
 * and deactivate add and remove the preview objects from the main scene as a pair.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;

/**
 * Tool for splitting rooms by drawing a thin wall between two picked points.
 */
public class ThinWallTool extends AMerlinTool
{
    /**
     * Model data, read by the snap constraint built in Func and by the commit operation.
     */
    private final MerlinData             d_data;

    private final ModelScene         d_scene;
    /**
     * Preview segment between the two points, rebuilt from scratch on every updateGraphics call.
     */
    private final GenericActor       d_actor;
    /**
     * Carries the text source for the segment's length label; an empty text source hides the
     * label.
     */
    private final GeomDisplay        d_textDisplay;

    /**
     * Snaps for the first point; null until a left click finds a snap. Only the isectPoint of the
     * first element is used.
     */
    private Collection<IsectInfo>       d_p0Isects = null;
    /**
     * Snaps for the second point; set on each mouse move after the first pick and on the second
     * click. A non-null value here means both points are picked.
     */
    private Collection<IsectInfo>       d_p1Isects = null;


    /*=========================================================================
                                      ThinWallTool()
    =========================================================================*/
    public ThinWallTool(ModelView mv, MerlinData md)
    {
        super(mv, new ThinWallTool.Func());

        d_data = md;

        d_scene = mv.getMainScene();

        d_actor = new GenericActor();
        d_actor.setColor(Color.YELLOW);
        d_actor.setLineWidth(3.0);
        d_actor.setLineStipplePattern(1, (short)0xff00);
        d_actor.setPointSize(10.0);

        d_textDisplay = new GeomDisplay(mv.getDisplayProps(), new ImportedGeom(""));

        setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
    }


    /*=========================================================================
    |META|
                                     Interface: ITool
    =========================================================================*/
    @Override
    public boolean cancel()
    {
        // Clears picked points and the preview before the base cancel runs.
        cancelPickPoints();
        return super.cancel();
    }


    /*=========================================================================
    |META|
                                     Interface: AModelViewTool
    =========================================================================*/
    @Override
    public void activate()
    {
        // Registers the preview line and label so they render while the tool is active; deactivate
        // removes exactly these objects.
        d_scene.addRenderableObjects(
            new IRenderable[] {
                d_actor
            }
        );

        d_scene.addSceneObjects(new ISceneObject[] { d_textDisplay });

        super.activate();
    }


    /*=========================================================================
    |META|
                                     Interface: AModelViewTool
    =========================================================================*/
    @Override
    public void deactivate()
    {
        d_scene.removeRenderableObjects(
            new IRenderable[] {
                d_actor
            }
        );

        d_scene.removeSceneObjects(new ISceneObject[] { d_textDisplay });

        super.deactivate();
    }


    /*=========================================================================
    |META|
    Commit the line between the two picked points as a room boundary.
    |METAEND|
    =========================================================================*/
    private void commitPickPoints(MouseEvent e)
    {
        // Copied into locals because the anonymous op can only read effectively final values, and
        // resetIsects at the end of this method nulls the fields.
        Collection<IsectInfo> p0Isects = d_p0Isects;
        Collection<IsectInfo> p1Isects = d_p1Isects;

        AMerlinOp op = new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                // The whole edit runs under the write lock and between Undo.begin and Undo.end;
                // modified tells Undo.end whether anything changed.
                try (MerlinData.WriteLock lock = md.lockWrite())
                {
                    Undo.begin(Intl.intl("Room Split"));

                    List<EgressRoom> toClean = new ArrayList<>();
                    // Passing true means the segment is always added, even when it lies along an
                    // existing edge of the room.
                    boolean modified = addBoundaries(
                        md,
                        true,
                        List.of(
                            new LineSeg(
                                p0Isects.iterator().next().isectPoint,
                                p1Isects.iterator().next().isectPoint
                            )
                        ),
                        toClean::add
                    );

                    // Cleanup runs once, after all boundaries are in, over every room
                    // addBoundaries reported, whether split pieces or rooms kept whole.
                    EgressRoom.cleanup(md, toClean);
                    Undo.end(md, modified);
                }
            }
        };

        UIHook.run(e.getComponent(), "ThinWallTool.commitPickPoints", op,
                   4);

        // Clears the picks so the next use of the tool starts from the first point; the caller
        // then finishes the tool.
        resetIsects();
    }



    /***************************************************************************
                               private findNearEdges()
    ***************************************************************************/
    private static List<Edge> findNearEdges(Model model, Point3d p)
    {
        // Candidates come from a box around the point, then each one is kept only if its curve
        // comes within 1e-6 of p at the closest parameter. For example, a point at an edge's end
        // vertex has distance 0 and is kept.
        List<Edge> edges = model.findEdges(new AABox(p));
        return edges.stream().filter(e -> {
            double nearestT = e.curve.getClosestT(p);
            Point3d pOnCurve = e.curve.get(nearestT);
            double dist = pOnCurve.distance(p);
            return dist <= 1.0e-6;
        }).toList();
    }

    /**
     * Projects each segment onto the rooms it crosses, groups the pieces per room, and adds them
     * to each room with tolerance 0.0. A room that breaks into more than one piece is replaced by
     * the pieces under the same parent. A room kept whole is changed in place. Every resulting
     * room is passed to toClean. It returns true when any room received a boundary.
     * commitPickPoints calls it inside a write lock and an Undo.begin/end pair.
     */
    public static boolean addBoundaries(
        MerlinData md,
        boolean subdivideExistingEdges,
        Collection<? extends LineSeg> boundaries,
        Consumer<? super EgressRoom> toClean)
    {
        List<RoomToolUtil.Projection> projections = new ArrayList<>();
        for(LineSeg boundary : boundaries) {
            List<RoomToolUtil.Projection> boundaryProj = new ArrayList<>();
            RoomToolUtil.project(md, boundary.p1, boundary.p2, boundaryProj);

            // When existing edges must not be subdivided and the segment lands in exactly one
            // room, it is skipped if both of its ends lie on one common edge of that room.
            // Segments that project into zero rooms, or into several, are always kept.
            if(!subdivideExistingEdges && boundaryProj.size() == 1) {
                RoomToolUtil.Projection newBoundary = boundaryProj.get(0);
                Model model = newBoundary.room.getModel();
                List<Edge> edges1 = findNearEdges(model, newBoundary.seg.p1);
                List<Edge> edges2 = findNearEdges(model, newBoundary.seg.p2);
                if(!edges1.isEmpty() && !edges2.isEmpty() &&
                   edges1.stream().anyMatch(e1 -> edges2.contains(e1))) {
                    continue;
                }
            }

            projections.addAll(boundaryProj);
        }
        boolean modified = false;
        Map<EgressRoom,List<LineSeg>> projMap = RoomToolUtil.convertToMap(projections);

        Set<EgressRoom>             toDelete = new HashSet<>();

        for(Map.Entry<EgressRoom,List<LineSeg>> entry : projMap.entrySet()) {
            EgressRoom geom = entry.getKey();
            // The restore entry is recorded before addBoundary changes the room, so undo can bring
            // back its earlier shape.
            Undo.insertUndoEntry_restore(md, geom);
            List<EgressRoom> splitGeom = geom.addBoundary(entry.getValue(), 0.0);

            if(splitGeom.size() > 1) {
                Composite<?> parent =
                    (Composite<?>)md.hierarchy.getParent(geom);
                toDelete.add(geom);
                // Records the new pieces so undo removes them from the parent again; they get
                // names and properties before being added.
                Undo.insertUndoEntry_delete(md, parent, splitGeom);
                RoomUtil.assignSeparatedProps(splitGeom, md.roomNameGen);
                parent.addAll(splitGeom);
                splitGeom.forEach(toClean);
            } else {
                toClean.accept(geom);
            }

            // Set for every room that received a projection, even when addBoundary leaves it as
            // one piece.
            modified = true;
        }

        // Originals of split rooms are deleted only after the loop, so the map iteration never
        // sees a room removed; the set is empty when nothing split.
        Delete.headlessDelete(md, toDelete, false);

        return modified;
    }


    /***************************************************************************
                                 private cancelPickPoints()
    ***************************************************************************/
    private void cancelPickPoints()
    {
        resetIsects();

        updateGraphics();
    }


    /***************************************************************************
                                 private resetIsects()
    ***************************************************************************/
    private void resetIsects()
    {
        d_p1Isects = null;
        d_p0Isects = null;
    }


    /***************************************************************************
                                  private updateGraphics()
    ***************************************************************************/
    private void updateGraphics()
    {
        // The line is added only when both points exist; otherwise the actor is finalized empty.
        d_actor.resetData();

        if(d_p0Isects != null && d_p1Isects != null) {
            d_actor.addLine(
                d_p0Isects.iterator().next().isectPoint,
                d_p1Isects.iterator().next().isectPoint
            );
        }

        d_actor.finalizeData();

        if(d_p0Isects == null || d_p1Isects == null) {
            // With fewer than two points, the label is cleared instead of showing a stale length.
            d_textDisplay.setTextSource(new EmptyTextSrc());
        } else {
            Unit lengthUnit = getModelView().getLengthUnits()[1];

            Point3d p0 = d_p0Isects.iterator().next().isectPoint;
            Point3d p1 = d_p1Isects.iterator().next().isectPoint;
            // The label sits at the segment's midpoint and shows its length in the view's chosen
            // length unit.
            d_textDisplay.setTextSource(
                IDimensionLabelSrc.getLabelTextSrc(
                    List.of(Util3D.getMidpointAndDist(p0, p1)),
                    lengthUnit,
                    Color.GREEN
                )
            );
        }
    }


    /***************************************************************************
                                    protected Func
    ***************************************************************************/
    protected static class Func extends AToolFunction<ThinWallTool>
    {
        /***********************************************************************
        |META|
                                     Interface: IAToolFunction
        ***********************************************************************/
        @Override
        public ISnapConstraint getSnapConstraint(ThinWallTool tool)
        {
            // Snaps are accepted only on EgressRoom objects, and only for hits whose search type
            // comes from a face.
            return new RoomSnapConstraint(
                tool.d_data,
                null,
                i -> i.obj instanceof EgressRoom && i.searchType.fromFace
            );
        }


        /***********************************************************************
        |META|
                                     Interface: IAToolFunction
        ***********************************************************************/
        @Override
        public Cursor getCursor(ThinWallTool tool)
        {
            return null;
        }


        /***********************************************************************
        |META|
                                     Interface: IAToolFunction
        ***********************************************************************/
        @Override
        public void mouseDragged(ThinWallTool tool, MouseEvent e)
        {
        }


        /***********************************************************************
        |META|
                                     Interface: IAToolFunction
        ***********************************************************************/
        @Override
        public void mousePressed(ThinWallTool tool, MouseEvent e)
        {
        }


        /***********************************************************************
                                     private updateIsects()
        ***********************************************************************/
        private void updateIsects(ThinWallTool tool)
        {
            // Final snaps of the current pointer pick. When nothing snapped, both fields stay as
            // they were. The first successful call fills the first point; later calls overwrite
            // the second.
            Collection<IsectInfo> snaps = tool.getP1().getFinalSnaps();
            if(snaps.isEmpty()) {
                return;
            }

            if(tool.d_p0Isects == null) {
                tool.d_p0Isects = snaps;
            } else {
                tool.d_p1Isects = snaps;
            }
        }


        /***********************************************************************
        |META|
                                     Interface: IAToolFunction
        ***********************************************************************/
        @Override
        public void mouseMoved(ThinWallTool tool, MouseEvent e)
        {
            // Before the first pick, moving only refreshes the empty preview. Afterwards, each
            // move replaces the second point, so the line follows the pointer.
            if(tool.d_p0Isects != null) {
                updateIsects(tool);
            }

            tool.updateGraphics();
            tool.repaintSurface();
        }


        /***********************************************************************
        |META|
                                     Interface: IAToolFunction
        ***********************************************************************/
        @Override
        public void mouseReleased(ThinWallTool tool, MouseEvent e)
        {
            // A release after any drag past the tolerance is taken as navigation, not as a pick.
            if(tool.dragAboveTolerance(0)) {
                return;
            }

            if(e.getButton() != MouseEvent.BUTTON1) {
                // Any button other than the first cancels the picking.
                tool.cancelPickPoints();
                return;
            }

            // Trace: click at A sets the first point, move to B sets the second, click at B sets
            // it again and commits. If that last click snaps nothing, the second point from the
            // last move is used. If no move ever snapped, nothing is committed.
            updateIsects(tool);

            if(tool.d_p1Isects != null) {
                tool.commitPickPoints(e);
                tool.finish();
            }

            // Called after a commit too, when the fields are already reset, so the preview and
            // label disappear.
            tool.updateGraphics();
            tool.repaintSurface();
        }


        /***********************************************************************
        |META|
                                     Interface: IAToolFunction
        ***********************************************************************/
        @Override
        public String getStatusMessage(ThinWallTool tool)
        {
            // With no current snap, the base message is shown.
            if(!tool.getP1().isSnapped()) {
                return super.getStatusMessage(tool);
            }

            Collection<IsectInfo> isects = tool.getP1().snaps;

            // Shows "Point 1" before the first pick and "Point 2" after it, followed by the
            // snapped coordinates.
            int ptNum = (tool.d_p0Isects == null) ? 1 : 2;
            if(!isects.isEmpty()) {
                return String.format(Intl.intl("Point %1$d: %2$s"), ptNum,
                    tool.toString(isects.iterator().next().isectPoint));

            } else {
                return "";

            }
        }
    }
}
