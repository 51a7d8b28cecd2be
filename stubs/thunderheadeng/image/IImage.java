// Replacement for the maker's image library class thunderheadeng.image.IImage (not served by any
// registry), written from its callers.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/** An image loaded from a file (background images, textures). */
public interface IImage {
    /** @return the file the image was loaded from */
    String getFilename();

    int getWidth();

    int getHeight();

    /** @return the pixels */
    BufferedImage getBufferedImage();

    /**
     * Writes the image into the folder dir (as PNG, named after the original file).
     *
     * @return the file written
     */
    File saveTo(File dir) throws IOException;
}
