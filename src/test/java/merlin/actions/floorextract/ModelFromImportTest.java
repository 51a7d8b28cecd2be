package merlin.actions.floorextract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.importgeom.Import;
import merlin.actions.importgeom.ImportCAD;
import merlin.actions.importgeom.ImportOptions;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.util.TaskProgress;

/** Models from imported geometry, in the editor behind its licence check (the activation dialog
 * stays up): the room of an imported floor picked at a point; the rooms, stair and doors of
 * geometry typed as an IFC file types it. */
class ModelFromImportTest {
    /**
     * One editor is shared by every test; each import first clears its model with New.
     */
    private static MerlinApp s_app;

    @TempDir
    static File s_dir;

    @BeforeAll
    static void startEditor() throws Exception {
        // The editor is built and shown on the Swing event thread.
        SwingUtilities.invokeAndWait(() -> {
            s_app = new MerlinApp(new String[0]);
            s_app.getMainFrame().setVisible(true);
        });
    }

    /** A new model holding the OBJ text imported. */
    private static MerlinData importObj(String text) throws Exception {
        File f = new File(s_dir, "geom.obj");
        Files.writeString(f.toPath(), text);
        // All tests use the editor's single model, so New.newModel below replaces whatever the
        // last test left.
        MerlinData md = s_app.getData();
        ImportOptions options = new ImportOptions(md);
        options.reset(f);
        SwingUtilities.invokeAndWait(() -> {
            New.newModel(s_app, md);
            Import.open(s_app, md, f.getPath(), new ImportCAD(), options);
        });
        return md;
    }

    /** An OBJ group: the box's six faces, facing out. */
    private static String box(String name, double x0, double y0, double z0, double x1, double y1, double z1) {
        StringBuilder obj = new StringBuilder();
        // Vertices go x fastest, then y, then z. The relative indices -8..-1 below name the eight
        // just written, so boxes can be concatenated in any order.
        for (double z : new double[] { z0, z1 })
            for (double y : new double[] { y0, y1 })
                for (double x : new double[] { x0, x1 })
                    obj.append(String.format("v %s %s %s%n", x, y, z));
        return obj + "g " + name + "\nf -8 -6 -5 -7\nf -4 -3 -1 -2\nf -8 -7 -3 -4\nf -7 -5 -1 -3\nf -5 -6 -2 -1\nf -6 -8 -4 -2\n";
    }

    private static double area(EgressRoom room) {
        return room.getModel().getFaces().stream().mapToDouble(f -> f.getArea()).sum();
    }

    /** The components generated from the imported geometry, once each is typed; no warnings. */
    private static List<IEgressComp> generate(MerlinData md, Consumer<ImportedGeom> type) throws Exception {
        List<IEgressComp> made = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                // Typing and generation form one undo step. The begin and end both sit inside the
                // write lock.
                Undo.begin("Generate");
                md.sceneGeom.getDeepMembers(ImportedGeom.class).forEach(type);
                made.addAll(GenerateModelFromBIM.generate(md, md.sceneGeom.getDeepMembers(ImportedGeom.class),
                        new GenerateModelFromBIMProps(), new TaskProgress(), warnings));
                Undo.end(md);
            }
        });
        // Any warning from generation fails the test.
        assertEquals(List.of(), warnings);
        return made;
    }

    /** The rooms made, smallest first. */
    private static List<EgressRoom> rooms(List<IEgressComp> made) {
        return made.stream().filter(c -> c instanceof EgressRoom).map(c -> (EgressRoom) c)
                .sorted(Comparator.comparingDouble(ModelFromImportTest::area)).toList();
    }

    @Test
    void oneRoomOfATriangulatedFloor() throws Exception {
        // an 8 m x 5 m floor of two triangles (as STL and most exports give it), typed Floor by hand
        MerlinData md = importObj("v 20 0 0\nv 28 0 0\nv 28 5 0\nv 20 5 0\nf 1 2 3\nf 1 3 4\n");
        List<EgressRoom> rooms = rooms(generate(md, g -> g.setImportedType(ImportType.FLOOR)));
        assertEquals(List.of(40.0), rooms.stream().map(r -> Math.round(area(r) * 1e3) / 1e3).toList());
    }

    @Test
    void roomOfThePickedFloorCutByAColumn() throws Exception {
        // a 10 m x 6 m slab of two triangles, and a 1 m square column standing on it
        MerlinData md = importObj("v 0 0 0\nv 10 0 0\nv 10 6 0\nv 0 6 0\nf 1 2 3\nf 1 3 4\ng Column\n"
                + "v 4 2 0\nv 5 2 0\nv 5 3 0\nv 4 3 0\nv 4 2 3\nv 5 2 3\nv 5 3 3\nv 4 3 3\n"
                + "f 5 6 10 9\nf 6 7 11 10\nf 7 8 12 11\nf 8 5 9 12\nf 9 10 11 12\n");
        // The pick point lies on the slab outside the column.
        SwingUtilities.invokeAndWait(() -> UIHook.run(null, null, new ExtractFloor2D(new Point3d(2, 2, 0), 0.025), 0));
        List<EgressRoom> rooms = List.copyOf(md.floors.getDeepMembers(EgressRoom.class));
        assertEquals(1, rooms.size());
        // The 60 m² slab less the 1 m² column footprint.
        assertEquals(59.0, area(rooms.get(0)), 1e-9);
        // The column's centre must be cut out of the room while the open floor stays walkable.
        assertTrue(!rooms.get(0).isWalkable(new Point3d(4.5, 2.5, 0)) && rooms.get(0).isWalkable(new Point3d(8, 5, 0)));
    }

    @Test
    void roomsStairAndDoorsFromBIMTypes() throws Exception {
        // a hall and an office on a slab, parted by a wall with a door; an exit door; a stair of
        // ten 0.3 m risers up to a slab 3 m above
        StringBuilder stair = new StringBuilder("g Stair\n");
        for (int m = 0; m < 10; m++) {
            // Each step has a 0.3 m riser and a 0.4 m tread, so the ten risers climb 3 m between y
            // 6 and 9.6.
            double y = 6 + 0.4 * m, z = 0.3 * m;
            stair.append(String.format("v 2 %s %s%nv 3.2 %s %s%nv 3.2 %s %s%nv 2 %s %s%nf -4 -3 -2 -1%n", y, z, y, z, y, z + 0.3, y, z + 0.3));
            // The last riser gets no tread; it meets the upper slab, which starts at y 9.6.
            if (m < 9)
                stair.append(String.format("v 2 %s %s%nv 3.2 %s %s%nf -3 -4 -1 -2%n", y + 0.4, z + 0.3, y + 0.4, z + 0.3));
        }
        // The two walls leave a 1 m gap at y 2.5 to 3.5, filled by Door_A. Door_Exit stands just
        // past the slab's east edge at x 15.
        MerlinData md = importObj(box("Slab_Ground", 0, 0, -0.2, 15, 6, 0) + box("Wall_S", 9.9, 0, 0, 10.1, 2.5, 3)
                + box("Wall_N", 9.9, 3.5, 0, 10.1, 6, 3) + box("Door_A", 9.9, 2.5, 0, 10.1, 3.5, 2.1)
                + box("Door_Exit", 15, 2.5, 0, 15.2, 3.5, 2.1) + box("Slab_Upper", 0, 9.6, 2.8, 10, 16, 3) + stair);
        List<IEgressComp> made = generate(md, g -> {
            String name = g.getName();
            // The type comes from the group name alone; the walls become plain elements.
            g.setBIMType(name.startsWith("Slab") ? BIMType.Slab : name.startsWith("Door") ? BIMType.Door
                    : name.equals("Stair") ? BIMType.Stair : BIMType.Element);
            g.setImportedType(g.getImportedTypeFromBIMType());
        });
        List<EgressRoom> rooms = rooms(made);
        // Office 4.9 × 6 = 29.4 (east of the wall), hall 9.9 × 6 = 59.4, upper slab 10 × 6.4 = 64.
        assertEquals(List.of(29.4, 59.4, 64.0), rooms.stream().map(r -> Math.round(area(r) * 1e3) / 1e3).toList());
        EgressRoom office = rooms.get(0), hall = rooms.get(1), upper = rooms.get(2);
        List<Set<Object>> joins = made.stream().filter(c -> !(c instanceof EgressRoom))
                .map(c -> Set.<Object>copyOf(((IEgressObj) c).getConnections())).toList();
        // In generation order: the stair joins hall and upper, Door_A joins hall and office, and
        // the exit door touches only the office.
        assertEquals(List.of(Set.of(hall, upper), Set.of(hall, office), Set.of(office)), joins);
        // The three rooms come first in made, so index 3 is the stair whose joins are listed
        // first.
        assertTrue(made.get(3) instanceof EgressStair);
    }
}
