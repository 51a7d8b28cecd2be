// Replacement for the maker's image library class thunderheadeng.image.ImageManager (not served by
// any registry), written from its callers.
package thunderheadeng.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Loads images with javax.imageio and shares the images already loaded: asking twice for the same
 * file (with the same options) gives the same image as long as the file is unchanged.
 */
public final class ImageManager {
    private ImageManager() {
    }

    private record Key(String path, long modified, int channels, int maxSize) {
    }

    private static final Map<Key, Image> s_cache = new HashMap<>();

    /**
     * Loads an image as it is in the file.
     *
     * @return the image, or null if the file cannot be read as an image
     */
    public static IImage getImage(String filename) {
        return getImage(filename, 0, 0);
    }

    /**
     * Loads an image.
     *
     * @param filename the image file
     * @param channels 3 for RGB, 4 for RGB with alpha, 0 to keep the file's own pixel format
     * @param maxSize if above 0, larger images are scaled down so neither side exceeds it
     * @return the image, or null if the file cannot be read as an image
     */
    public static synchronized IImage getImage(String filename, int channels, int maxSize) {
        File f = new File(filename);
        Key key = new Key(f.getAbsolutePath(), f.lastModified(), channels, maxSize);
        Image cached = s_cache.get(key);
        if (cached != null)
            return cached;
        BufferedImage img;
        try {
            img = ImageIO.read(f);
        } catch (IOException e) {
            return null;
        }
        if (img == null)
            return null;
        img = convert(img, channels, maxSize);
        Image image = new Image(f.getAbsolutePath(), img);
        s_cache.put(key, image);
        return image;
    }

    private static BufferedImage convert(BufferedImage img, int channels, int maxSize) {
        int w = img.getWidth(), h = img.getHeight();
        if (maxSize > 0 && Math.max(w, h) > maxSize) {
            double s = (double) maxSize / Math.max(w, h);
            w = Math.max(1, (int) Math.round(w * s));
            h = Math.max(1, (int) Math.round(h * s));
        }
        int type = channels == 3 ? BufferedImage.TYPE_INT_RGB
                : channels == 4 ? BufferedImage.TYPE_INT_ARGB : img.getType();
        if (w == img.getWidth() && h == img.getHeight() && type == img.getType())
            return img;
        if (type == BufferedImage.TYPE_CUSTOM)
            type = img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }
}
