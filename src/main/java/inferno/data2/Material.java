package inferno.data2;

import java.io.Serializable;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;

/**
 * A display material of mesh triangles and blockages in the results: the surface attributes and the
 * size in the world that one repeat of its texture covers.
 */
public class Material implements IMaterial, Serializable {
    static final long serialVersionUID = 1L;

    public final IMatAttrs attrs;
    /**
     * Size of one texture repeat in world units. Example: worldWidth 2 on a surface 6 wide gives 3
     * repeats.
     */
    public final double worldWidth;
    public final double worldHeight;

    public Material(IMatAttrs attrs, double worldWidth, double worldHeight) {
        this.attrs = attrs;
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
    }

    @Override
    public IMatAttrs getAttributes() {
        return attrs;
    }
}
