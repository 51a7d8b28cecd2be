package merlin.actions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Locale;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import javafx.stage.FileChooser;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiUtil;

/**
 * Writes the faces of the model's geometry (imported geometry, rooms, stairs, ramps, obstacles...)
 * to a Wavefront OBJ file, one object per model object; the selected objects only, if any are
 * selected.
 */
public class ExportObj extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new ExportObj(), Intl.intl("Export OBJ...,-,Write the model's geometry to an OBJ file"));

    private static final FileChooser.ExtensionFilter EXT_FILTER_OBJ = new FileChooser.ExtensionFilter("Wavefront OBJ (*.obj)", "*.obj");

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The suggested file name is the model's file name with the .obj extension.
        guiJFXFileChooser chooser = new guiJFXFileChooser(md.getNewFilePath(".obj").getFileName().toString(),
            MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), Intl.intl("Export OBJ"), false, false, true,
            new FileChooser.ExtensionFilter[] { EXT_FILTER_OBJ });
        chooser.setParent(app.getActiveFrame());
        File f = chooser.showSaveDialog();
        if (f == null)
            return;
        // With nothing selected the whole model is exported; otherwise only the selected objects.
        Collection<IMerlinGeomSrc> objs = md.selection.isEmpty()
            ? MerlinUtil.flatten(md.getChildren(), IMerlinGeomSrc.class)
            : md.selection.flatten(IMerlinGeomSrc.class);
        // The read lock keeps the model unchanged while it is written; the writer is closed before
        // the lock is released.
        try (MerlinData.ReadLock lock = md.lockRead();
             Writer w = new BufferedWriter(Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8))) {
            writeObj(w, objs);
        } catch (IOException | RuntimeException e) {
            guiUtil.showError(app, Intl.intl("Export Error"), String.format(Intl.intl("Could not write %s"), f.getPath()), e);
        }
    }

    /** Writes the faces of the objects' geometry as triangles. */
    public static void writeObj(Writer w, Collection<? extends IMerlinGeomSrc> objs) throws IOException {
        // OBJ vertex indices are 1-based and count across the whole file; the one-element array
        // lets every writeNode call advance the shared counter.
        int[] nextVertex = { 1 };
        for (IMerlinGeomSrc obj : objs) {
            IGeomNode geom = obj.getGeom();
            if (geom == null || geom.isGeomEmpty(true))
                continue;
            // the object line is written with its first face: objects without faces (e.g. doors
            // drawn as lines) are left out
            String[] header = { "o " + MerlinUtil.getName(obj).replaceAll("\\s+", "_") + "\n" };
            Matrix4d identity = new Matrix4d();
            identity.setIdentity();
            writeNode(w, geom, identity, nextVertex, header);
        }
    }

    private static void writeNode(Writer w, IGeomNode node, Matrix4d parent, int[] nextVertex, String[] header) throws IOException {
        // A copy, so this node's transform does not reach its siblings; the local transform is
        // applied before the parent's.
        Matrix4d xform = new Matrix4d(parent);
        if (node.getLocalTransform() != null)
            xform.mul(node.getLocalTransform().toMatrix(false));
        IGeom local = node.getLocalGeom();
        if (local != null && local.getNumPrims(IGeom.PRIM_FACE) > 0) {
            // faces inside groups (e.g. the steps of a stair) are found by exploding recursively
            for (IFace face : GeomUtil.explode(local, IFace.class)) {
                // Faces that do not triangulate into a triangle mesh are skipped without error.
                Mesh tris = face.triangulate(1e-6);
                if (tris == null || tris.primtype != Mesh.TRIANGLES)
                    continue;
                // Cleared after writing, so the object line appears once, before the object's
                // first vertex.
                if (header[0] != null) {
                    w.write(header[0]);
                    header[0] = null;
                }
                // Mesh indices are 0-based: if 8 vertices are already written, base is 9 and local
                // index 0 becomes 9.
                int base = nextVertex[0];
                for (Point3d v : tris.vertices) {
                    Point3d p = new Point3d(v);
                    xform.transform(p);
                    // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale.
                    w.write(String.format(Locale.ROOT, "v %.6f %.6f %.6f\n", p.x, p.y, p.z));
                }
                nextVertex[0] += tris.vertices.length;
                int[] ix = tris.indices;
                // Leftover indices past the last full triple are ignored.
                for (int m = 0; m + 2 < ix.length; m += 3)
                    w.write(String.format(Locale.ROOT, "f %d %d %d\n", base + ix[m], base + ix[m + 1], base + ix[m + 2]));
            }
        }
        for (IGeomNode child : node.getChildren())
            writeNode(w, child, xform, nextVertex, header);
    }
}
