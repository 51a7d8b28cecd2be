// Part of the replacement for the maker's library package thunderheadeng.geometry.objs.transform (not served by any registry): a transform given by a matrix, written from the callers.
package thunderheadeng.geometry.objs.transform;

import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.SingularMatrixException;

/** A general affine transform given by a matrix (used by {@code new TransformInfo(Matrix4d)}). */
public class MatrixXform implements ITransform
{
    private static final long serialVersionUID = 1L;

    private final Matrix4d d_matrix;

    public MatrixXform(Matrix4d matrix)
    {
        d_matrix = new Matrix4d(matrix);
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        Matrix4d m = new Matrix4d(d_matrix);
        if (inverse) {
            if (!isInvertible()) throw new IllegalStateException("singular transform has no inverse");
            try {
                m.invert();
            } catch (SingularMatrixException e) {
                throw new IllegalStateException("singular transform has no inverse", e);
            }
        }
        return m;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof MatrixXform && ((MatrixXform) obj).d_matrix.equals(d_matrix);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), d_matrix);
    }

    @Override
    public String toString()
    {
        return "Matrix[" + d_matrix.toString().replace('\n', ';') + "]";
    }
}
