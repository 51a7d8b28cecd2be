// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.geom.Texture (not served by
// any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import thunderheadeng.image.IImage;

/** An image applied to faces through a set of texture coordinates. */
public class Texture implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IImage d_image;
    private final String d_uvSet;
    private final boolean d_repeat;

    public Texture(IImage image, String uvSet, boolean repeat) {
        d_image = image;
        d_uvSet = uvSet;
        d_repeat = repeat;
    }

    /** @return a texture that repeats the image across the faces, using the named coordinates */
    public static Texture repeated(IImage image, String uvSet) {
        return new Texture(image, uvSet, true);
    }

    public IImage getImage() {
        return d_image;
    }

    /** @return the same texture with another image */
    public Texture withImage(IImage image) {
        return new Texture(image, d_uvSet, d_repeat);
    }
}
