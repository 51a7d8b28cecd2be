/*
 * Writes the model's non-security cameras and its camera tours into one JSON array file for use by
 * other applications. run asks for a save path, offering the model's "_views.json" path, and
 * remembers the folder; writeInputFile turns each object into JSON with the toJSON overloads.
 * Those overloads share one CameraRecord converter for a camera's state and for each tour key
 * frame.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import javafx.stage.FileChooser;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.camera.ICameraObj;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.FileFilters;

/** Writes view/camera data to an external file for use by other applications
 *
 *
 */
public class WriteViews extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new WriteViews(),
                                                    Intl.intl("Export Views File...,-,Update the 3D Results Views file"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // When the default path has no parent folder, the chooser starts in the last-used folder
        // preference instead.
        Path defaultViews = md.getNewFilePath("_views.json");

        guiJFXFileChooser chooser = new guiJFXFileChooser(defaultViews.getFileName().toString(),
                                                          defaultViews.getParent() != null
                                                          ? defaultViews.getParent().toString()
                                                          : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                                                          null,
                                                          false,
                                                          false,
                                                          false,
                                                          new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_JSON});
        File f = chooser.showSaveDialog();
        // A cancelled dialog writes nothing and leaves the folder preference unchanged.
        if (f == null) return;

        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

        writeInputFile(app, md, f.getAbsolutePath());
    }

    /**
     * UI wrapper: reports a write failure in an error dialog and returns false instead of
     * throwing.
     */
    public static boolean writeInputFile(MerlinApp app, MerlinData md, final String fn) {
        try {
            writeInputFile(md, fn);
            return true;
        } catch(IOException e) {
            guiUtil.showError(app, Intl.intl("File Error"),
                              String.format(Intl.intl("Could not write file: %s"), fn), e);
            return false;
        }
    }

    public static void writeInputFile(MerlinData md, final String fn) throws IOException {
        // The whole array is printed as a single line; try-with-resources closes the writer on
        // success and on error.
        try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(fn)) {
            JSONArray objects = new JSONArray();
            // Any camera object that is neither a Camera nor a CameraTour is skipped.
            for (ICameraObj obj : md.cameras.flatten(ICameraObj.class)) {
                // Security cameras are not exported
                if (obj instanceof Camera && !(Boolean) ((Camera) obj).get(Camera.PROP_SECURITY)) {
                    objects.add(toJSON((Camera) obj ));
                } else if (obj instanceof CameraTour) {
                    objects.add(toJSON((CameraTour) obj));
                }
            }

            String text = objects.toJSONString();
            fWrite.println(text);
        } catch (IOException e) {
            throw e;
        }
    }

    public static JSONObject toJSON(Camera view) {
        JSONObject obj = new JSONObject();
        obj.put("type", "camera_view");
        obj.put("name", view.getName());

        CameraRecord cr = view.getCameraState();
        JSONObject state = toJSON(cr);
        obj.put("state", state);
        return obj;
    }

    public static JSONObject toJSON(CameraTour cscript) {
        JSONObject obj = new JSONObject();
        obj.put("type", "camera_script");
        obj.put("name", cscript.getName());
        // Times are written as plain numbers in seconds; crsalpha is taken from the tour's CRSTYPE
        // value.
        obj.put("tstart", cscript.get(CameraTour.TSTART).get(SI.SECOND));
        obj.put("loop", cscript.get(CameraTour.LOOP));
        obj.put("repeat", cscript.get(CameraTour.REPEAT));
        obj.put("crsalpha", cscript.get(CameraTour.CRSTYPE).alpha);

        JSONArray nodes = new JSONArray();
        for (CameraTourKeyFrame node : cscript.flatten(CameraTourKeyFrame.class)) {
            CameraRecord cr = node.get(CameraTourKeyFrame.CAMDATA);
            JSONObject jsnode = toJSON(cr);
            // Each key frame is its camera record plus its reach and wait times in seconds.
            jsnode.put("treach", node.get(CameraTourKeyFrame.TREACH).get(SI.SECOND));
            jsnode.put("twait", node.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND));
            nodes.add(jsnode);
        }

        obj.put("nodes", nodes);
        return obj;
    }

    private static JSONObject toJSON(CameraRecord cr) {
        JSONObject jsnode = new JSONObject();
        jsnode.put("loc", toArray(cr.loc));
        jsnode.put("ref", toArray(cr.ref));
        jsnode.put("up", toArray(cr.up));
        jsnode.put("zoom", cr.zoom);
        jsnode.put("zoomloc", toArray(cr.zoomLoc));
        jsnode.put("near", cr.near);
        jsnode.put("far", cr.far);
        // A frustum that is not a perspective frustum is given a 45 degree field of view, written
        // in radians (about 0.785).
        if (cr.frustum instanceof PerspectiveCamera.FrustumRecord pfr) {
            jsnode.put("fov", pfr.fov);
        } else {
            jsnode.put("fov", Math.toRadians(45.0));
        }
        return jsnode;
    }

    /**
     * Written as [x, y, z]; the 2D overload below writes [x, y].
     */
    private static JSONArray toArray(Tuple3d t) {
        JSONArray arr = new JSONArray();
        arr.add(t.x);
        arr.add(t.y);
        arr.add(t.z);
        return arr;
    }

    private static JSONArray toArray(Tuple2d t) {
        JSONArray arr = new JSONArray();
        arr.add(t.x);
        arr.add(t.y);
        return arr;
    }
}
