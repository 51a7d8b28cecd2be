// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.geom.MatAttrs (not served by
// any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;

/** Immutable material attributes. */
public class MatAttrs implements IMatAttrs {
    private static final long serialVersionUID = 1L;

    private final Color d_ambient;
    private final Color d_diffuse;
    private final Color d_specular;
    private final float d_shininess;
    private final float d_opacity;
    private final Texture d_texture;

    public MatAttrs(Color ambient, Color diffuse, Color specular, float shininess, float opacity, Texture texture) {
        d_ambient = ambient;
        d_diffuse = diffuse;
        d_specular = specular;
        d_shininess = shininess;
        d_opacity = opacity;
        d_texture = texture;
    }

    /** Plain white attributes (grey ambient, no highlight) with the given diffuse texture (or null). */
    public MatAttrs(Texture texture) {
        this(new Color(0.2f, 0.2f, 0.2f), Color.WHITE, Color.BLACK, 0f, 1f, texture);
    }

    /** @return a copy of the attributes */
    public static MatAttrs copyOf(IMatAttrs a) {
        return new MatAttrs(a.getAmbient(), a.getDiffuse(), a.getSpecular(), a.getShininess(), a.getOpacity(),
                a.getTexture());
    }

    @Override
    public Color getAmbient() {
        return d_ambient;
    }

    @Override
    public Color getDiffuse() {
        return d_diffuse;
    }

    @Override
    public Color getSpecular() {
        return d_specular;
    }

    @Override
    public float getShininess() {
        return d_shininess;
    }

    @Override
    public float getOpacity() {
        return d_opacity;
    }

    @Override
    public Texture getTexture() {
        return d_texture;
    }

    /**
     * @param other the attributes to take values from
     * @param mask the attributes to take from other ({@link IMatAttrs#ALL} for all)
     * @return these attributes with those selected by mask replaced by other's
     */
    public MatAttrs mergeWith(IMatAttrs other, int mask) {
        if (other == null)
            return this;
        return new MatAttrs(
                (mask & AMBIENT) != 0 ? other.getAmbient() : d_ambient,
                (mask & DIFFUSE) != 0 ? other.getDiffuse() : d_diffuse,
                (mask & SPECULAR) != 0 ? other.getSpecular() : d_specular,
                (mask & SHININESS) != 0 ? other.getShininess() : d_shininess,
                (mask & OPACITY) != 0 ? other.getOpacity() : d_opacity,
                (mask & TEXTURE) != 0 ? other.getTexture() : d_texture);
    }

    @Override
    public IMatAttrs saveImagesTo(File dir) {
        if (d_texture == null || d_texture.getImage() == null)
            return this;
        try {
            IImage img = d_texture.getImage();
            File f = img.saveTo(dir);
            Texture tex = d_texture.withImage(new Image(f.getPath(), img.getBufferedImage()));
            return new MatAttrs(d_ambient, d_diffuse, d_specular, d_shininess, d_opacity, tex);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
