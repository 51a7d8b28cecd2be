// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.tools.transform.ITransformMgr
// (not served by any registry), written from its callers.
package thunderheadeng.scene3d.tools.transform;

import java.util.function.IntFunction;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;

/** What a transform tool drives: the transform of the selection, previewed then committed. */
public interface ITransformMgr {
    /** @return the degrees of freedom of the selection */
    IDOF getDOF();

    /** Sets the transform: copy i (0 for a move in place) gets xform.apply(i). */
    void modify(IntFunction<ITransform> xform);

    /** Applies the transform; postOp runs after the model is changed. */
    void commit(Runnable postOp);

    void cancel();

    void inputChanged();

    boolean isTransforming();

    boolean isTransformValid();
}
