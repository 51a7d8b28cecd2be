// Stand-in for the maker's CAD export library class thunderheadeng.cad.out.TeciGeomWriter (not
// served by any registry; the geometry file writer is not rebuilt), written from its callers.
package thunderheadeng.cad.out;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;

/**
 * Writer of the results viewer's geometry (.geom) file. The file format belongs to the maker's
 * library, which is not available, so {@link #writeVis} reports that the file cannot be written.
 */
public final class TeciGeomWriter {
    private TeciGeomWriter() {
    }

    /** How an object is shown in the results. */
    public enum Type {
        /** always shown geometry */
        GENERIC,
        /** reference geometry, shown on request */
        REF_GEOM,
        /** a group of other objects */
        GROUP
    }

    /** An object to write. */
    public interface IObject {
        String getName();

        long getId();

        /** @return the id of the enclosing group, 0 for a top-level object */
        long getParentId();

        Collection<Integer> getFDSRepIds();

        DisplayGeom getDisplay();

        boolean isVisible();

        Type getType();
    }

    /** A background image to write. */
    public interface BGImage {
        /** @return the image-to-world transform */
        Matrix4d getLWXform();

        float getOpacity();

        String getName();

        IImage getImage();
    }

    /** Tessellation tolerances for curved edges and faces. */
    public static class Options {
        public final double edgeError;
        public final double faceError;

        public Options(double edgeError, double faceError) {
            this.edgeError = edgeError;
            this.faceError = faceError;
        }
    }

    /**
     * Would write the objects and background images to f.
     *
     * @throws IOException always: the geometry file writer is not available
     */
    public static void writeVis(File f, Options options, List<? extends IObject> objects,
            Collection<? extends BGImage> images) throws IOException {
        throw new IOException("Cannot write " + f.getName()
                + ": the geometry file writer is not available in this build.");
    }
}
