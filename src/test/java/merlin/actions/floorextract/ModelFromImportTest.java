package merlin.actions.floorextract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.actions.UIHook;
import merlin.actions.importgeom.Import;
import merlin.actions.importgeom.ImportCAD;
import merlin.actions.importgeom.ImportOptions;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

/** Rooms from imported geometry, in the editor behind its licence check (the activation dialog
 * stays up): the room of an imported floor picked at a point. */
class ModelFromImportTest {
    private static MerlinApp s_app;

    @TempDir
    static File s_dir;

    @BeforeAll
    static void startEditor() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            s_app = new MerlinApp(new String[0]);
            s_app.getMainFrame().setVisible(true);
        });
    }

    /** A new model holding the OBJ text imported. */
    private static MerlinData importObj(String text) throws Exception {
        File f = new File(s_dir, "geom.obj");
        Files.writeString(f.toPath(), text);
        MerlinData md = s_app.getData();
        ImportOptions options = new ImportOptions(md);
        options.reset(f);
        options.set(ImportOptions.NEW_MODEL, true);
        SwingUtilities.invokeAndWait(() -> Import.open(s_app, md, f.getPath(), new ImportCAD(), options));
        return md;
    }

    private static double area(EgressRoom room) {
        return room.getModel().getFaces().stream().mapToDouble(f -> f.getArea()).sum();
    }

    @Test
    void roomOfThePickedFloorCutByAColumn() throws Exception {
        // a 10 m x 6 m slab of two triangles, and a 1 m square column standing on it
        MerlinData md = importObj("v 0 0 0\nv 10 0 0\nv 10 6 0\nv 0 6 0\nf 1 2 3\nf 1 3 4\ng Column\n"
                + "v 4 2 0\nv 5 2 0\nv 5 3 0\nv 4 3 0\nv 4 2 3\nv 5 2 3\nv 5 3 3\nv 4 3 3\n"
                + "f 5 6 10 9\nf 6 7 11 10\nf 7 8 12 11\nf 8 5 9 12\nf 9 10 11 12\n");
        SwingUtilities.invokeAndWait(() -> UIHook.run(null, null, new ExtractFloor2D(new Point3d(2, 2, 0), 0.025), 0));
        List<EgressRoom> rooms = List.copyOf(md.floors.getDeepMembers(EgressRoom.class));
        assertEquals(1, rooms.size());
        assertEquals(59.0, area(rooms.get(0)), 1e-9);
        assertTrue(!rooms.get(0).isWalkable(new Point3d(4.5, 2.5, 0)) && rooms.get(0).isWalkable(new Point3d(8, 5, 0)));
    }
}
