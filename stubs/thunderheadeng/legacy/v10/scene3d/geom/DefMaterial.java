// Stand-in for the maker's legacy renderer class thunderheadeng.legacy.v10.scene3d.geom.DefMaterial
// (not served by any registry; kept so old models can be read), written from its callers.
package thunderheadeng.legacy.v10.scene3d.geom;

import java.awt.Color;
import java.io.File;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;

/**
 * The material of old models, which was both the material and its attributes. Models read from old
 * files convert it with {@link #toMatAttrs()}.
 */
public class DefMaterial implements IMaterial, IMatAttrs {
    private static final long serialVersionUID = 1L;

    private final String d_name;
    private final Color d_ambient;
    private final Color d_diffuse;
    private final Color d_specular;
    private final float d_shininess;
    private final float d_opacity;
    private final Texture d_texture;

    public DefMaterial(String name, Color ambient, Color diffuse, Color specular, float shininess, float opacity,
            Texture texture) {
        d_name = name;
        d_ambient = ambient;
        d_diffuse = diffuse;
        d_specular = specular;
        d_shininess = shininess;
        d_opacity = opacity;
        d_texture = texture;
    }

    public String getName() {
        return d_name;
    }

    /** @return the attributes as current material attributes */
    public MatAttrs toMatAttrs() {
        return new MatAttrs(d_ambient, d_diffuse, d_specular, d_shininess, d_opacity, d_texture);
    }

    @Override
    public IMatAttrs getAttributes() {
        return this;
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

    @Override
    public IMatAttrs saveImagesTo(File dir) {
        return toMatAttrs().saveImagesTo(dir);
    }

    @Override
    public String toString() {
        return d_name;
    }
}
