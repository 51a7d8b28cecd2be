package merlin.actions.copypaste;

import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * What a paste handler tells the paste about one pasted object: whether the user should be asked
 * for an offset (the object would land on existing geometry), and the transform (the offset)
 * applied to the object's geometry when it is pasted.
 */
public class PasteHints {
    /** Whether pasting in place would overlap the model's geometry, so an offset is asked for. */
    public boolean geomTransformShouldPrompt = false;

    /** The transform applied to the pasted geometry; none until the user gives an offset. */
    public TransformInfo geomTransform = TransformUtil.IDENTITY_INFO;
}
