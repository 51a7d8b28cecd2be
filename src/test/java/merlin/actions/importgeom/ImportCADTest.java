package merlin.actions.importgeom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.vecmath.Point3d;

import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitPoint3D;

/** Importing mesh files as the import wizard does: an OBJ file's groups with their faces, an ASCII
 * STL file read in millimetres and placed at a chosen origin; a DXF needs the CAD library. */
class ImportCADTest {
    @TempDir
    File dir;

    private List<ImportedGeom> read(String name, String text, ImportOptions options) throws IOException {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        // The options are reset against the file before each read.
        options.reset(f);
        IImporter.Result result = new ImportCAD().read(null, f.getPath(), options);
        return List.copyOf(result.root.flatten(ImportedGeom.class));
    }

    private static String describe(ImportedGeom g) {
        return g.getName() + " " + g.getGeom().getNumPrims(IGeom.PRIM_FACE) + " " + g.getBounds();
    }

    @Test
    void objAndStlGiveTheirFaces() throws IOException {
        ImportOptions options = new ImportOptions(new MerlinData(false));
        // Faces before any "g" line fall into a group named after the file. Wall's third face is a
        // five-vertex polygon and still counts as one face.
        List<ImportedGeom> obj = read("floor.obj", "v 0 0 0\nv 10 0 0\nv 10 6 0\nv 0 6 0\nv 5 0 3\nv 5 6 3\n"
                + "f 1 2 3 4\ng Wall\nf 1 2 5\nf 2 3 6 5\nf 1 2 3 6 5\n", options);
        assertEquals(List.of("floor 1 AABox[(0.0, 0.0, 0.0) - (10.0, 6.0, 0.0)]",
                "Wall 3 AABox[(0.0, 0.0, 0.0) - (10.0, 6.0, 3.0)]"), obj.stream().map(ImportCADTest::describe).toList());

        // Vertices are read as millimetres and then shifted by the origin.
        options.set(ImportCAD.UNIT, SI.MILLI(SI.METER));
        options.set(ImportCAD.ORIGIN, new UnitPoint3D(1, 2, 0, SI.METER));
        String facet = "facet normal 0 0 1\nouter loop\nvertex %s\nvertex %s\nvertex %s\nendloop\nendfacet\n";
        List<ImportedGeom> stl = read("upper.stl", "solid upper\n"
                + String.format(facet, "0 10000 3000", "10000 10000 3000", "10000 16000 3000")
                + String.format(facet, "0 10000 3000", "10000 16000 3000", "0 16000 3000") + "endsolid upper\n", options);
        // 10000 mm becomes 10 m, plus the origin's 1 m in x and 2 m in y. That gives x 1 to 11, y
        // 12 to 18 and z 3.
        assertEquals(List.of("upper 2 AABox[(1.0, 12.0, 3.0) - (11.0, 18.0, 3.0)]"),
                stl.stream().map(ImportCADTest::describe).toList());

        // The unit settings carry over; the DXF fails on the missing library before they matter.
        IOException e = assertThrows(IOException.class, () -> read("plan.dxf", "0\nEOF\n", options));
        assertTrue(e.getMessage().contains("CAD import library"), e.getMessage());
    }

    /** A trajectory (.pfr) import with a Z override and a trailing blank line places the occupants at
     * the override height; a missing animation file is reported. */
    @Test
    void trajectoryGivesSourceAtOverrideHeight() throws Exception {
        ImportOptions options = new ImportOptions(new MerlinData(false));
        // The trailing blank line must be skipped, not read as a record.
        Files.writeString(new File(dir, "walk.txt").toPath(), "# id frame x y z\n1 0 2 3 0\n1 16 4 3 0\n\n");
        File pfr = new File(dir, "walk.pfr");
        // The Z override of 5 replaces both the file's z of 0 and the 1 m offset.
        Files.writeString(pfr.toPath(), "AnimFile=walk.txt\nTrajScale=1\nTrajOffsetZ=1\nTrajZOverride=5\n");
        OccSourceObj.OccSourceComp comp = (OccSourceObj.OccSourceComp)
                new ImportTraj().read(null, pfr.getPath(), options).additionalObjs.get(0).v2;
        // The single spawn location is occupant 1's first point, at the override height.
        assertEquals(List.of(new Point3d(2, 3, 5)),
                comp.getMembers(OccSourceObj.class).iterator().next().get(OccSourceObj.PROP_SPAWN_LOCS));

        Files.writeString(pfr.toPath(), "AnimFile=missing.txt\n");
        // A missing animation file must raise an IOException, not yield an empty import.
        assertThrows(IOException.class, () -> new ImportTraj().read(null, pfr.getPath(), options));
    }
}
