// Stand-in for the maker's 3D renderer interface
// thunderheadeng.scene3d.transformpreview.ITransformPreview (not served by any registry), written
// from its callers.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

/** The preview of a transform being edited. */
public interface ITransformPreview {
    /** @param copyMode true to preview copies (the originals stay), false to preview a move */
    void setCopyMode(boolean copyMode);

    void setTransform(Matrix4d xform);

    /** Removes the preview. */
    void end();
}
