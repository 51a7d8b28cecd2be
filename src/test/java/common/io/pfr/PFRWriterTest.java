package common.io.pfr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PFRWriterTest {
    @TempDir
    Path dir;

    @Test
    void writesResultsFileWithPathsRelativeToIt() throws Exception {
        File d = dir.toFile();
        // Only the views file is created; the simulations and imported geometry files are named
        // but never written.
        Files.writeString(dir.resolve("model_views.json"), "{}");
        PFRWriter.createResultsFiles(d.getPath(), "model", new File(d, "model_simulations.json").getPath(),
                new File(d, "model.pfr").getPath(), new File(d, "model.pfd").getPath(),
                new File(d, "sub/model.pfg").getPath(), new File(d, "model_imported.geom").getPath(),
                new File(d, "model_views.json").getPath());
        Properties props = new Properties();
        try (Reader r = new FileReader(new File(d, "model.pfr"))) {
            props.load(r);
        }
        // The version is written as the ordinal of the current version, a plain number.
        assertEquals(String.valueOf(PFRFile.Version.curr().ordinal()), props.getProperty("Version"));
        assertEquals("model.pfd", props.getProperty("AnimFile"));
        // Paths are stored relative to the results file, so a subfolder stays part of the value.
        assertEquals("sub" + File.separator + "model.pfg", props.getProperty("GeomAnimFile"));
        // The mesh name comes from the root "model" with a .txt ending, though no mesh path is
        // passed.
        assertEquals("model.txt", props.getProperty("MeshFile"));
        assertEquals("model_views.json", props.getProperty("ViewsFile"));
        // The unwritten simulations and imported geometry files get no key, while ViewsFile above
        // does.
        assertFalse(props.containsKey("SimulationsFile"));
        assertFalse(props.containsKey("ImportedGeomFile"));
    }
}
