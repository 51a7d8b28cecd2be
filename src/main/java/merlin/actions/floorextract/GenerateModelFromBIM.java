package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.OccGenerator;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorUtil;
import merlin.builders.NewCompUtil;
import merlin.builders.RampBuilder;
import merlin.builders.StairBuilder;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.gui.MerlinUDF;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Generates rooms, stairs, doors and occupants from imported geometry (the selected geometry, or all
 * of it) by its import type (set from the BIM type of the objects of an IFC file, or in the
 * property panel), following the options of the model ({@link GenerateModelFromBIMProps}, asked
 * for first):
 * <ul>
 * <li>each floor gives the rooms of its walkable faces: faces sloped less than the maximum slope
 * (of a solid, only its tops when asked). As {@link ExtractFloor2D} does at a pick, the lines of
 * their outline and of the geometry standing on them up to head height are projected onto their
 * plane and the gaps in them closed; every region of the faces so made becomes a room (unless it
 * lies in a solid, when asked), cut where narrower than the minimum width; small rooms are left
 * out when asked;</li>
 * <li>each stair or ramp joins the rooms at its foot and its head, if its treads rise no more than
 * the maximum riser, with gaps between them no larger than the maximum tread gap;</li>
 * <li>each door joins the rooms on its two sides, or leads out;</li>
 * <li>each space with an occupancy gets its occupants in the rooms under it, with the profiles its
 * building names when asked.</li>
 * </ul>
 */
public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver {
    /**
     * Both instances are built at class load, so their constructors register observers then.
     */
    public static final UIHook UI_HOOK_GLOBAL = new UIHook(new GenerateModelFromBIM(false),
            Intl.intl("Generate Model from BIM...,-,Generates rooms, stairs and doors from all imported BIM geometry."));
    public static final UIHook UI_HOOK_CONTEXT = new UIHook(new GenerateModelFromBIM(true),
            Intl.intl("Generate Model from BIM...,-,Generates rooms, stairs and doors from the selected BIM geometry."));

    /** Height above a floor within which geometry lies on it rather than over it. */
    private static final double ON_FLOOR = 1e-3;

    /** The lines of the projected geometry (group 1) bound the regions; any edge may be split. */
    private static final ModelConstrictor.IEdgeClassifier LINES = new ModelConstrictor.IEdgeClassifier() {
        // Projected lines are added in group 1; the start rectangle is group 0, so its border is
        // not a boundary.
        @Override public boolean isBoundary(Edge edge) { return edge.partOfGroup(1); }
        @Override public boolean isInternal(Edge edge) { return false; }
        @Override public boolean canSplit(Edge edge) { return true; }
        @Override public boolean isSplitTarget(Edge edge) { return isBoundary(edge); }
    };

    /** Whether the action works on the selected geometry rather than all of it. */
    private final boolean d_selected;

    public GenerateModelFromBIM(boolean selected) {
        d_selected = selected;
        // The context action follows the selection and the global one follows the model's events.
        // With no model open at construction, the global one observes nothing.
        if (selected) {
            SelectionObserver.add(this, ImportedGeom.class);
        } else {
            MerlinData md = MerlinApp.getAppData();
            if (md != null) {
                md.getEvents().addObserver(this);
            }
        }
        // Sets the enabled state before any event arrives.
        update(null);
    }

    private Collection<ImportedGeom> getGeoms(MerlinData md) {
        return d_selected ? md.selection.flatten(ImportedGeom.class, g -> !g.isIgnoredInModelGeneration())
                : md.sceneGeom.flatten(ImportedGeom.class, g -> !g.isIgnoredInModelGeneration());
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // Enabled only when some geometry is not ignored in model generation.
        setEnabled(md != null && !getGeoms(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        GenerateModelFromBIMProps props = md.actionProperties.getActionProps(GenerateModelFromBIMProps.KEY);
        // Edits go to a clone, so a cancelled dialog leaves the stored options untouched.
        props = askOptions(app, props != null ? (GenerateModelFromBIMProps) props.clone() : new GenerateModelFromBIMProps());
        if (props == null) {
            return;
        }
        List<String> warnings = new ArrayList<>();
        List<IEgressComp> made;
        int occs;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Generate Model from BIM"));
            // The options are stored inside the undo step, so undoing also restores the previous
            // ones.
            md.actionProperties.opSetActionProps(md, GenerateModelFromBIMProps.KEY, props);
            // generate returns only components, so the occupants made are counted as the change in
            // the agent count.
            int agents0 = md.agents.getDeepMembers(EgressAgent.class).size();
            made = generate(md, getGeoms(md), props, new TaskProgress(), warnings);
            occs = md.agents.getDeepMembers(EgressAgent.class).size() - agents0;
            Undo.end(md);
        }
        String msg = made.isEmpty() && occs == 0 ? Intl.intl("Nothing was generated.")
                : String.format(Intl.intl("Generated %d rooms, %d stairs and ramps, %d doors and %d occupants."),
                        made.stream().filter(c -> c instanceof EgressRoom).count(),
                        made.stream().filter(c -> c instanceof EgressCorridor).count(),
                        made.stream().filter(c -> c instanceof EgressDoor).count(), occs);
        for (String w : warnings) {
            msg += "\n" + w;
        }
        JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Generate Model from BIM"),
                warnings.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    /** Shows the options; @return them as edited, or null when cancelled */
    private static GenerateModelFromBIMProps askOptions(MerlinApp app, GenerateModelFromBIMProps props) {
        Map<Prop<UnitDouble>, MerlinUDF> values = new LinkedHashMap<>();
        Map<Prop<Boolean>, guiCheckBox> flags = new LinkedHashMap<>();
        guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Generate Model from BIM"), guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        Object[][] rows = {
                { GenerateModelFromBIMProps.MAX_SLOPE, 7, Intl.intl("Maximum floor slope:") },
                { GenerateModelFromBIMProps.SLOPE_INCLUSIVE, Intl.intl("Floors may have the maximum slope") },
                { GenerateModelFromBIMProps.EXTRACT_ONLY_TOPS_OF_SOLIDS, Intl.intl("Only the tops of solids are floors") },
                { GenerateModelFromBIMProps.HEAD_HEIGHT, 0, Intl.intl("Head height:") },
                { GenerateModelFromBIMProps.MIN_COMP_WIDTH, 0, Intl.intl("Minimum room width:") },
                { GenerateModelFromBIMProps.CLOSE_GAPS, Intl.intl("Close gaps in the geometry") },
                { GenerateModelFromBIMProps.CLOSE_GAP_TOLERANCE, 6, Intl.intl("Gaps up to:") },
                { GenerateModelFromBIMProps.NAME_FROM_IMPORTED_GEOM, Intl.intl("Name rooms after the geometry") },
                { GenerateModelFromBIMProps.DEL_SMALL_ROOMS, Intl.intl("Leave out small rooms") },
                { GenerateModelFromBIMProps.MIN_ROOM_AREA, 4, Intl.intl("Minimum room area:") },
                { GenerateModelFromBIMProps.DEL_ROOMS_IN_SOLIDS, Intl.intl("Leave out rooms inside solids") },
                { GenerateModelFromBIMProps.EXTRACT_STAIRS, Intl.intl("Generate stairs and ramps") },
                { GenerateModelFromBIMProps.MAX_STAIR_RISER, 6, Intl.intl("Maximum riser:") },
                { GenerateModelFromBIMProps.MAX_STAIR_TREAD_GAP, 6, Intl.intl("Maximum gap between treads:") },
                { GenerateModelFromBIMProps.EXTRACT_DOORS, Intl.intl("Generate doors") },
                { GenerateModelFromBIMProps.GENERATE_OCCUPANTS, Intl.intl("Generate the occupants of spaces") },
                { GenerateModelFromBIMProps.GENERATE_PROFILES, Intl.intl("Generate the profiles buildings name") } };
        for (Object[] row : rows) {
            // Rows of three are numeric fields: the property, an Integer given to the MerlinUDF
            // constructor, and a label. Rows of two are check boxes: the property and a label.
            if (row.length == 3) {
                @SuppressWarnings("unchecked")
                Prop<UnitDouble> prop = (Prop<UnitDouble>) row[0];
                MerlinUDF fld = new MerlinUDF((Integer) row[1]);
                fld.setValue(props.get(prop));
                values.put(prop, fld);
                gb.addRow(row[2], fld);
            } else {
                @SuppressWarnings("unchecked")
                Prop<Boolean> prop = (Prop<Boolean>) row[0];
                guiCheckBox cb = new guiCheckBox((String) row[1], props.get(prop));
                flags.put(prop, cb);
                gb.addRow(cb, 0);
            }
        }
        // SEARCH_OPTIONS is a bit mask: 1 is hidden geometry, 2 is filtered geometry; 3 is both.
        int opts = props.get(GenerateModelFromBIMProps.SEARCH_OPTIONS);
        guiCheckBox hidden = new guiCheckBox(Intl.intl("Use hidden geometry"), (opts & 1) != 0);
        guiCheckBox filtered = new guiCheckBox(Intl.intl("Use filtered geometry"), (opts & 2) != 0);
        gb.addRow(hidden, 0);
        gb.addRow(filtered, 0);
        gb.finalizeRows();
        if (dlg.doModal() != guiDialog.OK) {
            return null;
        }
        // The values are written back only after OK.
        values.forEach((prop, fld) -> props.set(prop, (UnitDouble) fld.getValue()));
        flags.forEach((prop, cb) -> props.set(prop, cb.isSelected()));
        props.set(GenerateModelFromBIMProps.SEARCH_OPTIONS, (hidden.isSelected() ? 1 : 0) | (filtered.isSelected() ? 2 : 0));
        return props;
    }

    /**
     * Generates the model from the geometry; called with the model locked for writing, inside an
     * undo step. Occupants are added to the model's occupants.
     *
     * @param warnings receives what could not be generated
     * @return the rooms, stairs, ramps and doors made, now in the model
     */
    public static List<IEgressComp> generate(MerlinData md, Collection<ImportedGeom> geoms, GenerateModelFromBIMProps props,
            ITaskProgress progress, List<String> warnings) {
        double error = md.simParams.get(SimParams.EDGE_ERROR);
        double riser = len(props, GenerateModelFromBIMProps.MAX_STAIR_RISER);
        double treadGap = len(props, GenerateModelFromBIMProps.MAX_STAIR_TREAD_GAP);
        List<IEgressComp> made = new ArrayList<>();

        // rooms
        List<EgressRoom> rooms = new ArrayList<>();
        for (ImportedGeom g : geoms) {
            if (g.getImportedType() != ImportType.FLOOR) {
                continue;
            }
            for (Model model : floorModels(md, g, props, progress)) {
                EgressRoom room = new EgressRoom(props.get(GenerateModelFromBIMProps.NAME_FROM_IMPORTED_GEOM) ? g.getName()
                        : md.roomNameGen.nextName(), model);
                room.setColor(theUtil.newRandomColor());
                rooms.add(room);
            }
        }
        for (EgressRoom room : rooms) {
            // one at a time: each room's floor is chosen among those of the rooms before it
            NewCompUtil.addEgressComp(md, false, new IEgressComp[] { room });
        }
        made.addAll(rooms);
        // The searches are refreshed after the rooms are added and before stairs and doors look
        // for room walls.
        md.updateSearches();

        // stairs and ramps
        for (ImportedGeom g : geoms) {
            ImportType type = g.getImportedType();
            if (!props.get(GenerateModelFromBIMProps.EXTRACT_STAIRS) || type != ImportType.STAIR && type != ImportType.RAMP) {
                continue;
            }
            CorridorBuilder builder = type == ImportType.STAIR ? new StairBuilder(md, CorridorBuilder.Mode.TWO_POINT, null)
                    : new RampBuilder(md, CorridorBuilder.Mode.TWO_POINT, null);
            EgressCorridor corr = stair(md, g, builder, walkable(g, props, error), riser, treadGap);
            if (corr == null) {
                warnings.add(String.format(Intl.intl("No stair or ramp joins rooms at \"%s\"."), g.getName()));
                continue;
            }
            // A name is taken only once the stair or ramp is built, so failures use up no names.
            corr.setName(type == ImportType.STAIR ? md.stairNameGen.nextName() : md.rampNameGen.nextName());
            NewCompUtil.addEgressComp(md, false, new IEgressComp[] { corr });
            made.add(corr);
        }

        // doors
        for (ImportedGeom g : geoms) {
            if (!props.get(GenerateModelFromBIMProps.EXTRACT_DOORS) || g.getImportedType() != ImportType.DOOR) {
                continue;
            }
            EgressDoor door = door(md, g, error);
            if (door == null) {
                warnings.add(String.format(Intl.intl("No door joins rooms at \"%s\"."), g.getName()));
                continue;
            }
            // findDoor labelled the door with the current name; advancing here makes the next door
            // get a new one.
            md.doorNameGen.nextName();
            NewCompUtil.addEgressComp(md, false, new IEgressComp[] { door });
            made.add(door);
        }
        // Refreshed again so later steps see the stairs and doors.
        md.updateSearches();

        if (props.get(GenerateModelFromBIMProps.GENERATE_OCCUPANTS)) {
            addOccupants(md, geoms, rooms, props);
        }
        if (!made.isEmpty()) {
            // The selection is recorded for undo before it is changed.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(made);
        }
        return made;
    }

    private static double len(GenerateModelFromBIMProps props, Prop<UnitDouble> prop) {
        return props.get(prop).getValue(Geometry.LENGTH_UNIT);
    }

    /** The face loops of the geometry. */
    private static List<Point3d[][]> faces(ImportedGeom g, double error) {
        List<Point3d[][]> faces = new ArrayList<>();
        for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(g.getGeom().flatten().getLocalGeom(), IFace.class)) {
            faces.add(thunderheadeng.geometry.objs.GeomUtil.getFaceLoops(face, error));
        }
        return faces;
    }

    /**
     * The walkable faces of the geometry: sloped less than the maximum slope (or as much, when
     * inclusive); of a solid (every edge shared by two faces), only its tops when asked.
     */
    private static List<Point3d[][]> walkable(ImportedGeom g, GenerateModelFromBIMProps props, double error) {
        List<Point3d[][]> faces = faces(g, error);
        // A Set key is unordered, so a->b and b->a count as one edge.
        Map<Set<Point3d>, Integer> edgeUses = new LinkedHashMap<>();
        for (Point3d[][] loops : faces) {
            for (Point3d[] loop : loops) {
                for (int m = 0; m < loop.length; m++) {
                    Point3d a = loop[m], b = loop[(m + 1) % loop.length];
                    // Set.of rejects equal elements, so zero-length edges must be skipped.
                    if (!a.equals(b)) {
                        edgeUses.merge(Set.of(a, b), 1, Integer::sum);
                    }
                }
            }
        }
        // A solid has every edge used exactly twice. Geometry with no edges is not a solid.
        boolean solid = !edgeUses.isEmpty() && edgeUses.values().stream().allMatch(n -> n == 2);
        boolean topsOnly = solid && props.get(GenerateModelFromBIMProps.EXTRACT_ONLY_TOPS_OF_SOLIDS);
        double maxSlope = props.get(GenerateModelFromBIMProps.MAX_SLOPE).getValue(Geometry.ANGLE_UNIT);
        boolean inclusive = props.get(GenerateModelFromBIMProps.SLOPE_INCLUSIVE);
        List<Point3d[][]> result = new ArrayList<>();
        for (Point3d[][] loops : faces) {
            Vector3d n = thunderheadeng.geometry.objs.GeomUtil.getLoopsNormal(loops);
            // Faces with no normal are skipped. With tops only, faces facing down or sideways (n.z
            // <= 0) are skipped too.
            if (n.lengthSquared() < 1e-12 || topsOnly && n.z <= 0) {
                continue;
            }
            // The slope is the normal's angle from vertical. abs makes a face count the same
            // whichever way it faces, and min(1) keeps acos in range after rounding. For example,
            // n.z = 0.995 gives about 5.7 degrees.
            double slope = Math.acos(Math.min(1, Math.abs(n.z)));
            if (inclusive ? slope <= maxSlope + 1e-9 : slope < maxSlope) {
                result.add(loops);
            }
        }
        return result;
    }

    /** The plane of the face, facing up. */
    private static Plane3d upPlane(Point3d[][] loops) {
        Vector3d n = thunderheadeng.geometry.objs.GeomUtil.getLoopsNormal(loops);
        // Flipped so that every plane faces up, whatever the winding of its loops.
        if (n.z < 0) {
            n.negate();
        }
        return new Plane3d(n, loops[0][0]);
    }

    /** Whether p lies in the loops seen from above (an odd number of their edges cross the ray to +x). */
    private static boolean inPlan(Point3d[][] loops, Point3d p) {
        boolean in = false;
        for (Point3d[] loop : loops) {
            // k trails m by one, so each loop's closing edge is tested too. Hole loops toggle the
            // result back.
            for (int m = 0, k = loop.length - 1; m < loop.length; k = m++) {
                Point3d a = loop[m], b = loop[k];
                // The y test guarantees a.y != b.y, so the division is defined.
                if ((a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y)) {
                    in = !in;
                }
            }
        }
        return in;
    }

    /** Whether geometry of this type stands on floors (and bounds their rooms). */
    private static boolean isObstruction(ImportedGeom g) {
        ImportType type = g.getImportedType();
        // Rooms, buildings and ignored geometry do not bound floors.
        return type != ImportType.IGNORED && type != ImportType.ROOM && type != ImportType.BUILDING;
    }

    /** The models of the rooms of a floor. */
    private static List<Model> floorModels(MerlinData md, ImportedGeom floor, GenerateModelFromBIMProps props, ITaskProgress progress) {
        double error = md.simParams.get(SimParams.EDGE_ERROR);
        double head = len(props, GenerateModelFromBIMProps.HEAD_HEIGHT);
        // the walkable faces in planes of their own
        Map<List<Long>, List<Point3d[][]>> planes = new LinkedHashMap<>();
        for (Point3d[][] loops : walkable(floor, props, error)) {
            Plane3d p = upPlane(loops);
            // Faces share a model when their rounded planes match: the normal to 1e-6 and w to
            // 1e-4. For example, w = 3.00004 and 3.00001 both give 30000. Values on either side of
            // a rounding step fall into separate models.
            planes.computeIfAbsent(List.of(Math.round(p.x * 1e6), Math.round(p.y * 1e6), Math.round(p.z * 1e6), Math.round(p.w * 1e4)),
                    k -> new ArrayList<>()).add(loops);
        }
        List<Model> result = new ArrayList<>();
        for (List<Point3d[][]> faces : planes.values()) {
            progress.check();
            Plane3d plane = upPlane(faces.get(0));
            AABox box = new AABox();
            List<IGeom> polys = new ArrayList<>();
            for (Point3d[][] loops : faces) {
                polys.add(new NGon(loops));
                for (Point3d[] loop : loops) {
                    for (Point3d p : loop) {
                        box.add(p);
                    }
                }
            }
            // project onto the plane the lines of the faces (together, so that an edge two of them share is left out) and of the geometry standing on them
            Model model = ExtractFloor2DSel.getStartModel(box, plane, 0);
            // Keeps x and y and sets z = -(plane.x*x + plane.y*y + plane.w)/plane.z: a vertical
            // drop onto the plane, the same map as ExtractFloor2DSel.onPlane.
            TransformInfo project = new TransformInfo(new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0,
                    -plane.x / plane.z, -plane.y / plane.z, 0, -plane.w / plane.z, 0, 0, 0, 1));
            List<IGeom> lines = new ArrayList<>(List.of(thunderheadeng.geometry.objs.GeomUtil.group(polys)));
            List<List<Point3d[][]>> solids = new ArrayList<>();
            // The search starts ON_FLOOR above the lowest floor point and reaches head height
            // above the highest.
            AABox above = new AABox(box.getMinX(), box.getMinY(), box.getMinZ() + ON_FLOOR, box.getMaxX(), box.getMaxY(), box.getMaxZ() + head);
            for (ImportedGeom g : md.geomLocation.getLocator().find(new AABoxTest(above, 1e-6), ImportedGeom.class,
                    g -> g != floor && isObstruction(g) && !ExtractFloor2D.isFiltered(md, g),
                    props.get(GenerateModelFromBIMProps.SEARCH_OPTIONS))) {
                lines.add(g.getGeom().flatten().getLocalGeom());
                solids.add(faces(g, error));
            }
            for (IGeom geom : lines) {
                for (LineSeg line : thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(error, geom)) {
                    LineSeg proj = (LineSeg) line.transform(project, 0);
                    // Vertical lines project to points and are dropped.
                    if (proj.length() > 1e-9) {
                        GeomUtil.addCurveToModel(proj, model, 1, 0);
                    }
                }
            }
            if (props.get(GenerateModelFromBIMProps.CLOSE_GAPS)) {
                model = CloseGapsAction.closeGaps(progress, model, len(props, GenerateModelFromBIMProps.CLOSE_GAP_TOLERANCE), LINES);
            }
            // every region on the faces, and not in a solid, is a room
            for (Face face : model.getFaces()) {
                Point3d p = inside(face);
                // The ring between the start rectangle and the floor, and any region outside every
                // face in plan, is not a room. Regions in a solid are dropped too when asked.
                if (p == null || faces.stream().noneMatch(loops -> inPlan(loops, p))
                        || props.get(GenerateModelFromBIMProps.DEL_ROOMS_IN_SOLIDS)
                                && solids.stream().anyMatch(s -> s.stream().anyMatch(loops -> inPlan(loops, p)))) {
                    continue;
                }
                result.addAll(roomModels(face, props, progress));
            }
        }
        return result;
    }

    /** A point inside the face: the middle of its largest triangle, or null if it has none. */
    private static Point3d inside(Face face) {
        Triangulation t = face.triangulate(Face.NO_REFINEMENT);
        Point3d best = null;
        double bestArea = 0;
        // tris holds index triples into verts.
        for (int m = 0; m + 2 < t.tris.length; m += 3) {
            Point3d a = t.verts[t.tris[m]], b = t.verts[t.tris[m + 1]], c = t.verts[t.tris[m + 2]];
            double area = thunderheadeng.geometry.objs.GeomUtil.triangleArea(a, b, c);
            if (area > bestArea) {
                bestArea = area;
                // The centroid of a triangle lies inside it, so the point is inside the face.
                best = new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
            }
        }
        return best;
    }

    /**
     * The models of the rooms of a region, all its edges walls: cut where narrower than the minimum
     * width, less the small pieces when asked.
     */
    private static List<Model> roomModels(Face face, GenerateModelFromBIMProps props, ITaskProgress progress) {
        Model model = new Model();
        // The face is group 0 and every edge is a wall, so narrow spots anywhere can be cut.
        model.addFace(face, new int[] { 0 });
        for (Edge edge : model.getEdges()) {
            edge.groups = new int[] { RoomUtil.BOUNDARY_GROUP };
        }
        for (Vertex vert : model.getVerts()) {
            vert.groups = new int[] { 0 };
        }
        // Closing gaps up to the minimum width cuts narrower necks; separate then splits the
        // pieces.
        model = CloseGapsAction.closeGaps(progress, model, len(props, GenerateModelFromBIMProps.MIN_COMP_WIDTH));
        // The area is read in squared length units to match Face.getArea.
        double minArea = props.get(GenerateModelFromBIMProps.MIN_ROOM_AREA).getValue(Geometry.LENGTH_UNIT.pow(2));
        List<Model> result = new ArrayList<>();
        for (Model part : RoomUtil.separate(model)) {
            if (!props.get(GenerateModelFromBIMProps.DEL_SMALL_ROOMS)
                    || part.getFaces().stream().mapToDouble(Face::getArea).sum() >= minArea) {
                result.add(part);
            }
        }
        return result;
    }

    /** The extent of the points along the direction: {min, max}. */
    private static double[] extent(Collection<Point3d> pts, Vector3d dir) {
        double[] r = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        for (Point3d p : pts) {
            // Only x and y count; dir is expected to be a horizontal unit vector.
            double t = p.x * dir.x + p.y * dir.y;
            r[0] = Math.min(r[0], t);
            r[1] = Math.max(r[1], t);
        }
        return r;
    }

    /** The point at t along u and s along w (both horizontal unit vectors) at height z. */
    private static Point3d at(Vector3d u, double t, Vector3d w, double s, double z) {
        return new Point3d(u.x * t + w.x * s, u.y * t + w.y * s, z);
    }

    /** The nearest point of a room's wall within tol of p, or null. */
    private static CorridorUtil.EdgeLoc wallAt(MerlinData md, Point3d p, double tol) {
        Collection<CorridorUtil.EdgeLoc> locs = CorridorUtil.getPotentialEdgeLocs(md, p, tol,
                CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(Geometry.ANGLE_UNIT), 0);
        return locs.isEmpty() ? null : locs.iterator().next();
    }

    /**
     * The stair (ramp) of the walkable faces: from the wall of a room at its foot to the wall of a
     * room at its head; null if there are none, or its treads rise or lie apart more than allowed.
     */
    private static EgressCorridor stair(MerlinData md, ImportedGeom g, CorridorBuilder builder, List<Point3d[][]> treads,
            double maxRiser, double maxGap) {
        if (treads.isEmpty()) {
            return null;
        }
        Function<Point3d[][], Point3d> mid = loops -> {
            Point3d c = new Point3d();
            for (Point3d p : loops[0]) {
                c.add(p);
            }
            c.scale(1.0 / loops[0].length);
            return c;
        };
        // Treads are ordered by the height of their outer loop's mean vertex.
        treads.sort(Comparator.comparingDouble(loops -> mid.apply(loops).z));
        Point3d low = mid.apply(treads.get(0)), high = mid.apply(treads.get(treads.size() - 1));
        // the climbing direction: from the lowest tread to the highest, or up a single sloped face
        Vector3d u = new Vector3d(high.x - low.x, high.y - low.y, 0);
        // A single face climbs against the horizontal part of its upward normal. A ramp rising
        // along +x has a normal toward -x, +z, so u = +x.
        if (treads.size() == 1) {
            Vector3d n = upPlane(treads.get(0)).getNormal();
            u = new Vector3d(-n.x, -n.y, 0);
        }
        // A flat single face, or treads stacked straight up, gives no direction.
        if (u.length() < 1e-9) {
            return null;
        }
        u.normalize();
        Vector3d w = new Vector3d(-u.y, u.x, 0);
        // each tread rises no more than the riser above the last, and starts no further than the gap
        List<Point3d> all = new ArrayList<>();
        double[] last = null;
        // Starting at the geometry's bottom means the first tread is held to the riser too. A
        // single sloped face is exempt from that check.
        double lastZ = g.getBounds().getMinZ();
        for (Point3d[][] tread : treads) {
            List<Point3d> pts = List.of(tread[0]);
            double[] ext = extent(pts, u);
            double z = mid.apply(tread).z;
            // The gap is measured from the furthest point reached so far along u, not from the
            // previous tread alone.
            if (z - lastZ > maxRiser + 1e-9 && treads.size() > 1 || last != null && ext[0] - last[1] > maxGap + 1e-9) {
                return null;
            }
            last = last == null ? ext : new double[] { last[0], Math.max(last[1], ext[1]) };
            lastZ = Math.max(lastZ, z);
            all.addAll(pts);
        }
        double[] along = extent(all, u), across = extent(all, w);
        // Walls are searched within the riser plus the gap of the stair's ends.
        double tol = maxRiser + maxGap;
        // The foot is at the low end, centred across, at the bottom of the geometry; the head is
        // at the high end, at its top.
        CorridorUtil.EdgeLoc foot = wallAt(md, at(u, along[0], w, (across[0] + across[1]) / 2, g.getBounds().getMinZ()), tol);
        CorridorUtil.EdgeLoc head = wallAt(md, at(u, along[1], w, (across[0] + across[1]) / 2, g.getBounds().getMaxZ()), tol);
        if (foot == null || head == null) {
            return null;
        }
        // the first door: the part of the foot's wall across from the stair's sides
        LineSeg e = foot.edge;
        Point3d[] door = new Point3d[2];
        for (int m = 0; m < 2; m++) {
            Point3d side = at(u, along[0], w, across[m], e.getPoint(foot.t).z);
            // The stair's sides are projected onto the foot wall and clamped to 0..1, so both door
            // ends stay on the edge.
            door[m] = e.getPoint(Math.max(0, Math.min(1, Util3D.tOnLineSeg(e.p1, e.p2, side))));
        }
        builder.setPoint(0, door[0], true);
        builder.setPoint(1, door[1], true);
        builder.setPoint(2, head.edge.getPoint(head.t), false);
        return builder.build();
    }

    /** The door of the geometry: across its footprint at its foot, on the walls of the rooms there. */
    private static EgressDoor door(MerlinData md, ImportedGeom g, double error) {
        List<Point3d> pts = new ArrayList<>();
        LineSeg longest = null;
        for (LineSeg line : thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(error, g.getGeom().flatten().getLocalGeom())) {
            pts.add(line.p1);
            pts.add(line.p2);
            // The longest horizontal line gives the door's width direction.
            if (Math.abs(line.p1.z - line.p2.z) < 1e-6 && (longest == null || line.length() > longest.length())) {
                longest = line;
            }
        }
        if (longest == null) {
            return null;
        }
        Vector3d u = Util3D.vector(longest.p1, longest.p2);
        u.normalize();
        Vector3d w = new Vector3d(-u.y, u.x, 0);
        double[] along = extent(pts, u), across = extent(pts, w);
        // The door is searched across the footprint's middle, as deep as the footprint plus
        // ON_FLOOR.
        double z = g.getBounds().getMinZ(), s = (across[0] + across[1]) / 2, depth = across[1] - across[0];
        EgressDoor.SearchResult found = EgressDoor.findDoor(md, at(u, along[0], w, s, z), at(u, along[1], w, s, z),
                md.doorNameGen.getCurrentName(), false, EgressDoor.DEF_MAX_EDGE_ANGLE.getValue(Geometry.ANGLE_UNIT),
                depth + ON_FLOOR, 0);
        return found != null ? found.door : null;
    }

    /**
     * Puts the occupants of each space (its occupancy, or its area per occupant) in the rooms under
     * it, with the profiles its buildings name (made when missing) when asked, else the default.
     */
    private static void addOccupants(MerlinData md, Collection<ImportedGeom> geoms, List<EgressRoom> rooms,
            GenerateModelFromBIMProps props) {
        Map<OccProfile, Double> profiles = new LinkedHashMap<>();
        for (ImportedGeom g : geoms) {
            String names = g.get(ImportedGeom.PROP_BUILDING_OCC_PROFILES_LIST);
            if (!props.get(GenerateModelFromBIMProps.GENERATE_PROFILES) || g.getImportedType() != ImportType.BUILDING || names == null) {
                continue;
            }
            // Names are split on commas or semicolons and trimmed; blanks are skipped. A repeated
            // name maps to the same profile, and every profile gets an equal weight.
            for (String name : names.split("[,;]")) {
                if (name.isBlank()) {
                    continue;
                }
                OccProfile prof = md.profiles.getDeepMembers(OccProfile.class).stream()
                        .filter(p -> name.trim().equals(p.getName())).findFirst().orElse(null);
                if (prof == null) {
                    prof = new OccProfile();
                    prof.setName(name.trim());
                    // The undo entry is inserted before the profile is added.
                    Undo.insertUndoEntry_delete(md, md.profiles, prof);
                    md.profiles.add(prof);
                }
                profiles.put(prof, 1.0);
            }
        }
        if (profiles.isEmpty()) {
            profiles.put(md.profiles.DEFAULT, 1.0);
        }
        // Every occupant gets the first behavior.
        Behavior behavior = md.behaviors.getDeepMembers(Behavior.class).iterator().next();
        double head = len(props, GenerateModelFromBIMProps.HEAD_HEIGHT);
        for (ImportedGeom space : geoms) {
            Integer count = space.get(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER);
            UnitDouble areaPer = space.get(ImportedGeom.PROP_SPACE_AREA_PER_OCCUPANT);
            // Only spaces with an occupancy or an area per occupant get occupants.
            if (space.getImportedType() != ImportType.ROOM || count == null && areaPer == null) {
                continue;
            }
            AABox sb = space.getBounds();
            // Rooms count as under the space when they overlap from head height below its bottom
            // to head height above it.
            AABox under = new AABox(sb.getMinX(), sb.getMinY(), sb.getMinZ() - head, sb.getMaxX(), sb.getMaxY(), sb.getMinZ() + head);
            List<EgressRoom> in = rooms.stream().filter(r -> r.getBounds().intersects(under, 1e-6)).toList();
            OccGenerator gen = new OccGenerator(md, new Random(), OccGenerator.getModels(in), OccGenerator.getMaxDiam(profiles.keySet()),
                    OccGenerator.DEF_SEARCH_TIMEOUT, OccGenerator.DEF_MAX_NUM_TRIES, UrnUtil.newUrn(profiles),
                    UrnUtil.newUrn(Map.of(behavior, 1.0)));
            // An occupancy number wins over the area per occupant. Otherwise the area is divided
            // and rounded: 95 / 9.3 = 10.2 gives 10.
            int num = count != null ? count : (int) Math.round(gen.getTotalArea() / areaPer.getValue(Geometry.LENGTH_UNIT.pow(2)));
            // Nothing is placed when the count rounds to zero or no room is under the space.
            if (num > 0 && !in.isEmpty()) {
                gen.generate(num, 1, 0);
                // Each space's occupants go into a new group.
                OccGenerator.distributeAgents(md, gen.finalizeData(), md.agents.getNewGroupName());
            }
        }
    }
}
