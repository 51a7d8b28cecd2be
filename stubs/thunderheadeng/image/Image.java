// Replacement for the maker's image library class thunderheadeng.image.Image (not served by any
// registry), written from its callers.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * A raster image read with javax.imageio. It is serializable (models save their background
 * images): the pixels are stored as PNG data.
 */
public class Image implements IImage, Serializable {
    private static final long serialVersionUID = 1L;

    private final String d_filename;
    private transient BufferedImage d_image;

    public Image(String filename, BufferedImage image) {
        d_filename = filename;
        d_image = image;
    }

    @Override
    public String getFilename() {
        return d_filename;
    }

    @Override
    public int getWidth() {
        return d_image.getWidth();
    }

    @Override
    public int getHeight() {
        return d_image.getHeight();
    }

    @Override
    public BufferedImage getBufferedImage() {
        return d_image;
    }

    @Override
    public File saveTo(File dir) throws IOException {
        String name = new File(d_filename).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            name = name.substring(0, dot);
        File f = new File(dir, name + ".png");
        if (!ImageIO.write(d_image, "png", f))
            throw new IOException("No PNG writer for " + f);
        return f;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(d_image, "png", bytes);
        out.writeObject(bytes.toByteArray());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] bytes = (byte[]) in.readObject();
        d_image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (d_image == null)
            throw new IOException("Unreadable image data for " + d_filename);
    }

    @Override
    public String toString() {
        return d_filename + " (" + getWidth() + "x" + getHeight() + ")";
    }
}
