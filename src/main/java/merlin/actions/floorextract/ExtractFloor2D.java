package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.GeomUtil;
import merlin.geom.ModelConstrictor;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

/**
 * Extracts 2D floors by projecting the geometry to the pick height and then tracing out the loops to form a model.
 *
 */
public class ExtractFloor2D extends AMerlinOp {
    private final TaskProgress d_progress = new TaskProgress();
    private Point3d d_pickLoc = null;
    private boolean d_searchHidden = false;
    private double d_closeGapSize = Util.inchesToMeters(1.); // how much to autoclose gaps

    public ExtractFloor2D(Point3d pickLoc, double closeGapSize) {
        this.d_pickLoc = pickLoc;
        this.d_closeGapSize = closeGapSize;
    }

    public TaskProgress getProgress() {
        return this.d_progress;
    }

    protected void checkCancelled() {
        this.d_progress.check();
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // Without a pick point there is no face to find, so the op does nothing.
        if (this.d_pickLoc == null) {
            return; // nothing? box select?
        }
        this.d_progress.reset();
        Optional<Nullable<EgressRoom>> optRoom = this.execLongReadTaskNoThrowOpt(app.getMainFrame(),
                md,
                Intl.intl("Extracting Room"),
                d_progress,
                () -> {
                    return this.extractRoom(md);
                });
        // Empty means the task failed or was cancelled; a null value means no closed face was
        // found.
        if (optRoom.isEmpty() || optRoom.get().val == null) {
            // failed to extract
            return;
        }

        // continue w/ write lock

        EgressRoom room = optRoom.get().val;

        try (final MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Extract Room"));

            final EgressRoom nr = room;

            room.setColor(theUtil.newRandomColor());
            // Advances the name generator so the next room gets a new name after this one used the
            // current name.
            md.roomNameGen.nextName();

            List<EgressRoom> toClean = new ArrayList<>();
            toClean.add(nr);

            final List<EgressRoom> toSelect = new ArrayList<>();
            // Collects only pieces split from the new room, so the selection follows its fragments
            // after subtraction.
            BiConsumer<EgressRoom, EgressRoom> selectFunc = (parentRoom, childRoom) -> {
                if (parentRoom.equals(nr)) {
                    toSelect.add(childRoom);
                }
            };

            NewCompUtil.addEgressComp(md, false, new IEgressComp[] { nr });

            SubtractAction.subtract(app, md, 0, toClean::add, selectFunc, new EgressRoom[] { nr });

            Undo.insertUndoEntry_restoreSelection(md);

            // set selection to all the resulting subroom pieces
            if (nr.getDomain() == md) {
                // not subtracted
                md.selection.set(room);
            } else {
                md.selection.set(toSelect);
            }

            EgressRoom.cleanup(md, toClean);

            Undo.end(md);
        }
    }

    private EgressRoom extractRoom(MerlinData md) {
        Face extractedFace = extract(md);
        if (extractedFace == null) {
            return null;
        }

        Model model = new Model();

        // Group 0 tags every edge of the extracted face, which isBoundaryEdge reads before the
        // groups are overwritten with 1 or 0.
        model.addFace(extractedFace, new int[] { 0 });

        final int[] boundGroup = new int[] { 1 };
        final int[] nonBoundGroup = new int[] { 0 };

        for (Edge edge : model.getEdges()) {
            // After this, group 1 means boundary, which closeGaps and the classifier rely on.
            edge.groups = isBoundaryEdge(edge) ? boundGroup : nonBoundGroup;
        }

        for (Vertex vert : model.getVerts()) {
            vert.groups = nonBoundGroup;
        }

        EgressRoom room = new EgressRoom(md.roomNameGen.getCurrentName(), model);

        return room;
    }

    private static boolean isBoundaryEdge(Edge edge) {
        // if it's part of group 0 and in at least one face OR it isn't part of group 0 BUT it's only in one face, then it's a boundary edge
        return edge.partOfGroup(0) && !edge.faces.isEmpty() || (!edge.partOfGroup(0) && edge.faces.size() == 1);
    }

    /**
     * Closes gaps no wider than d_closeGapSize between group 1 edges, then returns the face
     * holding the pick point, or null.
     */
    private Face closeGaps(Model model) {
        // close gaps between the boundary edges (group 1)
        model = CloseGapsAction.closeGaps(this.d_progress.validateOnly(), //
                model, //
                this.d_closeGapSize, //
                new ModelConstrictor.IEdgeClassifier() {
                    @Override
                    public boolean isBoundary(Edge edge) {
                        return edge.partOfGroup(1);
                    }

                    @Override
                    public boolean isInternal(Edge edge) {
                        return false; // none
                    }

                    @Override
                    public boolean canSplit(Edge edge) {
                        // we can split any edge
                        return true;
                    }

                    @Override
                    public boolean isSplitTarget(Edge edge) {
                        return this.isBoundary(edge);
                    }
                });

        // The model may be replaced by the gap-closing call, so the face is looked up on the
        // returned model.
        return model.findFace(this.d_pickLoc);
    }

    private Face extract(MerlinData md) {
        // compute the bounding box around all imported geometry.
        // although we're only concerned with a smaller subset of this (for the floor
        // area), taller objects nearby could still affect us due to parallax.
        AABox globalBB = new AABox();
        for (ImportedGeom geom : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
            checkCancelled();
            if (geom.getGeom().getNumPrims(IGeom.PRIM_FACE | IGeom.PRIM_CURVE) > 0 && (this.d_searchHidden || md.isVisible(geom))) { // only
                // include
                // stuff
                // with
                // faces or lines
                globalBB.add(geom.getBounds());
            }
        }

        // start off w/ a single edge that crosses the mouse location
        final int outerid = 0;
        Model model = ExtractFloor2DSel.getStartModel(globalBB, this.d_pickLoc.z, outerid);
        if (model == null) {
            return null;
        }
        Face testFace = model.findFace(this.d_pickLoc);
        if (testFace == null) {
            return null;
        }

        // tighten up the bounding box to make searches more efficient
        AABox faceBounds = testFace.getBounds();
        // Only the XY extent shrinks to the first face found; the Z range stays that of all faced
        // imported geometry, so tall objects that project into the face are still found by later
        // searches.
        globalBB = new AABox(//
                faceBounds.getMinX(), faceBounds.getMinY(), globalBB.getMinZ(), // bottom
                faceBounds.getMaxX(), faceBounds.getMaxY(), globalBB.getMaxZ());

        // construct the xform matrix for projecting to the pick height
        Matrix4d projectionXform = new Matrix4d(//
                1, 0, 0, 0, //
                0, 1, 0, 0, //
                0, 0, 0, this.d_pickLoc.z, //
                0, 0, 0, 1);

        final int groupid = 1;

        Set<ImportedGeom> closedGeoms = new IdentityHashSet<>();

        // Search square grows linearly in steps of 1/maxit; at iteration 100 its half-width equals
        // the larger of the box width and depth, so it always covers the whole tightened box by
        // the last pass.
        int maxit = 100;
        // grow the search box around the pick location each iteration
        for (int it = 1; it <= maxit; it++) {
            Collection<ImportedGeom> searchSet = getSearchSet(md, globalBB, it, maxit, closedGeoms);

            Collection<ImportedGeom> sortedGeoms = sortGeoms(md, searchSet);

            geomloop: for (Iterator<ImportedGeom> lineIt = sortedGeoms.iterator(); lineIt.hasNext();) {
                checkCancelled();

                ImportedGeom startGeom = lineIt.next();

                // Shared with completeFace and getSearchSet, so each geometry is projected into
                // the model at most once across all iterations.
                if (!closedGeoms.add(startGeom)) {
                    // wasn't added to the set - already processed
                    continue geomloop;
                }

                List<LineSeg> projCurves = getProjCurves(md, startGeom, projectionXform);

                // add all the projected lines that we found!
                for (Iterator<LineSeg> ls = projCurves.iterator(); ls.hasNext();) {
                    LineSeg line = ls.next();
                    GeomUtil.addCurveToModel(line, model, groupid, 0);
                }

                // test if a face was completed!
                Face face = model.findFace(this.d_pickLoc);
                // The pick point is still in the face bounded by the start edges (group outerid)
                // until added curves enclose it; any other face means a loop closed around the
                // pick.
                if (!isOuterFace(face, outerid)) {
                    // face closed!
                    return completeFace(md, model, face, groupid, outerid, projectionXform, globalBB, closedGeoms);
                }

                // remove faces that might have been created
                if (model.getFaces().size() > 1) {
                    // there was another face somewhere.
                    // find the correct face that we'd like to have
                    for (Iterator<Face> faceIt = new ArrayList<>(model.getFaces()).iterator(); faceIt.hasNext();) {
                        Face otherFace = faceIt.next();
                        if (otherFace != face) {
                            model.deleteFace(otherFace, true, true);
                        }
                    }
                }
            }
        } // for( it=1..maxit

        // back-stop case: nothing found.
        // try closing gaps and checking the model
        return closeGaps(model);
    }

    /**
     * Returns true to skip geometry flagged as ignored, or geometry not at least partly inside the
     * clipping region of some visible floor. With no visible floors every geometry is filtered.
     */
    public static boolean isFiltered(MerlinData md, ImportedGeom geom) {
        if (geom.isIgnoredInModelGeneration()) {
            return true;
        }
        // ENFORCEMENT:
        //
        // we skip this object unless it is at least partly contained by
        // the clipping region of a visible floor. this isn't as
        // strict as being entirely _within_ the floor, because we want
        // to use stationary/wall items when they stick out through the floor.

        AABox bounds = null;
        for (Iterator<Floor> flIt = md.floors.getMembers(Floor.class).iterator(); flIt.hasNext();) {
            Floor floor = flIt.next();
            if (!floor.isVisible()) {
                continue;
            }
            ConvexHull ch = md.floors.getClippingRegion(floor);
            if (bounds == null) {
                // enlarge a bit to account for epsilon probs
                bounds = geom.getBounds().scale(1.000001);
            }
            if (ch.containsAtLeastPart(bounds)) {
                // allow it!
                return false;
            }
        }
        // no floors found containing this guy
        return true;
    }

    public static Collection<ImportedGeom> findSceneGeom(final MerlinData md, ITest<AABox> test, //
            boolean searchHidden) {
        Predicate<ImportedGeom> filter = new Predicate<ImportedGeom>() {
            @Override
            public boolean test(ImportedGeom o) {
                return !ExtractFloor2D.isFiltered(md, o);
            }
        };

        // coll of geoms
        CollResult<IDisplayableGeomSrc, ImportedGeom> result = new CollResult<>(ImportedGeom.class,
                filter);

        md.geomLocation.getLocator().find(test, //
                result, //
                searchHidden ? 1 : 0);

        return new ArrayList<>(result.coll);
    }

    /**
     * The face is outer while its outer loop starts with a group outerid edge; an empty loop also
     * counts as not outer.
     */
    private static boolean isOuterFace(Face face, int outerid) {
        // also check that it has a number of edges that's > 0.
        // this is OK! happens w/ recursive loops; the first time around (trivial
        // case) only one edge is counted, and so find(P) will not know where to put
        // the sample point.

        FaceLoop outerLoop = face.outerLoop();
        return !outerLoop.edges.isEmpty() && outerLoop.edges.get(0).edge.partOfGroup(outerid);
    }

    private static void setZExtents(AABox bb, double minz, double maxz) {
        Point3d min = bb.getMin();
        Point3d max = bb.getMax();
        min.z = minz;
        max.z = maxz;
        bb.set(min, max);
    }

    /**
     * Once a loop closes around the pick, adds every unprocessed geometry within the face's XY
     * bounds over the full Z range, so inner obstacles cut holes or split the face before gap
     * closing.
     */
    private Face completeFace(MerlinData md, Model model, Face inputFace, int testID, int globalFaceID, //
            Matrix4d projXform, AABox globalBB, Set<ImportedGeom> closedGeoms) {
        // find all the objects within the inputFace

        // EXPAND FACE Z EXTENT
        //
        // the bb needs to encompass the z values of what we're looking for

        AABox bb = new AABox(inputFace.getBounds());
        // The face lies flat at the pick height, so its box has no Z depth; widening Z catches
        // geometry above or below that projects into it.
        setZExtents(bb, globalBB.getMinZ(), globalBB.getMaxZ());

        ITest<AABox> test = (ITest) new AABoxTest(bb, 1e-06);

        Collection<ImportedGeom> igeoms = findSceneGeom(md, test, this.d_searchHidden);

        for (ImportedGeom geom : igeoms) {
            if (closedGeoms.contains(geom)) {
                continue;
            }
            for (LineSeg ls : getProjCurves(md, geom, projXform)) {
                GeomUtil.addCurveToModel(ls, model, testID, 0);
            }

            // the face might now be acceptable
            if (model.getFaces().size() > 1) {
                // there was another face somewhere.
                // find the correct face that we'd like to have
                Face face = model.findFace(this.d_pickLoc);
                for (Iterator<Face> faceIt = new ArrayList<>(model.getFaces()).iterator(); faceIt.hasNext();) {
                    Face otherFace = faceIt.next();
                    if (otherFace != face) {
                        model.deleteFace(otherFace, true, true);
                    }
                }
            }
        }

        return closeGaps(model);
    }

    private static List<LineSeg> getProjCurves(MerlinData md, ImportedGeom geom, Matrix4d projectionXform) {
        // grab the line segments
        Collection<LineSeg> curves = getCurves(md, geom);

        // project all the lines
        List<LineSeg> projCurves = new ArrayList<>(
                curves.size());

        TransformInfo ti = new TransformInfo(projectionXform);
        for (Iterator<LineSeg> it2 = curves.iterator(); it2.hasNext();) {
            LineSeg curve = it2.next();
            LineSeg projCurve = (LineSeg) curve.transform(ti, 0);
            projCurves.add(projCurve);
        }
        return projCurves;
    }

    private Collection<ImportedGeom> getSearchSet(MerlinData md, AABox globalBB, int iteration, int maxIterations,
            Set<ImportedGeom> closed) {
        ITest<AABox> test;
        // Fraction of the full box size for this iteration, e.g. iteration 10 of 100 gives 0.1.
        double mult = (1. * iteration) / (maxIterations);
        double dx = globalBB.getWidth() * mult;
        double dy = globalBB.getDepth() * mult;
        double dist = Math.max(dx, dy);
        AABox searchBox = new AABox(//
                this.d_pickLoc.x - dist, this.d_pickLoc.y - dist, globalBB.getMinZ(), //
                this.d_pickLoc.x + dist, this.d_pickLoc.y + dist, globalBB.getMaxZ());

        test = (ITest) new AABoxTest(searchBox, 1e-06);

        // find unprocessed, unfiltered objects within the search box
        final List<ImportedGeom> geoms = new ArrayList<>();

        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                // Already processed and floor-filtered geometry is dropped here so each pass
                // yields only new candidates.
                if (obj instanceof ImportedGeom //
                        && !closed.contains(obj) //
                        && !ExtractFloor2D.isFiltered(md, (ImportedGeom) obj)) {
                    geoms.add((ImportedGeom) obj);
                }
            }
        };

        md.geomLocation.getLocator().find(test, result, this.d_searchHidden ? 1 : 0);

        if (geoms.isEmpty()) {
            return Collections.emptyList();
        } else {
            return geoms;
        }
    }

    private static Collection<LineSeg> getCurves(final MerlinData md, ImportedGeom obj) {
        IGeom geom = obj.getGeom().flatten().getLocalGeom();

        return thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs( //
                md.simParams.get(SimParams.EDGE_ERROR), //
                geom);
    }

    /**
     * Geometries are keyed by squared distance to the vertical pick line; two at exactly the same
     * distance share a key and only the later one is kept. Geometry with no curves, or none close
     * to the line, is dropped.
     */
    private Collection<ImportedGeom> sortGeoms(final MerlinData md, Collection<ImportedGeom> geoms) {
        // OPTIMIZATION:
        //
        // we process the geometry in [approximate] order of distance to
        // the vertical line through the pick location. this way from the very
        // start, there is a sort of propagation effect - we'll have a front opened
        // w/ the first edge(s), and those edges will pick up the nearest adjacent
        // geoms. those geoms will then get processed. etc etc.

        TreeMap<Double, ImportedGeom> map = new TreeMap<>();

        Point3d linep = this.d_pickLoc;
        Vector3d linedir = new Vector3d(0, 0, 1);

        Point3d closestOnLine1 = new Point3d();
        Point3d closestOnLine2 = new Point3d();

        for (Iterator<ImportedGeom> it = geoms.iterator(); it.hasNext();) {
            ImportedGeom obj = it.next();

            double closestDist = Double.MAX_VALUE;
            for (Iterator<LineSeg> it2 = getCurves(md, obj).iterator(); it2.hasNext();) {
                checkCancelled();

                LineSeg curve = it2.next();
                if (Inter3D.lineLineSegProximity( //
                        closestOnLine1, closestOnLine2, //
                        linep, linedir, //
                        curve.evaluate(0), curve.evaluate(1))) {
                    double dist = closestOnLine1.distanceSquared(closestOnLine2);
                    if (dist < closestDist) {
                        closestDist = dist;
                    }
                }
            }
            if (closestDist != Double.MAX_VALUE) {
                // there was an actual line
                map.put(closestDist, obj);
            }
        }

        return map.values();
    }

}
