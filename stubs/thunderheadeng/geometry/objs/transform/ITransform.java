// Replacement for the maker's library class thunderheadeng.geometry.objs.transform.ITransform (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

/**
 * An affine transform of 3d geometry. Transforms are immutable; {@link #concatenate} builds chains
 * whose parts stay visible (see {@link TransformUtil#getComponents}).
 */
public interface ITransform extends Serializable
{
    /**
     * The transform as a matrix acting on column vectors (p' = M p), or its inverse.
     *
     * @throws IllegalStateException if the inverse is asked of a singular transform
     */
    Matrix4d toMatrix(boolean inverse);

    default boolean isIdentity()
    {
        return TransformUtil.isIdentity(toMatrix(false), 1e-12);
    }

    /** True if the linear part is not singular. */
    default boolean isInvertible()
    {
        return Math.abs(TransformUtil.det3(toMatrix(false))) > 1e-15;
    }

    /**
     * Returns the transform applying {@code other} first and then this one (matrix product
     * this * other), like {@code java.awt.geom.AffineTransform.concatenate}.
     */
    default ITransform concatenate(ITransform other)
    {
        return TransformUtil.concatenate(this, other);
    }

    default TransformInfo getInfo()
    {
        return new TransformInfo(this);
    }
}
