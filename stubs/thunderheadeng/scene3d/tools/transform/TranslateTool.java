// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.tools.transform.TranslateTool
// (not served by any registry), written from its callers.
package thunderheadeng.scene3d.tools.transform;

import java.util.function.IntFunction;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/** The move tool's transforms. */
public final class TranslateTool {
    private TranslateTool() {
    }

    /**
     * @return the transforms of a move by v: copy i is moved by (i + 1) * v, so copy 0 (or the
     *         moved selection itself) by v, copy 1 by 2v, and so on
     */
    public static IntFunction<ITransform> generateTransforms(Vector3d v) {
        Vector3d move = new Vector3d(v);
        return i -> TransformUtil.translate((i + 1) * move.x, (i + 1) * move.y, (i + 1) * move.z);
    }
}
