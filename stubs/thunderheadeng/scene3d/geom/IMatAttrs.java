// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.geom.IMatAttrs (not served
// by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;

/** The attributes of a material: colours, shininess, opacity and an optional diffuse texture. */
public interface IMatAttrs extends Serializable {
    /** Masks selecting attributes, e.g. for {@link MatAttrs#mergeWith(IMatAttrs, int)}. */
    int AMBIENT = 1;
    int DIFFUSE = 2;
    int SPECULAR = 4;
    int SHININESS = 8;
    int OPACITY = 16;
    int TEXTURE = 32;
    int ALL = AMBIENT | DIFFUSE | SPECULAR | SHININESS | OPACITY | TEXTURE;

    Color getAmbient();

    Color getDiffuse();

    Color getSpecular();

    float getShininess();

    /** @return the opacity, 0 (clear) to 1 (opaque) */
    float getOpacity();

    /** @return the diffuse texture, or null */
    Texture getTexture();

    default boolean hasTexture() {
        return getTexture() != null;
    }

    /**
     * Writes the texture images of these attributes into the folder dir.
     *
     * @return attributes whose textures refer to the written files
     * @throws java.io.UncheckedIOException if an image cannot be written
     */
    IMatAttrs saveImagesTo(File dir);
}
