// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.geom.IMaterial (not served
// by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

/** A material faces can be drawn with. */
public interface IMaterial {
    /** @return the colours, shininess and texture of the material */
    IMatAttrs getAttributes();
}
